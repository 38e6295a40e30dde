/*
 * Supplies each view's outline by passing the view's current width and height to
 * ElevationHelper.setRoundOutline.
 */
package app.tasks

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import app.ui.misc.ElevationHelper

class RoundedOutlineProvider : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        ElevationHelper.setRoundOutline(outline, view.width, view.height)
    }
}
