/*
 * Per-frame listener that moves three carousel views one slot together. The center view shrinks to
 * 0.88 scale and dims to 0.35 alpha as it leaves. The incoming side view grows and brightens to
 * full. The outgoing side view slides one more slot outward and fades to zero.
 */
package app.home.recommend

import android.animation.ValueAnimator
import app.home.recommend.ActiveSessionInfo.ItemHolder

// Moves the three carousel items one step; a positive direction slides them to the left.
internal class CarouselSlideListener(
    private val direction: Int,
    private val centerHolder: ItemHolder,
    private val rightHolder: ItemHolder,
    private val leftHolder: ItemHolder,
    private val onFinished: FocusHighlightView
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val progress = animation.animatedValue as Float
        val center = centerHolder.view
        val right = rightHolder.view
        val left = leftHolder.view
        val offset = 1090f

        if (direction > 0) {
            // At progress 0.5 with a positive direction, the center sits at -545 with scale 0.94
            // and alpha 0.675, and the right view mirrors it at 545.
            center.translationX = -offset * progress
            center.scaleX = 1f - 0.12f * progress
            center.scaleY = 1f - 0.12f * progress
            center.alpha = 1f - 0.65f * progress
            right.translationX = offset - offset * progress
            right.scaleX = 0.88f + 0.12f * progress
            right.scaleY = 0.88f + 0.12f * progress
            right.alpha = 0.35f + 0.65f * progress
            left.translationX = -offset - offset * progress
            left.scaleX = 0.88f
            left.scaleY = 0.88f
            // Clamping keeps alpha from going negative if progress passes 1.
            left.alpha = (0.35f * (1f - progress)).coerceAtLeast(0f)
        } else {
            center.translationX = offset * progress
            center.scaleX = 1f - 0.12f * progress
            center.scaleY = 1f - 0.12f * progress
            center.alpha = 1f - 0.65f * progress
            left.translationX = -offset + offset * progress
            left.scaleX = 0.88f + 0.12f * progress
            left.scaleY = 0.88f + 0.12f * progress
            left.alpha = 0.35f + 0.65f * progress
            right.translationX = offset + offset * progress
            right.scaleX = 0.88f
            right.scaleY = 0.88f
            right.alpha = (0.35f * (1f - progress)).coerceAtLeast(0f)
        }
        // Bounds are refreshed on every frame, not only at the end, so the ring follows the moving
        // views.
        onFinished.updateBounds()
    }
}
