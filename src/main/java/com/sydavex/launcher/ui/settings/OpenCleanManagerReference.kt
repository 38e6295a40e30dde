/*
 * Returns whatever Boolean the listener's isWifiEnabled reports.
 */
package com.sydavex.launcher.ui.settings

class OpenCleanManagerReference(private val listener: LauncherSettingsScreen.SettingsActionListener) : Function0<Boolean> {
    override fun invoke(): Boolean = listener.isWifiEnabled()
}
