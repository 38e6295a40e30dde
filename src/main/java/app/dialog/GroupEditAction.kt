/*
 * Applies a group edit, reloads the entries and posts a follow-up to the grid. Kind 0 adds the
 * app's package to the chosen group; other kinds rename the group given as the payload.
 */
package app.dialog

import com.sydavex.launcher.domain.AppGroup
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.ui.apps.AllAppsScreen

class GroupEditAction(
    private val screen: AllAppsScreen,
    private val payload: Any,
    private val position: Int,
    private val kind: Int,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = when (kind) {
        0 -> {
            val group = p1 as AppGroup
            val screen = screen
            val item = payload as AppItem
            screen.desktopConfig.addPackageToGroup(group.id, item.packageName)
            screen.refreshEntries(true)
            // The follow-up is posted rather than run directly, so it runs on a later pass of the
            // grid's message queue.
            screen.recyclerView.post(DelayedScreenAction(screen, position, 5))
            Unit
        }
        else -> {
            val newName = p1 as String
            val screen = screen
            val group = payload as AppGroup
            // The whole group list is saved with only the matching id renamed; an unknown id saves
            // the list unchanged.
            screen.desktopConfig.saveAppGroups(
                screen.desktopConfig.appGroups.map { if (it.id == group.id) it.copy(name = newName) else it }
            )
            screen.refreshEntries(true)
            screen.recyclerView.post(DelayedScreenAction(screen, position, 6))
            Unit
        }
    }
}
