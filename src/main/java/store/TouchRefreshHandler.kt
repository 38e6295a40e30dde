/*
 * Pull-down refresh for touch screens: a single finger that starts in the top tenth of the window
 * and travels down at least a quarter of its height triggers onRefresh once for that gesture.
 */
package store

import android.app.Activity
import android.view.MotionEvent

class TouchRefreshHandler(
    private val activity: Activity,
    private val onRefresh: () -> Unit
) {
    private var startY = -1f
    private var fired = false

    /** Watches the events the activity dispatches; it never consumes one. */
    fun handleTouchEvent(event: MotionEvent): Boolean {
        val height = activity.window.decorView.height
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startY = if (height > 0 && event.y < height * 0.1f) event.y else -1f
                fired = false
            }
            MotionEvent.ACTION_POINTER_DOWN -> startY = -1f
            MotionEvent.ACTION_MOVE -> if (startY >= 0f && !fired && event.y - startY >= height * 0.25f) {
                fired = true
                onRefresh()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> startY = -1f
        }
        return false
    }
}
