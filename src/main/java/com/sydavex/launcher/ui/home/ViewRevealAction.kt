/*
 * Passes a view to FocusAnimator.shiftFocusNext with true, as a one-argument function object.
 */
package com.sydavex.launcher.ui.home

import android.view.View
import app.boost.overlay.FocusAnimator

object ViewRevealAction : Function1<View, Unit> {
   override fun invoke(view: View) {
      FocusAnimator.shiftFocusNext(view, true)
   }
}
