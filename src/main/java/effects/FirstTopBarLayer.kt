/*
 * Keeps the marquee layer of the first launcher activity, so an activity built later reuses the
 * same layer instead of making a new one, and remembers whom to tell when it changes.
 */
package effects

import android.widget.FrameLayout

object FirstTopBarLayer {
    var layer: FrameLayout? = null
    var onChanged: (() -> Unit)? = null
}
