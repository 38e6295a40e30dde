/*
 * Forwards net-speed toggle changes to the settings action listener unchanged.
 */
package com.sydavex.launcher.ui.settings

class NetSpeedChangedHandler(
    private val listener: LauncherSettingsScreen.SettingsActionListener
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = listener.onWifiToggled(enabled)
}
