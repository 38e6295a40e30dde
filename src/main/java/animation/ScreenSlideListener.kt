/*
 * Drives a two-view screen transition from one animator value p. Each frame it places both views
 * in design coordinates through the scaler and sets their alpha, so the two views always move in
 * lockstep.
 */
package animation

import android.animation.ValueAnimator
import android.view.View
import com.sydavex.launcher.ui.TvScreenScaler

/**
 * Screen-slide transition listener.
 *
 * FORWARD: new screen slides in from BELOW and overlaps the old one.
 *   - new view: design Y starts at screen height, ends at 0 (covers the screen)
 *   - old view: design Y starts at 0, ends at -splitBarHeight
 *
 * BACKWARD: old screen slides out to BELOW, new screen moves up from -splitBarHeight.
 *   - old view: design Y starts at 0, ends at screen height (slides out bottom)
 *   - new view: design Y starts at -splitBarHeight, ends at 0 (moves up to cover)
 */
class ScreenSlideListener(
    private val direction: TvScreenScaler.TransitionDirection,
    private val scaler: TvScreenScaler,
    private val view: View,
    private val oldView: View,
    private val splitBarHeight: Float
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        val dh = TvScreenScaler.designHeight
        val p = animation.animatedValue as Float
        if (direction == TvScreenScaler.TransitionDirection.FORWARD) {
            // New screen slides from below to top, overlapping old screen.
            scaler.setChildDesignY(view, dh * (1 - p))
            // The new view never starts fully transparent because alpha runs from 0.2 to 1. At p =
            // 0.5 it sits at dh/2 with alpha 0.6, while the old view is at -splitBarHeight/2 with
            // alpha 0.5.
            scaler.setViewAlpha(view, 0.2f + p * 0.8f)
            scaler.setChildDesignY(oldView, -splitBarHeight * p)
            scaler.setViewAlpha(oldView, 1 - p)
        } else {
            // Old screen slides out to bottom.
            scaler.setChildDesignY(oldView, dh * p)
            scaler.setViewAlpha(oldView, 1 - p)
            // New screen moves up to cover empty zone.
            scaler.setChildDesignY(view, -splitBarHeight * (1 - p))
            scaler.setViewAlpha(view, p)
        }
    }
}
