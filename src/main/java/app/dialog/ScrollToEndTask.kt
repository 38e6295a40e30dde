/*
 * Moves focus in the group dialog after the list changes: mode 0 restores focusedIndex within
 * range, and other modes focus the last app.
 */
package app.dialog

import app.range.MathUtils

class ScrollToEndTask(
    private val mode: Int,
    private val owner: AppGroupDialog,
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                if (owner.adapter.itemCount <= 0) return
                // With 4 items and focusedIndex 6, focus goes to 3; an empty list returns early.
                owner.focusItem(MathUtils.clamp(owner.focusedIndex, 0, owner.adapter.itemCount - 1))
            }
            else -> {
                owner.focusItem(owner.shownApps.size - 1)
            }
        }
    }
}
