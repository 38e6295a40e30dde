/*
 * Focus work posted after a render. Kind 15 gives a rebound home slot its focus key back. Kind 16
 * runs once a screen switch has settled: if that screen is still shown and nothing holds focus,
 * the pending focus is restored.
 */
package actions

import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.domain.LauncherScreen
import com.sydavex.launcher.ui.home.HomeScreen

class KeyedTask(
    private val target: Any,
    private val kind: Int,
    private val payload: Any?
) : Runnable {
    override fun run() {
        when (kind) {
            15 -> (payload as String?)?.let { (target as HomeScreen).focusKey(it) }
            else -> {
                val activity = target as LauncherActivity
                if (activity.currentScreen == payload as LauncherScreen? && activity.window.decorView.findFocus() == null) {
                    activity.restorePendingFocus()
                }
            }
        }
    }
}
