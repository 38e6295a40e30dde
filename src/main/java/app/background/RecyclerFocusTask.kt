/*
 * Runnable that moves focus to the item at position in a ThemeScreen's recyclerView. Action 0
 * makes exactly one attempt and does nothing when no holder is laid out there. Any other action focuses the
 * item if its holder and itemView exist, and otherwise posts a MainThreadTask for the same
 * position, with mode 2, after 50 ms.
 */
package app.background

import app.home.recommend.MainThreadTask
import com.sydavex.launcher.ui.tools.ThemeScreen

class RecyclerFocusTask(
    @JvmField val screen: ThemeScreen,
    @JvmField val position: Int,
    @JvmField val action: Int,
) : Runnable {
    override fun run() {
        val focusPosition = position
        when (action) {
            0 -> {
                screen.recyclerView.findViewHolderForAdapterPosition(focusPosition)?.itemView?.requestFocus()
            }
            else -> { // focus the item, or hand over to a delayed retry
                val recyclerView = screen.recyclerView
                val targetHolder = recyclerView.findViewHolderForAdapterPosition(focusPosition)
                if (targetHolder?.itemView != null) {
                    targetHolder.itemView.requestFocus()
                } else {
                    recyclerView.postDelayed(
                        MainThreadTask(focusPosition, 2, screen),
                        50L,
                    )
                }
            }
        }
    }
}
