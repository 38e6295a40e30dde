package animation

import android.view.animation.Interpolator

/**
 * Drawer-reveal curve of TvScreenScaler: starts fast and eases out (cubic), so the drawer settles
 * softly at its end position.
 */
class PushInterpolator : Interpolator {
    override fun getInterpolation(input: Float): Float {
        val t = 1f - input
        return 1f - t * t * t
    }
}
