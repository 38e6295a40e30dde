/*
 * Function reference bound to a handler: invoking it casts the stored receiver to
 * HomeScreen.HomeActions, calls openTool with the tool and always returns Unit.
 */
package com.sydavex.launcher.ui.home

import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.domain.TopTool
import kotlin.jvm.internal.FunctionReferenceImpl

class ToolOpenReference(handler: LauncherActivity.HomeActionHandler) :
   FunctionReferenceImpl(1, handler, HomeScreen.HomeActions::class.java, "openTool", "openTool(Lcom/sydavex/launcher/domain/TopTool;)V", 0),
   Function1<TopTool, Any?> {
   override fun invoke(tool: TopTool): Any? {
      (receiver as HomeScreen.HomeActions).openTool(tool)
      return Unit
   }
}
