/*
 * Gives all-apps tiles a top gap on every row but the first. When centered, it also adds left and
 * right insets that split a fixed gap across the columns.
 */
package app.dialog

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.sydavex.launcher.ui.apps.AllAppsScreen

private const val TILE_GAP = 48

class AllAppsItemDecoration(
    private val screen: AllAppsScreen,
) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        screen.run {
            val pos = parent.getChildAdapterPosition(view)
            if (pos == -1) return
            if (centered) {
                // With 4 columns, column 0 gets left 0 and right 36, column 1 gets 12 and 24, and
                // column 3 gets 36 and 0. Every tile gives up 36 in total.
                val col = pos % columns
                outRect.left = col * TILE_GAP / columns
                val right = (col + 1) * TILE_GAP / columns
                outRect.right = TILE_GAP - right
            }
            outRect.top = if (pos < columns) 0 else rowGap
        }
    }
}
