/*
 * Wraps the settings listener as a Function0, so onDetailClosed can be passed around as a plain
 * callback.
 */
package com.sydavex.launcher.ui.settings

/** 刷新桌面。 */
class RefreshDesktopReference(
    private val listener: LauncherSettingsScreen.SettingsActionListener,
) : Function0<Unit> {
    override fun invoke() {
        listener.onDetailClosed()
    }
}
