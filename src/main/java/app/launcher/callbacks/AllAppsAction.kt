/*
 * Deferred action whose mode decides how target and data are cast. Mode 0 opens the shortcut
 * picker, mode 1 places an app item in a slot, and any other mode removes an app group.
 */
package app.launcher.callbacks

import android.app.Activity
import app.dialog.ScrollRunnable
import com.sydavex.launcher.domain.AppGroup
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.ui.apps.AllAppsScreen

class AllAppsAction(
    private val slot: Int,
    private val mode: Int,
    private val target: Any,
    private val data: Any
) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> (target as ShortcutReplacer).replaceShortcut(data as Activity, slot)
            1 -> (target as AllAppsScreen).homeSlot.placeApp(data as AppItem)
            else -> {
                val target = target as AllAppsScreen
                target.desktopConfig.run { saveAppGroups(appGroups.filter { it.id != (data as AppGroup).id }) }
                // The list is refreshed before the scroll is posted to the content view, so the
                // scroll runs after this refresh.
                target.refreshEntries(true)
                target.recyclerView.post(ScrollRunnable(target, slot, 3))
            }
        }
    }
}
