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
            // Shape 0 is the plain bounds; any other code delegates to
            // ElevationHelper.setRoundOutline.
            0 -> outline.setRect(0, 0, view.width, view.height)
            else -> ElevationHelper.setRoundOutline(outline, view.width, view.height)
        }
    }
}
