/*
 * Tracks a gesture from down to up to recognize an inward swipe starting near either side edge,
 * passing every event it does not consume to the caller's dispatch lambda. A second pointer or a
 * cancel ends tracking.
 */
package app.ui.misc

import android.content.Context
import android.view.MotionEvent
import kotlin.math.abs

/**
 * Detects a horizontal swipe that starts at the left or right edge and moves inward. A recognized
 * swipe cancels the gesture for [dispatch] and calls [onSwipeComplete].
 */
class SwipeGestureDetector(context: Context, private val onSwipeComplete: () -> Unit) {
    private val density = context.resources.displayMetrics.density
    private val edgeSlop = 28f * density
    private val swipeThreshold = density * 72f
    private var downX = 0f
    private var downY = 0f
    private var fromLeftEdge = false
    private var tracking = false

    /** Returns true when this event completed an edge swipe; otherwise the result of [dispatch]. */
    fun onTouchEvent(ev: MotionEvent, width: Int, dispatch: (MotionEvent) -> Boolean): Boolean = when (ev.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
            downX = ev.x; downY = ev.y
            fromLeftEdge = ev.x <= edgeSlop
            // At density 2 the edges are x ≤ 56 px or x ≥ width − 56; a zero width never tracks.
            tracking = width > 0 && (fromLeftEdge || ev.x >= width - edgeSlop)
            dispatch(ev)
        }
        MotionEvent.ACTION_UP -> when {
            !tracking -> dispatch(ev)
            else -> {
                tracking = false
                val dx = ev.x - downX
                val dy = ev.y - downY
                val horizontalDistance = if (fromLeftEdge) dx else -dx
                // At density 2: down at x=20, up at x=200 with dy=50 gives 180 ≥ 144 px and 180 >
                // 75, so it is a swipe; with dy=130, 180 ≤ 195 fails the 1.5 ratio.
                if (horizontalDistance < swipeThreshold || abs(dx) <= abs(dy) * 1.5f) {
                    dispatch(ev)
                } else {
                    // Views below receive a cancelled copy instead of the release; the copy is
                    // recycled even if dispatch throws.
                    MotionEvent.obtain(ev).apply { action = MotionEvent.ACTION_CANCEL }
                        .also { try { dispatch(it) } finally { it.recycle() } }
                    onSwipeComplete()
                    true
                }
            }
        }
        MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> {
            tracking = false
            dispatch(ev)
        }
        else -> dispatch(ev)
    }
}
