/*
 * A single-line, centered TextView that scrolls its text horizontally when it is enabled and the
 * text is wider than the space inside the padding. startMarquee and focus changes read from
 * focusOutline turn scrolling on or off, and lifecycle, size, text, visibility and window-focus
 * callbacks all funnel into scheduleMarquee. scheduleMarquee stops any running scroll, decides
 * whether the text overflows and posts prepareMarquee after a delay. prepareMarquee snapshots the
 * text, builds a paint copy and a baseline, and then starts Choreographer frame callbacks. doFrame
 * advances scrollOffset and onDraw paints two clipped copies of the text, while the flags
 * marqueeEnabled and running decide which of these steps may act.
 */
package com.sydavex.launcher.ui.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Choreographer
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import kotlin.LazyThreadSafetyMode
import kotlin.lazy
import kotlin.math.max
import kotlin.math.min
import app.ui.misc.MarqueeFocusListener

open class MarqueeTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextView(context, attrs, defStyleAttr), Choreographer.FrameCallback {
    /**
     * The Choreographer is resolved on first use with no synchronization;
     * Choreographer.getInstance belongs to the calling thread's Looper, so the first access has to
     * happen on the UI thread.
     */
    private val choreographerLazy = lazy(LazyThreadSafetyMode.NONE, ChoreographerProvider.INSTANCE)
    private val choreographer: Choreographer
        get() = choreographerLazy.value
    /**
     * scheduleMarquee posts this runnable, and every reschedule or stop removes it, so only the
     * most recent pending start can run.
     */
    private val delayedStartRunnable = Runnable { prepareMarquee() }
    private val focusChangeListener = MarqueeFocusListener(this)

    /**
     * Created on the first prepareMarquee and reused after that; while it is null, onDraw falls
     * back to normal TextView drawing.
     */
    private var marqueePaint: TextPaint? = null
    /**
     * Snapshot taken when scrolling starts; onDraw draws this string, not the live text.
     */
    private var marqueeText: String = ""
    /**
     * Set by startMarquee and cleared by showStaticText and detach; every callback checks it
     * before rescheduling.
     */
    private var marqueeEnabled = false
    var attachedToWindow = false
    /**
     * Last focus state read from focusOutline, so updateFocusState can ignore repeated values.
     */
    var hasFocus = false
    /**
     * True from prepareMarquee until stopMarquee; doFrame and onDraw only scroll while it is set.
     */
    private var running = false
    /**
     * Pixels scrolled so far, kept in the range [0, loopLength).
     */
    private var scrollOffset = 0f
    /**
     * Zero means no frame has arrived yet, so the next doFrame only records the time.
     */
    private var lastFrameTime = 0L
    private var textWidth = 0f
    private var loopLength = 0f
    private var baseline = 0f
    /**
     * These mirror the shadow layer so prepareMarquee can put it back on marqueePaint after
     * set(paint), and so onDraw can widen its visibility tests.
     */
    private var shadowRadius = 0f
    private var shadowDx = 0f
    private var shadowDy = 0f
    private var shadowColor = 0

    /**
     * A startMarquee call with the same surface, the same text and the marquee already enabled
     * returns without doing anything.
     */
    var surface = FocusMarqueePolicy.Surface.GRID
    var focusOutline: FocusOutlineFrame? = null
    private var focusObserver: ViewTreeObserver? = null

    /**
     * The view never takes focus itself; focus comes from focusOutline. While nothing scrolls,
     * static text is centered and ellipsized at the end.
     */
    init {
        isFocusable = false
        isFocusableInTouchMode = false
        setSingleLine(true)
        includeFontPadding = false
        gravity = Gravity.CENTER
        ellipsize = TextUtils.TruncateAt.END
        setHorizontallyScrolling(false)
    }

    /**
     * Registers at most once, and only when focusOutline is set. The observer is kept so that
     * unregister removes the listener from the same instance.
     */
    fun registerFocusListener() {
        focusOutline ?: return
        if (focusObserver != null) return
        val observer = viewTreeObserver
        observer.addOnGlobalFocusChangeListener(focusChangeListener)
        focusObserver = observer
    }

    fun unregisterFocusListener() {
        // The field is cleared first. ViewTreeObserver throws when it is no longer alive, so
        // removal only happens on a live observer.
        val observer = focusObserver ?: return
        focusObserver = null
        if (observer.isAlive) {
            observer.removeOnGlobalFocusChangeListener(focusChangeListener)
        }
    }

