/*
 * Supplies no-argument launcher actions chosen by kind: reading the current settings, finishing a
 * restore, re-highlighting the focused home key after a boost, or dismissing the screensaver. Only
 * kind 0 returns a real value; the others return Unit.
 */
package app.launcher.callbacks

import app.numeric.isActivityAlive
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.domain.LauncherScreen

internal class LauncherSupplierAction(
    private val activity: LauncherActivity,
    private val kind: Int
) : Function0<Any?> {
    override fun invoke(): Any? = when (kind) {
        0 -> activity.container.settingsWriter.now()
        1 -> {
            val target = activity
            if (target.isActivityAlive()) {
                val restoring = target.restoring
                val onSettings = target.controller.state.screen == LauncherScreen.SETTINGS
                val from = restoring && onSettings
                // The restoring flag is cleared whether or not the return happens, so it acts
                // once. Home is reached only when restoring was set and Settings is showing.
                target.restoring = false
                if (from) {
                    target.dismissScreensaver()
                    target.controller.returnToHome(target.fallbackKey)
                }
            }
            Unit
        }
        2 -> {
            val target = activity
            target.homeScreen?.highlightKey(
                target.controller.state.focusedKey,
                "boost-finished"
            )
            Unit
        }
        else -> {
            activity.dismissScreensaver()
            Unit
        }
    }
}
