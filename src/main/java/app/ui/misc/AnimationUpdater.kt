/*
 * Routes each animation frame to one of two target types selected by kind, casting target to
 * match, so a kind paired with the wrong target throws ClassCastException on the first frame.
 */
package app.ui.misc

import android.animation.ValueAnimator
import app.boost.overlay.BoostProgressDialog
import com.sydavex.launcher.ui.common.FlipDigitCardView

/** Animation-update callback shared by several animated views; [kind] selects the target type. */
class AnimationUpdater(
    private val kind: Int,
    private val target: Any,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        when (kind) {
            0 -> (target as FlipDigitCardView).apply {
                flipProgress = animation.animatedValue as Float
                invalidate()
            }
            // Kind 1, like any kind but 0, ignores the animated value and jitters the rocket icon
            // anew on every frame.
            else -> (target as BoostProgressDialog).iconView.apply {
                // Random jitter of up to ±3 px horizontally and ±2 px vertically.
                val dx = (Math.random() - 0.5) * 6
                val dy = (Math.random() - 0.5) * 4
                translationX = dx.toFloat()
                translationY = dy.toFloat()
            }
        }
    }
}
