/*
 * Builds a full-screen lock overlay for the launcher and turns key input into a six-digit PIN
 * check. The constructor stacks its layers in the order they are added, so later layers draw above
 * earlier ones: a background image, a dark gradient scrim, a top-right clock and date, an empty
 * content frame for the lock template, a hint line, and a hidden PIN panel with a 3×4 keypad.
 * While the panel shows, remote digits, Delete and Back reach handleKey as the keypad does. Digits
 * go into a shared buffer, and once it holds six the PIN goes to onVerify together with a callback
 * object. clearInput hides the panel and clears that buffer and the key sequence. Attaching to a
 * window starts the clock tick on the main thread, and detaching stops it.
 */
package com.sydavex.launcher.ui.lock

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.dialog.FocusStyleListener
import app.home.recommend.ClickDispatcher
import app.home.recommend.MultiActionLambda
import app.io.moveCursor
import app.lockscreen.DeviceLockDisplayInfo
import app.lockscreen.RateLimit
import app.memory.PeriodicTask
import app.platform.MediaCodecFilter
import com.sydavex.launcher.app.LauncherActivity

/**
 * activity is the context for every child view. lockCallback gives the clock's current time in
 * milliseconds; onVerify receives each completed PIN from handleKey.
 */
class DeviceLockOverlay(
    activity: LauncherActivity,
    val lockCallback: () -> Any?,
    val onVerify: (String, (Any?) -> Any?) -> Any,
) : FrameLayout(activity) {

    var active = true
    var contentView: View? = null
    val backgroundImageView: ImageView
    val timeView: TextView
    val dateView: TextView
    val hintView: TextView
    val pinPanel: LinearLayout
    val pinView: TextView
    val messageView: TextView
    val keyButtons = ArrayList<View>(12)
    val defaultFocus: View
    /**
     * The key sequence toward the PIN panel: timestamps holds the key codes, windowStart the time
     * of the last one. clearInput empties both.
     */
    val keyBuffer = RateLimit()
    /**
     * The PIN the server configured for this lock; the check itself is done by onVerify.
     */
    var pinCode = ""
    /**
     * Holds only the digit characters appended by handleKey, and never more than PIN_LENGTH of
     * them.
     */
    val enteredDigits = StringBuilder()
    /**
     * Bound to the main looper, so tickRunnable always runs on the UI thread that owns these views.
     */
    val clockHandler = Handler(Looper.getMainLooper())
    val clockContainer: LinearLayout
    val contentFrame: FrameLayout
    val tickRunnable: Runnable = PeriodicTask(2, this)
    val timeFormat = java.text.SimpleDateFormat("HH:mm", java.util.Locale.CHINA).apply {
        timeZone = java.util.TimeZone.getTimeZone("Asia/Shanghai")
    }
    val dateFormat =
        java.text.SimpleDateFormat("M\u6708d\u65e5", java.util.Locale.CHINA).apply {
            timeZone = java.util.TimeZone.getTimeZone("Asia/Shanghai")
        }
    val weekdayFormat =
        java.text.SimpleDateFormat("EEEE", java.util.Locale.CHINA).apply {
            timeZone = java.util.TimeZone.getTimeZone("Asia/Shanghai")
        }
    var displayInfo: DeviceLockDisplayInfo? = null

    init {
        // With focus-after-descendants, the overlay takes focus itself only when no visible child,
        // such as a keypad key, accepts it. This is what lets it catch keys while the PIN panel is
        // hidden.
        isFocusable = true
        isFocusableInTouchMode = true
        // Clickable, so touches are consumed here instead of reaching whatever lies beneath the
        // overlay.
        isClickable = true
        keepScreenOn = true
        descendantFocusability = FOCUS_AFTER_DESCENDANTS
        setBackgroundColor(Color.rgb(17, 24, 39))

        backgroundImageView = ImageView(activity).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            visibility = GONE
        }
        // Starts GONE, so until something makes it visible only the solid background colour shows
        // through the scrim.
        addView(backgroundImageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(
            View(activity).apply {
                // Darkens the top lightly (alpha 90) and the bottom more strongly (alpha 160) and
                // leaves the middle clear, which keeps white text readable over a bright image.
                background = GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(
                        Color.argb(90, 0, 0, 0),
                        Color.TRANSPARENT,
                        Color.argb(160, 0, 0, 0),
                    ),
                )
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
        )

        // Clock: time above date.
        clockContainer = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            clipChildren = false
            clipToPadding = false
        }
        timeView = TextView(activity).apply {
            setTextColor(Color.argb(245, 255, 255, 255))
            // Text sizes and margins in this class are raw pixels, not dp, so they do not scale
            // with screen density.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 60f)
            typeface = android.graphics.Typeface.MONOSPACE
            includeFontPadding = false
            gravity = Gravity.CENTER
            setShadowLayer(10f, 0f, 3f, Color.argb(160, 0, 0, 0))
        }
        dateView = TextView(activity).apply {
            setTextColor(Color.argb(230, 255, 255, 255))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 24f)
            typeface = android.graphics.Typeface.DEFAULT_BOLD
            includeFontPadding = false
            gravity = Gravity.CENTER
            // Keep the date on a single line.
            setSingleLine(true)
            maxLines = 1
            setShadowLayer(8f, 0f, 2f, Color.argb(160, 0, 0, 0))
        }
        clockContainer.addView(
            timeView,
            LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
            ).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            },
        )
        clockContainer.addView(
            dateView,
            LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
            ).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = 8
            },
        )
        // The clock sits in the top-right corner with fixed margins.
        addView(
            clockContainer,
            LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
            ).apply {
                gravity = Gravity.TOP or Gravity.END
                topMargin = 48
                rightMargin = 86
            },
        )

        // An empty full-screen layer added after the clock, so anything placed in it draws over
        // the clock but under the PIN panel.
        contentFrame = FrameLayout(activity)
        addView(contentFrame, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // Hint line at the bottom centre; applyLockState shows it when the lock config asks for it.
        hintView = TextView(activity).apply {
            setTextColor(Color.argb(200, 255, 255, 255))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 22f)
            gravity = Gravity.CENTER
            visibility = GONE
        }
        addView(hintView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
            bottomMargin = 40
        })

        // PIN entry panel with a 6-digit keypad; hidden until needed.
        pinPanel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            background = GradientDrawable().apply {
                setColor(Color.rgb(15, 23, 42))
                cornerRadius = 24f
            }
            setPadding(36, 28, 36, 28)
            isFocusable = false
            descendantFocusability = FOCUS_AFTER_DESCENDANTS
        }
        pinPanel.addView(TextView(pinPanel.context).apply {
            MediaCodecFilter.styleText(this, "\u5e94\u6025\u89e3\u9501", Color.WHITE, 0, 32f)
            typeface = android.graphics.Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
        })
        pinPanel.addView(TextView(pinPanel.context).apply {
            // The constructor later finds this view by its tag to fill pinView. The tag must
            // stay unique within pinPanel, because findViewWithTag returns the first match.
            tag = "pinValue"
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 40f)
            typeface = android.graphics.Typeface.MONOSPACE
        }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 64).apply {
            topMargin = 16
        })
        pinPanel.addView(TextView(pinPanel.context).apply {
            tag = "pinError"
            gravity = Gravity.CENTER
            setTextColor(Color.rgb(248, 113, 113))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 20f)
        }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = 8
        })

        // Keypad. Buttons carry explicit D-pad neighbours so focus moves predictably
        // inside the grid.
        val keypad = GridLayout(pinPanel.context).apply {
            columnCount = 3
        }
        keyButtons.clear()
        // Twelve labels in three columns give four rows. Indices 9 and 11 are the two action
        // labels and index 10 is the 0 key, so list order is also the on-screen order.
        listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "删除", "0", "确认").forEach { label ->
            keyButtons += TextView(pinPanel.context).apply {
                id = View.generateViewId()
                text = label
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 26f)
                isFocusable = true
                isFocusableInTouchMode = true
                background = GradientDrawable().apply {
                    setColor(Color.rgb(30, 41, 59))
                    cornerRadius = 12f
                }
                // Each key gets its own dispatcher, built from its label and this overlay.
                setOnClickListener(ClickDispatcher(label, 12, this@DeviceLockOverlay))
                onFocusChangeListener = FocusStyleListener(this, 1)
            }
        }
        keyButtons.forEach { key ->
            keypad.addView(key, GridLayout.LayoutParams().apply {
                width = 200
                height = 72
                setMargins(8, 8, 8, 8)
            })
        }
        keyButtons.forEachIndexed { index, key ->
            key.nextFocusUpId = keyButtons[moveCursor(index, KeyEvent.KEYCODE_DPAD_UP)].id
            key.nextFocusDownId = keyButtons[moveCursor(index, KeyEvent.KEYCODE_DPAD_DOWN)].id
            key.nextFocusLeftId = keyButtons[moveCursor(index, KeyEvent.KEYCODE_DPAD_LEFT)].id
            key.nextFocusRightId = keyButtons[moveCursor(index, KeyEvent.KEYCODE_DPAD_RIGHT)].id
        }
        pinPanel.addView(keypad, LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        ).apply { topMargin = 12 })
        pinPanel.visibility = GONE
        // Added last, so it draws above every other layer. It is 720 px wide and centred.
        addView(pinPanel, LayoutParams(720, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // Generic inference types both lookups as TextView, and the tags set above guarantee a
        // match within pinPanel.
        pinView = pinPanel.findViewWithTag("pinValue")
        messageView = pinPanel.findViewWithTag("pinError")
        // This is the 1 key, the first in the list.
        defaultFocus = keyButtons.first()
    }

    /** Digits fill the PIN (a full PIN is sent for verification); Delete and Back erase. */
    fun handleKey(keyCode: Int) {
        // The top-row code and the numpad code for each digit map to the same character. Any other
        // key gives null and falls through to the Delete/Back check.
        val digit = when (keyCode) {
            KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_NUMPAD_0 -> "0"
            KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_NUMPAD_1 -> "1"
            KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_NUMPAD_2 -> "2"
            KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_NUMPAD_3 -> "3"
            KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_NUMPAD_4 -> "4"
            KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_NUMPAD_5 -> "5"
            KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_NUMPAD_6 -> "6"
            KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_NUMPAD_7 -> "7"
            KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_NUMPAD_8 -> "8"
            KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_NUMPAD_9 -> "9"
            else -> null
        }
        when {
            // A digit is accepted only while the buffer is short. For example, with 12345
            // buffered, pressing 6 appends it, the length reaches 6, and the whole PIN goes to
            // onVerify. With six digits already buffered, a digit matches neither branch and is
            // ignored.
            digit != null && enteredDigits.length < PIN_LENGTH -> {
                enteredDigits.append(digit)
                // One dot per digit; the digits themselves are never shown.
                pinView.text = "●".repeat(enteredDigits.length)
                // Clears any earlier error as soon as a new digit arrives.
                messageView.text = ""
                if (enteredDigits.length == PIN_LENGTH) {
                    val pin = enteredDigits.toString()
                    messageView.text = "验证中…"
                    // The callback object is created with this overlay, so the result path can
                    // reach back into it.
                    onVerify.invoke(pin, MultiActionLambda(6, this))
                }
            }
            keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_BACK -> {
                // Both keys erase one digit. On an empty buffer, Delete does nothing and only Back
                // goes on to close the panel.
                if (enteredDigits.length > 0) {
                    enteredDigits.deleteCharAt(enteredDigits.length - 1)
                    pinView.text = "●".repeat(enteredDigits.length)
                } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Back on an empty PIN hides the panel.
                    pinPanel.visibility = GONE
                    enteredDigits.setLength(0)
                    // With the panel gone, its keys can no longer hold focus, so the overlay
                    // reclaims focus to keep receiving key events.
                    isFocusable = true
                    requestFocus()
                }
            }
        }
    }

    /** Hide the PIN panel and clear transient input. */
    fun clearInput() {
        // Unlike Back on an empty PIN, clearInput also wipes the OK-key sequence in keyBuffer. It
        // does not request focus or clear the text in pinView and messageView.
        pinPanel.visibility = GONE
        enteredDigits.setLength(0)
        keyBuffer.timestamps.clear()
        keyBuffer.windowStart = 0L
        isFocusable = true
    }

    /** The PIN was accepted: the input is cleared and the panel hidden. */
    fun onUnlocked() {
        pinView.text = ""
        messageView.text = ""
        clearInput()
    }

    /** While the PIN panel shows, digits, Delete and Back go to handleKey. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val code = event.keyCode
        if (pinPanel.visibility == VISIBLE) {
            val isPinKey = code in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 ||
                code in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 ||
                code == KeyEvent.KEYCODE_DEL || code == KeyEvent.KEYCODE_BACK
            if (!isPinKey) return super.dispatchKeyEvent(event)
            if (event.action == KeyEvent.ACTION_DOWN) handleKey(code)
            return true
        }
        // OK pressed maxCount times, each within windowMillis of the one before, opens the PIN panel.
        if (event.action == KeyEvent.ACTION_DOWN && (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER)) {
            val now = keyBuffer.now()
            if (now - keyBuffer.windowStart > keyBuffer.windowMillis) keyBuffer.timestamps.clear()
            keyBuffer.windowStart = now
            keyBuffer.timestamps.add(code)
            if (keyBuffer.timestamps.size >= keyBuffer.maxCount) {
                keyBuffer.timestamps.clear()
                pinPanel.visibility = VISIBLE
                defaultFocus.requestFocus()
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Removing before posting keeps at most one pending run of tickRunnable if the view is
        // attached again without a detach in between.
        clockHandler.removeCallbacks(tickRunnable)
        clockHandler.post(tickRunnable)
    }

    override fun onDetachedFromWindow() {
        // Removed before super so that no pending run stays queued once the view leaves its
        // window.
        clockHandler.removeCallbacks(tickRunnable)
        super.onDetachedFromWindow()
    }

    companion object {
        const val INITIAL_STATE = 0
        private const val PIN_LENGTH = 6

        /** Recursively collects the text views tagged "lockIpValue" under [group]. */
        @JvmStatic
        fun collectTextViews(group: ViewGroup): ArrayList<TextView> {
            val list = ArrayList<TextView>()
            val childCount = group.childCount
            for (i in 0 until childCount) {
                val child = group.getChildAt(i)
                if (child.tag == "lockIpValue" && child is TextView) {
                    list.add(child)
                }
                if (child is ViewGroup) {
                    list.addAll(collectTextViews(child))
                }
            }
            return list
        }
    }
}
