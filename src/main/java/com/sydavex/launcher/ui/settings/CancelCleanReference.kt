/*
 * Function0 wrapper that forwards each call to the listener's onConnectRequested.
 */
package com.sydavex.launcher.ui.settings

class CancelCleanReference(private val listener: LauncherSettingsScreen.SettingsActionListener) :
    Function0<Unit> {
    override fun invoke() = listener.onConnectRequested()
}
