/*
 * Function reference bound to a binder object: invoking it casts the stored receiver to
 * HomeRecommendationBinder and returns its desktopSlot result for the key.
 */
package com.sydavex.launcher.ui.home

import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder
import kotlin.jvm.internal.FunctionReferenceImpl

class DesktopSlotReference(binder: Any) :
   FunctionReferenceImpl(1, binder, HomeRecommendationBinder::class.java, "desktopSlot", "desktopSlot(Ljava/lang/String;)Lcom/sydavex/launcher/platform/desktop/DesktopSlotItem;", 0),
   Function1<String, Any?> {
   override fun invoke(key: String): Any? {
      return (receiver as HomeRecommendationBinder).desktopSlot(key)
   }
}
