/*
 * Function0 wrapper that forwards each call to the listener's onDetailOpened.
 */
package com.sydavex.launcher.ui.settings

class RequestWifiPermissionReference(private val listener: LauncherSettingsScreen.SettingsActionListener) : Function0<Unit> {
    override fun invoke() = listener.onDetailOpened()
}
