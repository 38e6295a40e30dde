/*
 * Runnable that serves as the single delayed retry from ThemeScreenTask: action 0 focuses the
 * holder laid out at position 0 if there is one and never reposts, and any other action calls
 * focusFirstItem.
 */
package app.background

import com.sydavex.launcher.ui.tools.ThemeScreen

class ThemeScreenFocusTask(
    @JvmField val screen: ThemeScreen,
    @JvmField val action: Int
) : Runnable {
    override fun run() {
        when (action) {
            0 -> {
                val holder = screen.recyclerView.findViewHolderForAdapterPosition(0)
                if (holder != null) {
                    holder.itemView?.requestFocus()
                }
            }
            else -> {
                screen.focusFirstItem()
            }
        }
    }
}
