/*
 * Ignores the boolean: refreshes screensaver content with null, then updates the server
 * connection.
 */
package com.sydavex.launcher.ui.tools

class ScreensaverToggleAction(private val screen: ScreensaverScreen) : (Boolean) -> Unit {
    override fun invoke(b: Boolean) { screen.refreshContent(null); screen.updateServerConnection() }
}