    /**
     * Scrolling needs the marquee enabled, the view attached, more than 1 px of content width, a
     * visible window, the view shown and window focus. For example, width 100 with padding 50 and
     * 49 gives 100 > 100, which is false.
     */
    fun canScroll(): Boolean {
        if (!marqueeEnabled || !attachedToWindow) {
            return false
        }
        return width > paddingLeft + paddingRight + 1 &&
            windowVisibility == View.VISIBLE &&
            isShown &&
            hasWindowFocus()
    }

    /**
     * A null sequence keeps the current text. marqueeEnabled is false while the text is set, so
     * onTextChanged does not schedule; one scheduleMarquee call then follows.
     */
    fun startMarquee(sequence: CharSequence?, nextSurface: FocusMarqueePolicy.Surface) {
        val sameSurface = surface == nextSurface
        surface = nextSurface
        val value = sequence ?: text ?: ""
        if (marqueeEnabled && sameSurface && TextUtils.equals(text, value)) {
            return
        }
        marqueeEnabled = false
        if (!TextUtils.equals(text, value)) {
            text = value
        }
        marqueeEnabled = true
        scheduleMarquee()
    }

    /**
     * Disabling comes first, so setting the text below cannot reschedule through onTextChanged.
     * The pending start and the running scroll are both cancelled, and the text is centered again.
     */
    fun showStaticText(sequence: CharSequence?) {
        marqueeEnabled = false
        removeCallbacks(delayedStartRunnable)
        stopMarquee(resetGravity = true)
        if (sequence != null && !TextUtils.equals(text, sequence)) {
            text = sequence
        }
    }

    /**
     * Acts only when the focus state changes: gaining focus restarts the marquee with the current
     * text and surface, and losing it shows static text.
     */
    fun updateFocusState() {
        val currentFocusOutline = focusOutline ?: return
        val nextFocused = currentFocusOutline.hasFocus()
        if (nextFocused == hasFocus) {
            return
        }
        hasFocus = nextFocused
        if (nextFocused) {
            startMarquee(text, surface)
        } else {
            showStaticText(text)
        }
    }

