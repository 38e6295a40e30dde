/*
 * Dismiss callback for screen dialogs. Kind 0 clears moveDialog and other kinds clear groupDialog;
 * both then scroll the screen back to the saved position.
 */
package app.dialog

import com.sydavex.launcher.ui.apps.AllAppsScreen

class DialogDismissAction(
    private val screen: AllAppsScreen,
    private val position: Int,
    private val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> {
            val screen = screen
            screen.moveDialog = null
            screen.scrollToPosition(position)
        }
        else -> {
            val screen = screen
            screen.groupDialog = null
            screen.scrollToPosition(position)
        }
    }
}
