/*
 * Routes each animation frame to one of four target types selected by kind, casting target to
 * match, so a kind paired with the wrong target throws ClassCastException on the first frame.
 */
package app.ui.misc

import android.animation.ValueAnimator
import app.animation.AnimatedHolder
import app.boost.overlay.BoostProgressDialog
import com.google.android.exoplayer2.ui.DefaultTimeBar
import com.google.android.exoplayer2.ui.F
import com.google.android.exoplayer2.ui.a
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
            // Kind 1 ignores the animated value and jitters the rocket icon anew on every frame.
            1 -> (target as BoostProgressDialog).iconView.apply {
                // Random jitter of up to ±3 px horizontally and ±2 px vertically.
                val dx = (Math.random() - 0.5) * 6
                val dy = (Math.random() - 0.5) * 4
                translationX = dx.toFloat()
                translationY = dy.toFloat()
            }
            2 -> (target as DefaultTimeBar).apply {
                F = animation.animatedValue as Float
                invalidate(a)
            }
            else -> (target as AnimatedHolder).apply {
                update(animation.animatedValue as Float)
            }
        }
    }
}
