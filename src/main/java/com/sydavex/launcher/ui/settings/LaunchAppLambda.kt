/*
 * Launches the app for an AppItem. A package known to the repository is launched through its found
 * entry; otherwise launchByPackage is used. If launching reports false, a message naming the title
 * is shown and focus returns to the first row of appDirectPanel, when that panel exists.
 */
package com.sydavex.launcher.ui.settings

import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.domain.AppItem

class LaunchAppLambda(
    private val screen: LauncherSettingsScreen,
    private val item: AppItem,
) : Function0<Unit> {
    override fun invoke() {
        val packageName = item.packageName
        val activity = screen.context as LauncherActivity
        // 已知应用按条目启动，否则按包名启动
        val appItem = activity.container.settingsCache.findAppItem(packageName)
        val launched = if (appItem != null) {
            activity.container.iconProvider.launch(appItem)
        } else {
            activity.container.iconProvider.launchPackage(packageName)
        }
        if (!launched) {
            screen.appCallbacks.onWifiSelected("无法打开 ${item.title}")
            screen.appDirectPanel?.focusFirstRow()
        }
    }
}
