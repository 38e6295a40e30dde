/*
 * Lets cards draw past the left, right and bottom edges while clipping anything more than 10 px
 * above the top edge.
 */
package com.sydavex.launcher.ui.tools

import android.graphics.Canvas
import androidx.recyclerview.widget.RecyclerView
import com.sydavex.launcher.app.LauncherActivity

class ClippedRecyclerView(
    activity: LauncherActivity
) : RecyclerView(activity) {

    override fun dispatchDraw(canvas: Canvas) {
        val save = canvas.save()
        val clipPadding = -10f
        canvas.clipRect(-width.toFloat(), clipPadding, width.toFloat() * 2f, height.toFloat() * 2f)
        super.dispatchDraw(canvas)
        canvas.restoreToCount(save)
    }
}
