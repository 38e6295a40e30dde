/*
 * The top bar's clock: the clock source's time in the desktop's time format (Asia/Shanghai,
 * Chinese locale), white 30 px text with 10 px side padding. While attached it ticks at each
 * second boundary; UiActionRunner kind 11 runs the ticker at once (after a time change).
 */
package com.sydavex.launcher.ui.home

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import clock.ClockSource
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class HomeClockView(context: Context, private val clock: ClockSource, pattern: String) : TextView(context) {
    private val format = createFormat(pattern)
    var attached = false
        private set
    val tickHandler = Handler(Looper.getMainLooper())
    val ticker: Runnable = object : Runnable {
        override fun run() {
            val now = clock.currentMillis()
            val next = format.format(Date(now))
            if (next != text?.toString()) text = next
            if (attached) tickHandler.postDelayed(this, 1000L - now % 1000L)
        }
    }

    init {
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, 30f)
        gravity = Gravity.CENTER
        includeFontPadding = false
        maxLines = 1
        setPadding(10, 0, 10, 0)
        text = format.format(Date(clock.currentMillis()))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        tickHandler.removeCallbacks(ticker)
        ticker.run()
    }

    override fun onDetachedFromWindow() {
        attached = false
        tickHandler.removeCallbacks(ticker)
        super.onDetachedFromWindow()
    }

    companion object {
        /** A bad pattern falls back to HH:mm. */
        fun createFormat(pattern: String): SimpleDateFormat {
            val format = runCatching { SimpleDateFormat(pattern, Locale.CHINA) }.getOrElse { SimpleDateFormat("HH:mm", Locale.CHINA) }
            format.timeZone = TimeZone.getTimeZone("Asia/Shanghai")
            return format
        }
    }
}
