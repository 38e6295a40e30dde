/*
 * Supplies a view's clip outline from its current width and height, with the shape code fixed at
 * construction.
 */
package app.ui.misc

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/**
 * Shared OutlineProvider implementation for ViewOutlineProvider clipping.
 */
class ClipOutlineProvider(private val shape: Int) : ViewOutlineProvider() {

    override fun getOutline(view: View, outline: Outline) {
        when (shape) {
            // Shape 0 delegates to i_2.m; any other code delegates to
            // ElevationHelper.setRoundOutline.
            0 -> android.support.v4.media.session.i_2.m(outline, view.width, view.height)
            else -> ElevationHelper.setRoundOutline(outline, view.width, view.height)
        }
    }
}
