/*
 * Supplies each view's outline by passing the view's current width and height to
 * AppInfoCache.setRoundRectOutline.
 */
package app.tasks

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import app.platform.AppInfoCache

class RoundedOutlineProvider : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        AppInfoCache.setRoundRectOutline(outline, view.width, view.height)
    }
}
