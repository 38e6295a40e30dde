/*
 * Looks up the desktop slot for a tracking id through HomeRecommendationBinder.findSlotByKey and
 * returns the binder's result, which may be null, directly.
 */
package com.sydavex.launcher.ui.home

import app.desktop.DesktopSlotItem
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder

class DesktopSlotReference(private val binder: HomeRecommendationBinder) : (String) -> DesktopSlotItem? {
    override fun invoke(trackingId: String): DesktopSlotItem? = binder.findSlotByKey(trackingId)
}
