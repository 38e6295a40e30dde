/*
 * Removes the app at index and reports it. An emptied group closes the dialog and fires onEmpty;
 * otherwise focus returns to index, clamped by ScrollToPositionTask.
 */
package app.dialog

import com.sydavex.launcher.domain.AppItem

class AppRemovedLambda(
    private val owner: AppGroupDialog,
    private val index: Int,
    private val item: AppItem,
) : () -> Unit {
    override fun invoke() {
        owner.shownApps.removeAt(index)
        owner.onAppRemoved?.invoke(item)
        if (owner.shownApps.isEmpty()) {
            owner.dismiss()
            owner.onEmpty?.invoke()
        } else {
            owner.adapter.notifyDataSetChanged()
            owner.recyclerView.post(ScrollToPositionTask(index, owner))
        }
    }
}
