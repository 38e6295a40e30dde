/*
 * Each frame places the drawer, then reclips home to the same Y, so the visible part of home
 * follows the drawer edge.
 */
package animation

import android.animation.ValueAnimator
import android.graphics.Rect
import android.view.View
import com.sydavex.launcher.ui.TvScreenScaler

/**
 * Clip-reveal listener for drawer open/close: moves the drawer by a share of
 * drawerDistance and clips the home view to the drawer's current position.
 */
class DrawerRevealListener(
    private val drawerDistance: Float,
    private val isClosing: Boolean,
    private val scaler: TvScreenScaler,
    private val drawer: View,
    private val clipRect: Rect?,
    private val home: View
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        val raw = animation.animatedValue as Float
        // Closing runs the same path in reverse: with drawerDistance 1080 and raw 0.25, p is 0.75
        // and drawerY is 810.
        val p = if (isClosing) 1f - raw else raw
        val drawerY = drawerDistance * p
        scaler.setChildDesignY(drawer, drawerY)
        TvScreenScaler.applyClipHeight(clipRect, home, drawerY)
    }
}
