/*
 * Kind 0 returns the screen's item count. Any other kind refreshes the screen's entries and
 * returns Unit, so it can serve as a refresh callback.
 */
package app.dialog

import com.sydavex.launcher.ui.apps.AllAppsScreen

class ScreenSupplierAction(
    private val kind: Int,
    private val target: AllAppsScreen,
) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> {
            val screen = target
            screen.itemCount()
        }
        else -> {
            val screen = target
            screen.refreshEntries()
            Unit
        }
    }
}
