/*
 * Maps a focus direction to a FocusAnimator nudge.
 */
package app.boost.overlay

import android.view.View

class FocusDirectionAction(private val direction: Int) : (View) -> Unit {
    override fun invoke(view: View) {
        // FOCUS_LEFT and FOCUS_RIGHT both become a rightward nudge, and every other direction
        // becomes an upward one.
        val horizontal = direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT
        FocusAnimator.shiftFocusNext(view, horizontal)
    }
}
