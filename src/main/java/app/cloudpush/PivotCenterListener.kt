/*
 * Keeps a text view's scale pivot at its centre each time its layout changes, so focus scaling
 * grows evenly from the middle.
 */
package app.cloudpush

import android.view.View
import android.widget.TextView

class PivotCenterListener(
    private val view: TextView
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Before the first measure the size is zero, so the pivot is left unchanged until then.
        if (view.width > 0 && view.height > 0) {
            view.pivotX = view.width / 2f
            view.pivotY = view.height / 2f
        }
    }
}
