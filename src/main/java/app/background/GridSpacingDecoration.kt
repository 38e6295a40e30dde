/*
 * Spaces a four-column grid in pixels: edge columns get 0 on their outer side, and the first row
 * gets a smaller top gap.
 */
package app.background

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class GridSpacingDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == -1) return
        // Position 5 gives column 1, so left 12, right 12, top 24 and bottom 8; -1 leaves the rect
        // unchanged.
        val column = position % 4
        outRect.left = if (column == 0) 0 else 12
        outRect.right = if (column == 3) 0 else 12
        outRect.top = if (position < 4) 8 else 24
        outRect.bottom = 8
    }
}
