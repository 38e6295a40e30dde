/*
 * Function reference bound to a handler: invoking it casts the stored receiver to
 * HomeScreen.HomeActions, calls openTool with the tool and always returns Unit.
 */
/*
 * Wraps HomeActions.openTool as a one-argument function so a TopTool can trigger it.
 */
package com.sydavex.launcher.ui.home

import com.sydavex.launcher.domain.TopTool

class ToolOpenReference(private val actions: HomeScreen.HomeActions) : (TopTool) -> Unit {
    override fun invoke(tool: TopTool) {
        actions.openTool(tool)
    }
}
