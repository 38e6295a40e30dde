/*
 * Decides, for each touch stream, whether a quick single-finger tap should be taken away from the
 * view hierarchy. On down it records position and time and asks CoverageChecker whether the point,
 * shifted into window coordinates, lies where no visible view has click listeners or is too small,
 * keeping the answer in tapPending. A second pointer or a cancel clears it. On up, a still-pending
 * tap within slop and 400 ms is sent to dispatch as a cancel, and then onTapAction runs. All other
 * events pass to dispatch unchanged, so handleTouch must see the whole stream from the down
 * onward.
 */
package app.ui.misc

import android.content.Context
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import kotlin.math.abs

/**
 * Detects a quick tap that lands where no visible view of the target handles clicks.
 * Such a tap is handed to the dispatcher as a cancel and then runs [onTapAction].
 */
class TapGuard(
    context: Context,
    private val onTapAction: () -> Unit
) {
    /**
     * Maximum drift in pixels between down and up, checked separately on each axis rather than as
     * a diagonal distance.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var downTime = 0L
    /**
     * True only from a down on a clear area until the next up, pointer-down or cancel.
     */
    private var tapPending = false

    /**
     * Returns dispatch's result for events passed on, or true when the tap is consumed. Moves are
     * not handled here and leave tapPending unchanged, so only the up position is compared against
     * the slop.
     */
    fun handleTouch(event: MotionEvent, targetView: View?, dispatch: (MotionEvent) -> Boolean): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.rawX
                downY = event.rawY
                downTime = event.eventTime
                var clear = false
                if (targetView != null) {
                    val x = event.rawX.toInt()
                    val y = event.rawY.toInt()
                    val rect = Rect()
                    if (targetView.getGlobalVisibleRect(rect) && !rect.isEmpty) {
                        // Shift the raw coordinates by the window's offset on screen
                        val onScreen = IntArray(2)
                        targetView.getLocationOnScreen(onScreen)
                        val inWindow = IntArray(2)
                        targetView.getLocationInWindow(inWindow)
                        // The size passed is the target's own visible size, so the target itself
                        // always passes the 85% test and only smaller descendants can fail it.
                        clear = CoverageChecker.isTapTargetClear(
                            targetView,
                            x - (onScreen[0] - inWindow[0]),
                            y - (onScreen[1] - inWindow[1]),
                            rect.width(),
                            rect.height()
                        )
                    }
                }
                // Stays false when there is no target or it has no visible area, so no tap is
                // intercepted.
                tapPending = clear
            }
            MotionEvent.ACTION_POINTER_DOWN,
            MotionEvent.ACTION_CANCEL -> {
                tapPending = false
            }
            MotionEvent.ACTION_UP -> {
                // Only a tap that started on a clear area, with no cancel or second pointer since
                if (tapPending
                    && abs(event.rawX - downX) <= touchSlop
                    && abs(event.rawY - downY) <= touchSlop
                    && event.eventTime - downTime <= 400L
                ) {
                    // Deliver a cancel instead of the up so the gesture is not handled as a click
                    val cancelEvent = MotionEvent.obtain(event)
                    cancelEvent.action = MotionEvent.ACTION_CANCEL
                    try {
                        dispatch(cancelEvent)
                    } finally {
                        cancelEvent.recycle()
                    }
                    // Cleared before onTapAction runs, so the action starts with no pending tap.
                    tapPending = false
                    onTapAction()
                    return true
                }
                tapPending = false
            }
        }
        // Downs are always dispatched too, so child views still receive the start of every
        // gesture.
        return dispatch(event)
    }

    /**
     * Returns false when a visible view under the point has click listeners, or when a view
     * under the point covers less than 85% of the given size; otherwise true.
     */
    object CoverageChecker {
        fun isTapTargetClear(
            view: View,
            rawX: Int,
            rawY: Int,
            minWidth: Int,
            minHeight: Int
        ): Boolean {
            // Views that are hidden or nearly transparent, along with their whole subtree, never
            // block a tap.
            if (view.visibility != View.VISIBLE || view.alpha <= 0.01f) return true

            val rect = Rect()
            if (!view.getGlobalVisibleRect(rect) || !rect.contains(rawX, rawY)) return true

            // A clickable view or one smaller than the target area makes the tap not clear
            if (view.hasOnClickListeners()) return false
            // Example: for a 1000x800 target the limits are 850 and 680, so a 900x600 child under
            // the point fails on height.
            if (rect.width() < minWidth * 0.85f || rect.height() < minHeight * 0.85f) return false

            // Children are checked depth-first, and the first one that fails ends the search.
            if (view is ViewGroup) {
                val children = view.childCount
                for (i in 0 until children) {
                    if (!isTapTargetClear(view.getChildAt(i), rawX, rawY, minWidth, minHeight)) {
                        return false
                    }
                }
            }
            return true
        }
    }
}
