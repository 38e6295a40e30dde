/*
 * Adds a picked app to the group, notifies onAppAdded and refreshes the list, then focuses the new
 * last app after layout.
 */
package app.dialog

import com.sydavex.launcher.domain.AppItem

class AppPickedLambda(
    private val owner: AppGroupDialog,
) : (AppItem) -> Unit {
    override fun invoke(selected: AppItem) {
        owner.shownApps.add(selected)
        owner.onAppAdded?.invoke(selected)
        owner.adapter.notifyDataSetChanged()
        owner.recyclerView.post(ScrollToEndTask(1, owner))
    }
}
