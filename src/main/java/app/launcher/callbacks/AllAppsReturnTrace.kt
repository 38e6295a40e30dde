/*
 * Runs after the page-turn back from all apps. It refreshes the home screen, then resolves and
 * highlights the key to focus, timing each step against startTime for a verbose log, and finally
 * sets bootCoverRequired to true.
 */
package app.launcher.callbacks

import android.os.SystemClock
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.core.log.Logger
import com.sydavex.launcher.domain.LauncherScreen
import com.sydavex.launcher.domain.LauncherState

internal class AllAppsReturnTrace(
    private val activity: LauncherActivity,
    private val state: LauncherState,
    private val screen: LauncherScreen,
    private val startTime: Long
) : Function0<Any?> {
    override fun invoke(): Any {
        val startState = SystemClock.uptimeMillis()
        activity.homeScreen?.refresh()
        val afterRefresh = SystemClock.uptimeMillis()
        val key = activity.resolveScreenKey(state.desktopState, screen, state.focusedKey)
        activity.clearReturnTargets()
        activity.homeScreen?.highlightKey(key, "return-from-all-apps")
        // For example, startTime 1000, run at 1040, refresh done at 1065 and focus done at 1070
        // give 40ms, 25ms and 5ms. first reads bootCoverRequired before it is set below.
        if (Logger.isLoggable(2)) {
            // The timing message is only built when verbose logging is enabled.
            val message = runCatching {
                "page-turn home<-apps anim-done ${startState - startTime}ms video=${afterRefresh - startState}ms focus=${SystemClock.uptimeMillis() - afterRefresh}ms key=$key first=${!activity.bootCoverRequired}"
            }.getOrElse { error ->
                "<log message evaluation failed: $error>"
            }
        }
        activity.bootCoverRequired = true
        return Unit
    }
}
