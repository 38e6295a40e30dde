/*
 * Reads a screen value by kind. Kind 0 is true only with no editing and no open dialog; 1, 2 and
 * others return systemApps, pendingDirection and bannerCount.
 */
package app.dialog

import com.sydavex.launcher.ui.apps.AllAppsScreen

class ScreenValueSupplier(
    private val kind: Int,
    val screen: AllAppsScreen,
) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> screen.run { !editing && confirmDialog == null && renameDialog == null && moveDialog == null && groupDialog == null }
        1 -> screen.systemApps
        2 -> screen.pendingDirection
        else -> screen.bannerCount
    }
}
