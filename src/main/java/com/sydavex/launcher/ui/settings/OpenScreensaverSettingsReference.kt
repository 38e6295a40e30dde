/*
 * Function0 wrapper that forwards each call to the listener's onNetworkRefresh.
 */
package com.sydavex.launcher.ui.settings

class OpenScreensaverSettingsReference(private val listener: LauncherSettingsScreen.SettingsActionListener) : Function0<Unit> {
    override fun invoke() = listener.onNetworkRefresh()
}
