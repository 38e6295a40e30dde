/*
 * Recomputes a view's outline whenever its bounds change, so outline clipping follows the new
 * size.
 */
package app.ui.misc

import android.view.View

class LayoutChangeListener : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int,
    ) {
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) v.invalidateOutline()
    }
}
