/*
 * Runs one deferred step on a LauncherSettingsScreen, chosen by kind. Kinds 0 and 2 both turn
 * descendant focus off, and kind 1 hides and empties the content host. Any other value hands the
 * content host's first child, if there is one, to focusPanel.
 */
package app.settings

import android.view.View
import com.sydavex.launcher.ui.settings.LauncherSettingsScreen

// LauncherSettingsScreen deferred steps: descendant-focus release,
// content teardown, focus on the open panel.
public class SettingsScreenTask(
    private val screen: LauncherSettingsScreen,
    private val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                screen.setDescendantFocus(false)
            }
            1 -> {
                screen.contentHost.setVisibility(View.GONE)
                screen.contentHost.removeAllViews()
            }
            2 -> {
                screen.setDescendantFocus(false)
            }
            else -> {
                screen.contentHost.getChildAt(0)?.let(screen::focusPanel)
            }
        }
    }
}
