/*
 * Moves focus to the theme item at a position: if a holder is laid out there, its view takes focus
 * at once; otherwise the list scrolls there and RecyclerFocusTask retries after 50 ms.
 */
package app.background

import com.sydavex.launcher.ui.tools.ThemeScreen
import kotlin.jvm.internal.Lambda

class ThemeScrollLambda(val screen: ThemeScreen) : Lambda<Any?>(1), (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        val position = (p1 as Number).toInt()
        val holder = screen.recyclerView.findViewHolderForAdapterPosition(position)
        if (holder != null) {
            holder.itemView.requestFocus()
        } else {
            // Not laid out yet: scroll there first, then focus after a short delay.
            screen.recyclerView.scrollToPosition(position)
            screen.recyclerView.postDelayed(RecyclerFocusTask(screen, position, 1), 50L)
        }
        return Unit
    }
}
