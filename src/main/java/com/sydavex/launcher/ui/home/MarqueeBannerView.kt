/*
 * The banner of the desktop text marquee (cloud-pushed text): a 112 px strip with the style's
 * backdrop, an optional prefix label and a clip that holds the MarqueeScrollSurfaceView. bind
 * applies a TextMarqueeConfig and starts the scroll through MarqueeRestartAction; the animator's
 * MarqueeCycleListener counts the loops into MarqueeLayout and calls the completion callback when
 * the last loop ends. stopScrollAnimation keeps the scroll offset so a later start continues there.
 */
package com.sydavex.launcher.ui.home

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.animation.ValueAnimator
import app.boost.overlay.MarqueeLayout
import app.desktop.TextMarqueeConfig

class MarqueeBannerView(context: Context) : FrameLayout(context) {
    var config: TextMarqueeConfig? = null
        private set
    var scrollAnimator: ValueAnimator? = null
    /** Share of the current loop already scrolled (kept by TargetedAnimatorListener kind 2). */
    var savedFraction = 0f
    var onCompleted: (() -> Unit)? = null
        private set
    private var pendingStart: Runnable? = null

    val backdrop = BackgroundImageView(context)
    private val prefixLabel = TextView(context).apply {
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        includeFontPadding = false
        maxLines = 1
        setPadding(24, 0, 24, 0)
        visibility = GONE
    }
    val scrollClip = FrameLayout(context).apply { clipChildren = true }
    val scrollSurface = MarqueeScrollSurfaceView(context)

    init {
        clipChildren = true
        addView(backdrop, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(prefixLabel, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.START))
        scrollClip.addView(scrollSurface, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(scrollClip, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setOnCompleted(callback: () -> Unit) {
        onCompleted = callback
    }

    /** Applies the config and starts (or keeps) the scroll; a finished marquee is hidden. */
    fun bind(config: TextMarqueeConfig, useGlobal: Boolean) {
        val changed = this.config?.content != config.content || this.config?.direction != config.direction ||
            this.config?.speed != config.speed
        this.config = config
        backdrop.theme = config.styleTheme
        backdrop.color = parseColor(config.bgColor, if (useGlobal) 0x99000000.toInt() else 0x66000000)
        backdrop.loadBitmap()
        val prefix = config.prefixText.ifBlank { "公告" }
        prefixLabel.text = prefix
        prefixLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.fontSize)
        prefixLabel.visibility = if (config.showPrefix && config.prefixStyle != "none") VISIBLE else GONE
        prefixLabel.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
        (scrollClip.layoutParams as LayoutParams).leftMargin = if (prefixLabel.visibility == VISIBLE) prefixLabel.measuredWidth else 0
        scrollSurface.setContent(config.content.take(120))
        scrollSurface.setTextColor(parseColor(config.textColor, Color.parseColor("#CCFFFFFF")))
        scrollSurface.setTextSizePx(config.fontSize)
        if (!config.enabled || config.content.isBlank() || MarqueeLayout.finished) {
            hide()
            return
        }
        if (changed) stopScrollAnimation(this)
        if (!isScrollRunning()) {
            pendingStart?.let { removeCallbacks(it) }
            val start = Runnable { pendingStart = null; startOrResume() }
            pendingStart = start
            post(start)
        }
    }

    fun isScrollRunning(): Boolean = scrollAnimator?.let { it.isRunning || it.isStarted } == true

    fun startOrResume() {
        val current = config ?: return
        startScrolling(current.direction, current.speed, 0)
    }

    /** Starts the scroll after delayMs; the loops left in MarqueeLayout (0 = endless) are run. */
    fun startScrolling(direction: String, speedSeconds: Int, delayMs: Int) {
        pendingStart?.let { removeCallbacks(it) }
        visibility = VISIBLE
        val start = Runnable {
            pendingStart = null
            MarqueeRestartAction(this, speedSeconds, direction, false, MarqueeLayout.pauseMillis).invoke()
        }
        if (delayMs <= 0) start.run() else {
            pendingStart = start
            postDelayed(start, delayMs.toLong())
        }
    }

    fun hide() {
        stopScrollAnimation(this)
        visibility = GONE
    }

    /** Called by MarqueeCycleListener when the last loop has run. */
    fun finishCycle() {
        scrollAnimator = null
        scrollSurface.stopScroll()
        visibility = GONE
        onCompleted?.invoke()
    }

    private fun parseColor(value: String, fallback: Int): Int =
        if (value.isBlank()) fallback else runCatching { Color.parseColor(value.trim()) }.getOrDefault(fallback)

    /** The banner's backdrop in its style: a frosted (lighter, bordered) or a plain strip. */
    class BackgroundImageView(context: Context) : ImageView(context) {
        var theme = ""
        var color = 0x66000000

        init {
            scaleType = ScaleType.FIT_XY
        }

        fun loadBitmap() {
            val frosted = theme.startsWith("frosted")
            setImageDrawable(GradientDrawable().apply {
                setColor(color)
                if (frosted) setStroke(2, 0x33FFFFFF)
            })
            translationY = DEFAULT_OFFSET
        }

        companion object {
            const val DEFAULT_OFFSET = 0f
        }
    }

    companion object {
        const val FRAME_ZERO = 0

        /** Stops the banner's scroll (or that of every banner under view), keeping its offset. */
        fun stopScrollAnimation(view: View) {
            if (view is MarqueeBannerView) {
                view.pendingStart?.let { view.removeCallbacks(it) }
                view.pendingStart = null
                val animator = view.scrollAnimator ?: return view.scrollSurface.stopScroll()
                if (animator.isRunning) MarqueeLayout.pendingScrollOffset = animator.animatedFraction
                view.scrollAnimator = null
                animator.cancel()
                view.scrollSurface.stopScroll()
            } else if (view is ViewGroup) {
                for (i in 0 until view.childCount) stopScrollAnimation(view.getChildAt(i))
            }
        }
    }
}
