/*
 * A Runnable that moves focus in an AppGroupDialog: mode 0 re-enables descendant focus and focuses
 * item 0, and any other mode focuses index shownApps.size.
 */
package app.dialog

import android.view.ViewGroup

class RecyclerUpdateTask(
    val mode: Int,
    val owner: AppGroupDialog
) : Runnable {

    override fun run() {
        when (mode) {
            0 -> {
                owner.recyclerView.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
                owner.focusItem(0)
            }

            else -> {
                owner.focusItem(owner.shownApps.size)
            }
        }
    }
}
