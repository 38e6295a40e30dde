/*
 * Places the given app in the screen's homeSlot for any kind and returns the result of that call.
 */
package app.dialog

import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.ui.apps.AllAppsScreen

class AppItemCallback(
    private val kind: Int,
    private val screen: AllAppsScreen,
) : (Any?) -> Any? {
    override fun invoke(app: Any?): Any? = screen.homeSlot.placeApp(app as AppItem)
}
