/*
 * Detects vertical swipes on the launcher's screens and runs an action in place of the normal
 * touch handling. Every event goes through handleTouchEvent. A down event records the screen, the
 * start point and a new VelocityTracker. Move events keep the start point in step with
 * canStartSupplier. On release, Fling.isFling decides whether flingAction runs (upward on HOME) or
 * swipeAction runs (downward on ALL_APPS or APP_PICKER). The fields carry gesture state between
 * calls, so events must arrive in stream order.
 */
package app.launcher.callbacks

import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.domain.LauncherScreen
import kotlin.math.abs
import kotlin.math.max

class SwipeGestureHandler(
    activity: LauncherActivity,
    private val heightSupplier: () -> Int,
    private val screenSupplier: () -> LauncherScreen,
    private val canStartSupplier: () -> Boolean,
    private val flingAction: () -> Unit,
    private val swipeAction: () -> Unit
) {
    /**
     * Platform touch thresholds, scaled to the device density and read once at construction.
     */
    private val touchSlop = ViewConfiguration.get(activity).scaledTouchSlop
    private val minFlingVelocity = ViewConfiguration.get(activity).scaledMinimumFlingVelocity.toFloat()
    private val maxFlingVelocity = ViewConfiguration.get(activity).scaledMaximumFlingVelocity.toFloat()
    private var velocityTracker: VelocityTracker? = null
    private var downX = 0f
    private var downY = 0f
    /**
     * The screen is captured at ACTION_DOWN, so the whole gesture is judged against one screen
     * even if screenSupplier changes mid-gesture.
     */
    private var screen: LauncherScreen? = null
    private var tracking = false
    private var inTopArea = false
    /**
     * The downward swipe on the list screens is measured from this point; null means no swipe can
     * fire on release.
     */
    private var startX: Float? = null
    private var startY: Float? = null

    fun handleTouchEvent(event: MotionEvent, onTouch: (MotionEvent) -> Boolean): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                velocityTracker?.recycle()
                velocityTracker = VelocityTracker.obtain().also { tracker -> tracker.addMovement(event) }
                downX = event.x
                downY = event.y
                screen = screenSupplier()
                val height = heightSupplier()
                // Touches in the top 12% of the list screens may always start a swipe
                inTopArea = (screen == LauncherScreen.ALL_APPS ||
                    screen == LauncherScreen.APP_PICKER) &&
                    height > 0 && event.y <= height * 0.12f
                // The start point is set at the down position only when a swipe may begin at once;
                // otherwise ACTION_MOVE may set it later.
                if ((screen == LauncherScreen.ALL_APPS ||
                        screen == LauncherScreen.APP_PICKER) &&
                    (inTopArea || canStartSupplier())
                ) {
                    startX = event.x
                    startY = event.y
                } else {
                    startX = null
                    startY = null
                }
                tracking = true
            }
            MotionEvent.ACTION_MOVE -> {
                velocityTracker?.addMovement(event)
                if (tracking && (
                        screen == LauncherScreen.ALL_APPS ||
                            screen == LauncherScreen.APP_PICKER
                        ) && !inTopArea
                ) {
                    // Outside the top area, the start point is anchored at the first move where
                    // starting is allowed and cleared whenever it is not, so only travel made
                    // while starting was allowed counts.
                    if (canStartSupplier()) {
                        if (startY == null) {
                            startX = event.x
                            startY = event.y
                        }
                    } else {
                        startX = null
                        startY = null
                    }
                }
            }
            // A second finger or a cancel ends tracking, so the next up event skips detection and
            // goes straight to onTouch.
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> {
                tracking = false
                inTopArea = false
                startX = null
                startY = null
                velocityTracker?.recycle()
                velocityTracker = null
            }
        }
        if (event.actionMasked == MotionEvent.ACTION_UP && tracking) {
            tracking = false
            inTopArea = false
            velocityTracker?.apply {
                addMovement(event)
                // A unit of 1000 gives velocity in pixels per second, capped at the maximum fling
                // speed.
                computeCurrentVelocity(1000, maxFlingVelocity)
            }
            val velocityX = velocityTracker?.xVelocity ?: 0f
            val velocityY = velocityTracker?.yVelocity ?: 0f
            velocityTracker?.recycle()
            velocityTracker = null

            val target = event
            val upX = target.x
            val upY = target.y
            val dy = upY - downY
            val height = heightSupplier()
            val action = when (screen) {
                LauncherScreen.HOME -> {
                    val dx = upX - downX
                    // Negative dy means the finger moved up, because y grows downward.
                    if (dy < 0 && Fling.isFling(dx, dy, velocityX, velocityY, height, touchSlop, minFlingVelocity)) {
                        flingAction
                    } else {
                        null
                    }
                }
                LauncherScreen.ALL_APPS, LauncherScreen.APP_PICKER -> {
                    if (startX != null && startY != null) {
                        val sx = startX!!
                        val sy = startY!!
                        val ddx = upX - sx
                        val ddy = upY - sy
                        if (ddy > 0 && Fling.isFling(ddx, ddy, velocityX, velocityY, height, touchSlop, minFlingVelocity)) {
                            swipeAction
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                }
                else -> null
            }
            startX = null
            startY = null
            if (action != null) {
                // The wrapped view gets a cancel copy instead of the up event, so it drops its own
                // gesture before the action runs; the copy is recycled even if onTouch throws.
                val cancel = MotionEvent.obtain(target).apply { this.action = MotionEvent.ACTION_CANCEL }
                try {
                    onTouch(cancel)
                } finally {
                    cancel.recycle()
                }
                action()
                return true
            }
        }
        return onTouch(event)
    }

    private object Fling {
        fun isFling(
            dx: Float,
            dy: Float,
            velocityX: Float,
            velocityY: Float,
            height: Int,
            touchSlop: Int,
            minFlingVelocity: Float
        ): Boolean {
            // Example: height 2000 and touchSlop 8 give max(max(90, 32), 56) = 90 pixels, and the
            // move must also be mostly vertical, with |dy| above 1.2 times |dx|.
            val requiredDistance = max(
                (height * 0.045f).coerceAtLeast(touchSlop * 4f),
                56f
            )
            if (abs(dy) >= requiredDistance && abs(dy) > abs(dx) * 1.2f) {
                return true
            }
            // A shorter move still counts if it is fast and vertical and its velocity points the
            // same way as dy; with touchSlop 8 the floor is max(16, 36) = 36 pixels.
            val fallbackDistance = max(touchSlop * 2f, 36f)
            return abs(dy) >= fallbackDistance &&
                abs(velocityY) >= minFlingVelocity &&
                abs(velocityY) > abs(velocityX) * 1.2f &&
                dy * velocityY > 0f
        }
    }
}
