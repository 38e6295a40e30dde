/*
 * Runs when a dialog closes. Mode 0 clears the group dialog's hostDialog and refocuses index after
 * layout; any other mode asks the settings screen to show its app picker for index.
 */
package app.dialog

import com.sydavex.launcher.ui.settings.LauncherSettingsScreen

class DismissLambda(
    private val target: Any,
    private val index: Int,
    private val mode: Int,
) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> {
                val dialog = target as AppGroupDialog
                dialog.hostDialog = null
                dialog.recyclerView.post(ScrollToPositionTask(dialog, index, 2))
            }
            else -> {
                LauncherSettingsScreen.showAppPicker(target as LauncherSettingsScreen, index)
            }
        }
    }
}
