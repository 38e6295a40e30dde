/*
 * A dialog that notifies the hosting Activity of every key and touch, turns swipe gestures and
 * some taps into a synthesized Back press on non-TV devices, and keeps its window in immersive
 * fullscreen. Touches flow from dispatchTouchEvent into the swipe detector, then to the tap guard,
 * and only the tap guard can hand them back to the default Dialog dispatch. While the dialog is
 * started, it sits in the shared DialogTracker.activeDialogs collection. While
 * DialogTracker.enabled is set, show() does nothing.
 */
package app.ui.misc

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import app.common.AppUtils
import app.platform.DisplayApiHelper
import com.sydavex.launcher.core.log.Logger
import com.sydavex.launcher.ui.focus.FocusOutlineFrame

/**
 * [Dialog] that reports user interaction to the hosting [Activity], routes touches on
 * non-TV devices through a [SwipeGestureDetector] and a [TapGuard], registers itself in
 * [DialogTracker] while started and keeps its window in immersive mode.
 *
 * Touch routing:
 * 1.  [dispatchKeyEvent]      - hardware input → notify Activity
 * 2.  [dispatchTouchEvent]    - [SwipeGestureDetector] handles the gesture and hands events
 *     to [TapGuard], which may pass them on to the default [Dialog] dispatch.
 */
open class ScreensaverDialog : Dialog {
    constructor(context: Context) : super(context)

    constructor(context: Context, theme: Int) : super(context, theme)

    // Swipe detector; its callback synthesizes a Back key press.
    private val swipeDetector: SwipeGestureDetector by lazy {
        // Created on the first non-TV touch. Both synthesized events share one timestamp and go
        // through this class's dispatchKeyEvent, so the Activity is notified for each, and the
        // default Dialog Back handling then runs.
        SwipeGestureDetector(context) {
            val downTime = SystemClock.uptimeMillis()
            dispatchKeyEvent(KeyEvent(downTime, downTime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0))
            dispatchKeyEvent(KeyEvent(downTime, downTime, KeyEvent.ACTION_UP,   KeyEvent.KEYCODE_BACK, 0))
        }
    }

    // Tap guard; its callback synthesizes a Back key press.
    private val tapGuard: TapGuard by lazy {
        // Uses the same Back synthesis as swipeDetector, so a guarded tap and a swipe have the
        // same effect.
        TapGuard(context) {
            val downTime = SystemClock.uptimeMillis()
            dispatchKeyEvent(KeyEvent(downTime, downTime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0))
            dispatchKeyEvent(KeyEvent(downTime, downTime, KeyEvent.ACTION_UP,   KeyEvent.KEYCODE_BACK, 0))
        }
    }

    // ── Tier 1: Hardware input ──────────────────────────────────────────────

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        ((context as? ContextWrapper)?.baseContext as? Activity)?.onUserInteraction()
        // The Activity is notified before default handling, even for events that are later
        // unhandled or synthesized.
        return super.dispatchKeyEvent(event)
    }

    // ── Tier 2: Touch interception root ────────────────────────────────────

    // On non-TV devices every touch goes through the swipe detector; the tap guard receives
    // the events it passes on and may forward them to the default dialog dispatch.
    final override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        ((context as? ContextWrapper)?.baseContext as? Activity)?.onUserInteraction()
        // TV devices use the default touch dispatch.
        if (AppUtils.isTvDevice(context)) return super.dispatchTouchEvent(ev)

        // Clear stale focus at the start of a gesture. EditText and FocusOutlineFrame are
        // exempt: clearing them would dismiss the keyboard or suppress the D-pad highlight.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            // Runs only on ACTION_DOWN, so focus is reset once per gesture and not on every move
            // event.
            AppUtils.clearClickableFocus(window?.decorView)
            val focused = window?.decorView?.findFocus()
            if (focused != null && focused !is EditText && focused !is FocusOutlineFrame) {
                focused.clearFocus()
            }
        }
        // When there is no window or decor view, the detector gets a width of 0. The returned
        // value is the detector's, and the lambda is the only path by which an event reaches the
        // default Dialog dispatch, through the tap guard.
        return swipeDetector.onTouchEvent(ev, window?.decorView?.width ?: 0) { upEvent ->
            tapGuard.handleTouch(upEvent, window?.decorView) { e -> super.dispatchTouchEvent(e) }
        }
    }

    // ── Dialog lifecycle ────────────────────────────────────────────────────

    override fun onStart() {
        super.onStart()
        // Access is synchronized on the collection itself, so any other code reading activeDialogs
        // must lock the same object.
        synchronized(DialogTracker.activeDialogs) { DialogTracker.activeDialogs.add(this) }
    }

    override fun onStop() {
        // Removal happens before super.onStop(), so the tracker never lists a dialog that is
        // partly stopped.
        synchronized(DialogTracker.activeDialogs) { DialogTracker.activeDialogs.remove(this) }
        super.onStop()
    }

    // ── Fullscreen / immersive mode ─────────────────────────────────────────

    /**
     * Re-hide the system bars when the window regains focus.
     */
    final override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Losing focus changes nothing. The flags are reapplied only on regaining focus, because
        // the bars may have been revealed meanwhile.
        if (!hasFocus) return
        if (AppUtils.isTvDevice(context)) return
        @Suppress("DEPRECATION")
        window?.decorView?.systemUiVisibility = if (Build.VERSION.SDK_INT >= 21)
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        else
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN
    }

    override fun show() {
        // While enabled, the dialog is never shown and the window flags are left untouched.
        if (DialogTracker.enabled) {
            // The message is only built when debug logging is on; nothing is emitted here.
            if (Logger.isLoggable(3)) {
                // The string is built and then discarded, and any failure while building it is
                // swallowed.
                runCatching { "Dialog.show() blocked by active screensaver: ${javaClass.simpleName}" }
                    .getOrElse { "<log message evaluation failed: $it>" }
            }
            return
        }
        val isTV = AppUtils.isTvDevice(context)
        val dialogWindow = window
        // Fullscreen setup applies only on non-TV devices that have a window. The same flag is
        // checked again after super.show() to undo FLAG_NOT_FOCUSABLE.
        val shouldGoFullscreen = !isTV && dialogWindow != null
        if (shouldGoFullscreen) {
            // Keep the window non-focusable while it is shown so the system bars stay hidden.
            dialogWindow!!.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            )
            if (Build.VERSION.SDK_INT >= 28) {
                // The attributes are read, changed and assigned back, because the window applies
                // layout changes only on assignment.
                val lp = dialogWindow.attributes
                DisplayApiHelper.setShortEdgesCutoutMode(lp)
                dialogWindow.attributes = lp
            }
        }
        // The decor view exists only after this call, which is why the visibility flags are set
        // afterwards.
        super.show()
        // Set systemUiVisibility after the decor view is attached, then make the
        // window focusable again.
        if (shouldGoFullscreen) {
            @Suppress("DEPRECATION")
            window?.decorView?.systemUiVisibility = if (Build.VERSION.SDK_INT >= 21)
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            else
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN
            // Focusability is restored last, so keys and the focus checks in dispatchTouchEvent
            // work once the bars are already hidden.
            dialogWindow!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        }
    }
}
