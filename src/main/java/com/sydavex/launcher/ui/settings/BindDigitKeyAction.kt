/*
 * Binds an app to a digit key by storing its trimmed package name under app_direct_ plus the key
 * index, then rebuilds the rows and reports the binding.
 */
package com.sydavex.launcher.ui.settings

import com.sydavex.launcher.domain.AppItem

class BindDigitKeyAction(
    private val screen: LauncherSettingsScreen,
    private val keyIndex: Int
) : (AppItem) -> Unit {
    override fun invoke(app: AppItem) {
        screen.preferences.launcherPrefs.edit()
            .putString("app_direct_$keyIndex", app.packageName.trim())
            .apply()
        screen.appDirectPanel?.rebuildRows()
        screen.appCallbacks.onWifiSelected("数字键 $keyIndex 已绑定 ${app.title}")
    }
}
