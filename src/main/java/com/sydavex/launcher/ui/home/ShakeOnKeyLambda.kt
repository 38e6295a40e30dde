/*
 * Shakes a view along the key's direction: FOCUS_LEFT nudges it left, FOCUS_DOWN down, and so on.
 */
package com.sydavex.launcher.ui.home

import android.view.View
import app.boost.overlay.FocusAnimator

object ShakeOnKeyLambda : Function2<View, Int, Unit> {
    override fun invoke(view: View, direction: Int) {
        FocusAnimator.shiftFocus(view, direction)
    }
}
