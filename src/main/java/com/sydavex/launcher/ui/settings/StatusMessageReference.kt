/*
 * Adapts the listener's onWifiSelected method into a String-taking callback that passes the text through.
 */
package com.sydavex.launcher.ui.settings

class StatusMessageReference(private val listener: LauncherSettingsScreen.SettingsActionListener) : Function1<String, Unit> {
    override fun invoke(message: String) = listener.onWifiSelected(message)
}
