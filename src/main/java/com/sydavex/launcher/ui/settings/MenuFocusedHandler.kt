/*
 * Remembers the focused menu destination as the default, but only while no callback is pending.
 */
package com.sydavex.launcher.ui.settings

class MenuFocusedHandler(
    private val screen: LauncherSettingsScreen
) : (SettingsDestination) -> Unit {
    override fun invoke(destination: SettingsDestination) {
        if (screen.pendingCallback == null) {
            screen.defaultDestination = destination
        }
    }
}
