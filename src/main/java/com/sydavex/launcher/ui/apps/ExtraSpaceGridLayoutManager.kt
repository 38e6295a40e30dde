/*
 * Makes the grid lay out items beyond the visible area by always reserving fixed extra space.
 */
package com.sydavex.launcher.ui.apps

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ExtraSpaceGridLayoutManager(
    context: Context,
    spanCount: Int,
) : GridLayoutManager(context, spanCount) {
    override fun calculateExtraLayoutSpace(
        state: RecyclerView.State,
        extraLayoutSpace: IntArray,
    ) {
        // Index 0 is extra space at the start and index 1 at the end. Both are fixed at 400 pixels
        // whatever the state, so nearby rows exist before scrolling reaches them.
        extraLayoutSpace[0] = 400
        extraLayoutSpace[1] = 400
    }
}
