/*
 * Forwards a refresh request straight to the listener's onDetailClosed.
 */
package com.sydavex.launcher.ui.settings

class RefreshDesktopHandler(
    private val listener: LauncherSettingsScreen.SettingsActionListener
) : () -> Unit {
    override fun invoke() = listener.onDetailClosed()
}
