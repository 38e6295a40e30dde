/*
 * Function0 wrapper that forwards each call to the listener's onWifiBack.
 */
package com.sydavex.launcher.ui.settings

class ScreensaverChangedReference(private val listener: LauncherSettingsScreen.SettingsActionListener) : Function0<Unit> {
    override fun invoke() = listener.onWifiBack()
}
