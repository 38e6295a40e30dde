/*
 * Adapts a FocusAnimator instance's shake into a function that takes a view and a horizontal flag.
 */
package com.sydavex.launcher.ui.home

import android.view.View
import app.boost.overlay.FocusAnimator

class ShakeReference(private val animator: FocusAnimator) : Function2<View, Boolean, Unit> {
    override fun invoke(view: View, horizontal: Boolean) { animator.shake(view, horizontal) }
}
