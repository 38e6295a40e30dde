/*
 * Moves a drawer and the desktop in step with one animator value, optionally fading home over part
 * of the run.
 */
package animation

import android.animation.ValueAnimator
import android.view.View
import app.range.MathUtils
import com.sydavex.launcher.ui.TvScreenScaler

/**
 * Drawer transition listener.
 * Slides both children vertically and optionally fades the home view.
 */
class DrawerScaleListener(
    private val scaler: TvScreenScaler,
    private val view: View,
    private val drawerDistance: Float,
    private val oldView: View,
    private val desktopDistance: Float,
    private val shouldScaleDesktop: Boolean,
    private val home: View,
    private val isClosing: Boolean
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        val p = animation.animatedValue as Float
        scaler.setChildDesignY(view, drawerDistance * (1 - p))
        scaler.setChildDesignY(oldView, desktopDistance * p)
        if (shouldScaleDesktop) {
            // The fade spans a window 0.45 wide: closing maps p from 0.25 to 0.7 onto 0 to 1, and
            // opening maps p from 0.75 down to 0.3. The clamp pins values outside the window.
            val progress = MathUtils.clamp(if (!isClosing) (1f - p - 0.25f) / 0.45f else (p - 0.25f) / 0.45f, 0f, 1f)
            // Smoothstep eases the fade: closing at p = 0.475 gives progress 0.5 and alpha 0.5.
            val alpha = 1f - (progress * progress * (3f - 2f * progress))
            scaler.setViewAlpha(home, alpha)
        }
    }
}
