/*
 * Supplies each view's outline by passing the view's current width and height to
 * setElevationCompat.
 */
package app.tasks

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import app.graphics.setElevationCompat

class RoundedOutlineProvider : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        outline.setElevationCompat(view.width, view.height)
    }
}
