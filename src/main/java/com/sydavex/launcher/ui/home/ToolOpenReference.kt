/*
 * Wraps HomeActions.onToolSelected as a one-argument function so a TopTool can trigger it.
 */
package com.sydavex.launcher.ui.home

import com.sydavex.launcher.domain.TopTool

class ToolOpenReference(private val actions: HomeScreen.HomeActions) : (TopTool) -> Unit {
    override fun invoke(tool: TopTool) {
        actions.onToolSelected(tool)
    }
}