    final override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // This flag is set before updateFocusState so that canScroll can pass inside the
        // scheduling it triggers.
        attachedToWindow = true
        registerFocusListener()
        updateFocusState()
        if (marqueeEnabled) {
            scheduleMarquee()
        }
    }

    final override fun onDetachedFromWindow() {
        // Everything is cleared before super, so no frame callback or delayed start outlives the
        // window; resetting hasFocus makes the next attach re-evaluate focus.
        attachedToWindow = false
        unregisterFocusListener()
        hasFocus = false
        marqueeEnabled = false
        removeCallbacks(delayedStartRunnable)
        stopMarquee(resetGravity = true)
        super.onDetachedFromWindow()
    }

    override fun setShadowLayer(radius: Float, dx: Float, dy: Float, color: Int) {
        shadowRadius = radius
        shadowDx = dx
        shadowDy = dy
        shadowColor = color
        super.setShadowLayer(radius, dx, dy, color)
        // prepareMarquee copies the shadow only when scrolling starts, so an existing marqueePaint
        // is updated here as well.
        marqueePaint?.setShadowLayer(radius, dx, dy, color)
    }

    final override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Each of these callbacks restarts through scheduleMarquee, so scrolling begins again from
        // offset 0 after the delay.
        if (marqueeEnabled) {
            scheduleMarquee()
        }
    }

    final override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        if (marqueeEnabled) {
            scheduleMarquee()
        }
    }

    final override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (marqueeEnabled) {
            scheduleMarquee()
        }
    }

    final override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (marqueeEnabled) {
            scheduleMarquee()
        }
    }

    final override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (marqueeEnabled) {
            scheduleMarquee()
        }
    }

    /**
     * Any running scroll is stopped first, keeping the gravity. The text stays centered when it
     * cannot scroll or overflows by 2 px or less; for example, 201.5 px of text in 200 px
     * overflows by 1.5 and stays centered.
     */
    fun scheduleMarquee() {
        removeCallbacks(delayedStartRunnable)
        stopMarquee(resetGravity = false)
        if (!canScroll()) {
            if (gravity != Gravity.CENTER) {
                gravity = Gravity.CENTER
            }
            return
        }
        val availableWidth = width - paddingLeft - paddingRight
        val measuredWidth = paint.measureText(text?.toString().orEmpty())
        if (measuredWidth - availableWidth <= 2f) {
            if (gravity != Gravity.CENTER) {
                gravity = Gravity.CENTER
            }
            return
        }
        // Start alignment makes the static text shown during the delay sit where the first
        // scrolling copy begins at offset 0.
        if (gravity != Gravity.CENTER_VERTICAL or Gravity.START) {
            gravity = Gravity.CENTER_VERTICAL or Gravity.START
        }
        // Scrolling starts 250 ms after the last reschedule.
        postDelayed(delayedStartRunnable, max(250L, 0L))
    }

    fun prepareMarquee() {
        // Conditions can change during the delay, so they are checked again; if the text now fits,
        // scrolling does not start and the gravity stays at start.
        if (!canScroll()) {
            return
        }
        val availableWidth = width - paddingLeft - paddingRight
        val originalText = text?.toString().orEmpty()
        marqueeText = originalText
        textWidth = paint.measureText(marqueeText)
        if (textWidth - availableWidth <= 2f) {
            return
        }
        // Text width plus the gap before the repeated copy
        loopLength = textWidth + 72f
        // The view's paint is copied on every start, so font and size changes are picked up. Left
        // alignment makes x the left edge of the text.
        val drawPaint = (marqueePaint ?: TextPaint().also { marqueePaint = it }).apply {
            set(paint)
            isSubpixelText = true
            textAlign = Paint.Align.LEFT
            setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor)
        }
        val metrics = drawPaint.fontMetrics
        // The text box is centered vertically. For example, height 40 with no padding, ascent -30
        // and descent 8 gives 20 - (-22)/2 = 31.
        baseline = paddingTop + (height - paddingTop - paddingBottom) / 2f - (metrics.ascent + metrics.descent) / 2f
        scrollOffset = 0f
        running = true
        // Resetting to zero makes the first doFrame only record a timestamp, so no delta is
        // measured from an old time.
        lastFrameTime = 0L
        choreographer.postFrameCallback(this)
        invalidate()
    }

    /**
     * Calling this again is harmless; the Choreographer is only touched while running. invalidate
     * lets onDraw return to normal TextView drawing.
     */
    fun stopMarquee(resetGravity: Boolean) {
        if (running) {
            running = false
            choreographer.removeFrameCallback(this)
            invalidate()
        }
        if (resetGravity && gravity != Gravity.CENTER) {
            gravity = Gravity.CENTER
        }
    }

    /**
     * Every frame posts itself again until running is cleared. If scrolling conditions are lost
     * mid-scroll, the scroll stops and the text is centered again.
     */
    final override fun doFrame(frameTimeNanos: Long) {
        if (!running) {
            return
        }
        if (!canScroll()) {
            stopMarquee(resetGravity = true)
            return
        }
        val previousFrameTime = lastFrameTime
        if (previousFrameTime == 0L) {
            lastFrameTime = frameTimeNanos
            choreographer.postFrameCallback(this)
            return
        }
        // Frame delta is capped at 32 ms so a stalled frame does not jump the text
        val deltaSeconds = (frameTimeNanos - previousFrameTime).coerceIn(0L, 32_000_000L) / 1_000_000_000f
        lastFrameTime = frameTimeNanos
        // Scrolls at 33 pixels per second, wrapping around one loop length
        scrollOffset = (scrollOffset + 33f * deltaSeconds).let { offset ->
            if (loopLength > 0f) {
                // For example, with a loop of 372 an offset of 372.3 wraps to 0.3.
                var wrapped = offset % loopLength
                if (wrapped < 0f) {
                    wrapped += loopLength
                }
                wrapped
            } else {
                offset
            }
        }
        invalidate()
        choreographer.postFrameCallback(this)
    }

    /**
     * Without an active scroll, the TextView draws itself with its ellipsis. Otherwise two copies
     * one loop apart are drawn, clipped to the padded area. Each copy is drawn only if it, or its
     * shadow, can reach the viewport. For example, viewportLeft 10, offset 100 and width 300 give
     * firstX -90, whose right edge at 210 is visible.
     */
    final override fun onDraw(canvas: Canvas) {
        val drawPaint = marqueePaint
        if (!running || drawPaint == null) {
            super.onDraw(canvas)
            return
        }
        val viewportLeft = paddingLeft.toFloat()
        val viewportRight = (width - paddingRight).toFloat()
        val firstX = viewportLeft - scrollOffset
        val saveCount = canvas.save()
        canvas.clipRect(viewportLeft, 0f, viewportRight, height.toFloat())
        // The color is read on every draw, so text color changes show up during scrolling.
        drawPaint.color = currentTextColor
        if (firstX + textWidth + shadowRadius + max(0f, shadowDx) > viewportLeft) {
            canvas.drawText(marqueeText, firstX, baseline, drawPaint)
        }
        val secondX = firstX + loopLength
        if (secondX - shadowRadius + min(0f, shadowDx) < viewportRight) {
            canvas.drawText(marqueeText, secondX, baseline, drawPaint)
        }
        // Restores the canvas to its saved state, removing the clip.
        canvas.restoreToCount(saveCount)
    }

    companion object {
        const val NONE = 0
    }
}
