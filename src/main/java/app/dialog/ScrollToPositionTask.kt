/*
 * Runs after layout to put focus on an item in the group dialog's list. Mode 0 focuses the
 * focusFrame of the view holder at position, but only if that holder is currently bound. Any other
 * mode hands a position to focusItem.
 */
package app.dialog

class ScrollToPositionTask private constructor(
    private val mode: Int,
    private val position: Int,
    private val owner: AppGroupDialog,
) : Runnable {
    constructor(position: Int, owner: AppGroupDialog) : this(1, position, owner)
    constructor(owner: AppGroupDialog, position: Int, mode: Int) : this(mode, position, owner)

    override fun run() {
        when (mode) {
            0 -> {
                val focusable = when (val holder = owner.recyclerView.findViewHolderForAdapterPosition(position)) {
                    is AppGroupDialog.AppItemHolder -> holder.focusFrame
                    is AppGroupDialog.AddAppHolder -> holder.focusFrame
                    else -> null
                }
                if (focusable != null && !focusable.isFocused) {
                    focusable.requestFocus()
                }
            }
            else -> {
                // Positions past shownApps.size are lowered to it: with 3 apps, position 5 becomes
                // focusItem(3).
                val lastCell = owner.shownApps.size
                owner.focusItem(if (position <= lastCell) position else lastCell)
            }
        }
    }
}
