/*
 * Wraps screen navigation for the launcher activity and puts most screens behind the unlock check.
 */
package app.launcher.callbacks

import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.domain.LauncherScreen

internal class LauncherNavigator(
    internal val activity: LauncherActivity
) {
    fun showMessage(message: String) {
        activity.showToast(message)
    }

    fun navigateTo(screen: LauncherScreen) {
        activity.controller.showScreen(screen)
    }

    fun openScreen(screen: LauncherScreen) {
        val target = activity
        // The PIN lock screen opens directly when no PIN is set. Every other case first goes
        // through runWithPin.
        if (screen == LauncherScreen.PIN_LOCK && !target.container.packageLoader.isPinSet()) {
            target.controller.showScreen(screen)
        } else {
            target.runWithPin {
                // Settings is not shown when preferences are not restricted. A message appears
                // only if no settings intent is available.
                if (screen == LauncherScreen.SETTINGS && !target.container.preferences.hasSettingsEntry()) {
                    if (!target.container.packageObserver.openSettings()) {
                        showMessage("设备没有可用的系统设置入口")
                    }
                } else {
                    target.controller.showScreen(screen)
                }
            }
        }
    }
}
