/*
 * Shakes a view for a direction; FOCUS_LEFT or FOCUS_RIGHT pass true as the horizontal flag, and
 * any other value passes false.
 */
package com.sydavex.launcher.ui.home

import android.view.View
import app.boost.overlay.FocusAnimator

object ShakeOnKeyLambda : Function2<View, Int, Unit> {
    override fun invoke(view: View, direction: Int) {
        FocusAnimator.shake(view, direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT)
    }
}
