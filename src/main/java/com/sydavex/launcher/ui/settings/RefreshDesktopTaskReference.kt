/*
 * Function0 wrapper that calls the listener's onDetailClosed on each invoke.
 */
package com.sydavex.launcher.ui.settings

class RefreshDesktopTaskReference(
    private val listener: LauncherSettingsScreen.SettingsActionListener,
) : Function0<Unit> {
    override fun invoke() = listener.onDetailClosed()
}
