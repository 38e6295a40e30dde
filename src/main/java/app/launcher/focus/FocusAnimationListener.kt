/*
 * Animator update listener that passes each animated value, which must be a Float, to
 * FocusOutlineFrame.applyFocusProgress along with the fixed focusing flag.
 */
package app.launcher.focus

import android.animation.ValueAnimator
import com.sydavex.launcher.ui.focus.FocusOutlineFrame

internal class FocusAnimationListener(
    private val frame: FocusOutlineFrame,
    private val focusing: Boolean
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(va: ValueAnimator) {
        frame.applyFocusProgress(va.animatedValue as Float, focusing)
    }
}
