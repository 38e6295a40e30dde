/*
 * Zero-argument callback that calls onScanRequested on the listener every time it is
 * invoked.
 */
package com.sydavex.launcher.ui.settings

class OpenSystemNetworkSettingsReference(private val listener: LauncherSettingsScreen.SettingsActionListener) : Function0<Unit> {
    override fun invoke() = listener.onScanRequested()
}
