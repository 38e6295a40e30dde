/*
 * Adapts the listener's onWifiSelected method into a one-argument String callback.
 */
package com.sydavex.launcher.ui.settings

class MessageReference(private val listener: LauncherSettingsScreen.SettingsActionListener) : Function1<String, Unit> {
    override fun invoke(message: String) = listener.onWifiSelected(message)
}
