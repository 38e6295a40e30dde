/*
 * A split-flap card showing two digits. setTime flips from the shown text to a new one: the upper
 * half of the old text folds down over 0..0.5 of flipProgress, then the lower half of the new text
 * unfolds over 0.5..1 (AnimationUpdater kind 0 drives flipProgress). With autoTick the card reads
 * the time source once a second and formats it with dateFormatPattern; a click flips to the next
 * value (ActionClickListener kind 5).
 */
package com.sydavex.launcher.ui.common

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import app.background.ActionClickListener
import app.ui.misc.AnimationUpdater
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class FlipDigitCardView(
    context: Context,
    val dateFormatPattern: String,
    private val timeSource: () -> Any?,
    private val cardWidth: Int,
    private val cardHeight: Int,
    textSizePx: Float,
    private val cornerRadius: Float,
    private val autoTick: Boolean
) : View(context) {
    /**
     * Formatted once during construction, so timeSource is already called here; fromText below
     * reads this value, which is why it must be declared after this line.
     */
    var currentText: String = format()
        private set
    /**
     * 1 means at rest and the whole card shows currentText; values below 1 mean a flip is under
     * way (see onDraw).
     */
    var flipProgress = 1f
    private var fromText = currentText
    private var animator: ValueAnimator? = null
    private val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(38, 40, 46) }
    private val linePaint = Paint().apply { color = Color.argb(160, 0, 0, 0) }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(242, 242, 242)
        textSize = textSizePx
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }
    private val rect = RectF()
    /**
     * Reschedules itself only while attached, so detaching ends the chain; setTime ignores
     * unchanged text, so a tick flips only when the formatted value changes, e.g. pattern "ss"
     * going from "09" to "10".
     */
    private val tick = object : Runnable {
        override fun run() {
            setTime(format())
            if (isAttachedToWindow) postDelayed(this, 1000L)
        }
    }

    init {
        setOnClickListener(ActionClickListener(5, this))
    }

    private fun format(): String {
        // A null or non-numeric result of timeSource falls back to the system clock; a new
        // formatter is built on each call.
        val millis = (timeSource() as? Number)?.toLong() ?: System.currentTimeMillis()
        return SimpleDateFormat(dateFormatPattern, Locale.CHINA).apply {
            timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        }.format(Date(millis))
    }

    fun setTime(text: String) {
        if (text != currentText) startFlip(currentText, text)
    }

    /**
     * Cancelling first lets the old animator's end listener set flipProgress to 1, so the reset to
     * 0 must come after it; an interrupted flip restarts from the from text it is given.
     */
    fun startFlip(from: String, to: String) {
        animator?.cancel()
        fromText = from
        currentText = to
        flipProgress = 0f
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 420L
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener(AnimationUpdater(0, this@FlipDigitCardView))
            addListener(object : AnimatorListenerAdapter() {
                // Snaps to the resting state even when the animation was cancelled before its last
                // frame.
                override fun onAnimationEnd(animation: Animator) {
                    flipProgress = 1f
                    invalidate()
                }
            })
            start()
        }
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // resolveSize lets an exact or smaller limit from the parent win over the card size.
        setMeasuredDimension(resolveSize(cardWidth, widthMeasureSpec), resolveSize(cardHeight, heightMeasureSpec))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (autoTick) {
            // Removing first keeps a re-attach from running two tick chains at once.
            removeCallbacks(tick)
            post(tick)
        }
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(tick)
        animator?.cancel()
        super.onDetachedFromWindow()
    }

    /** Draws the upper (top = true) or lower half of a card carrying text, squeezed by scaleY. */
    private fun drawHalf(canvas: Canvas, text: String, top: Boolean, scaleY: Float) {
        val w = width.toFloat()
        val h = height.toFloat()
        val mid = h / 2f
        val save = canvas.save()
        // Scaling about the centre line before clipping makes the half shrink toward the hinge,
        // and the clip is scaled with it.
        canvas.scale(1f, scaleY, w / 2f, mid)
        if (top) canvas.clipRect(0f, 0f, w, mid) else canvas.clipRect(0f, mid, w, h)
        rect.set(0f, 0f, w, h)
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, cardPaint)
        // Centres the glyphs on mid: with ascent -40 and descent 10, baseline = mid + 15.
        val baseline = mid - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(text, w / 2f, baseline, textPaint)
        canvas.restoreToCount(save)
    }

    override fun onDraw(canvas: Canvas) {
        val p = flipProgress
        if (p >= 1f) {
            drawHalf(canvas, currentText, true, 1f)
            drawHalf(canvas, currentText, false, 1f)
        } else {
            drawHalf(canvas, currentText, true, 1f)
            drawHalf(canvas, fromText, false, 1f)
            if (p < 0.5f) drawHalf(canvas, fromText, true, 1f - p * 2f)
            else drawHalf(canvas, currentText, false, (p - 0.5f) * 2f)
        }
        // A 2-pixel hinge line across the middle, drawn last so it stays above both halves.
        val mid = height / 2f
        canvas.drawRect(0f, mid - 1f, width.toFloat(), mid + 1f, linePaint)
    }
}
