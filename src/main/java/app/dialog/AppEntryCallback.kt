/*
 * Kind 0 looks up an entry by index and gives null when the index is out of range. Other kinds
 * uninstall the given app through homeSlot.
 */
package app.dialog

import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.ui.apps.AllAppsScreen

class AppEntryCallback(
    private val kind: Int,
    private val screen: AllAppsScreen,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = when (kind) {
        0 -> screen.allEntries.getOrNull((p1 as Number).toInt())
        else -> screen.run { homeSlot.uninstallApp(p1 as AppItem) }
    }
}
