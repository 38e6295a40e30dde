/*
 * Text view showing the clock's time in a SimpleDateFormat pattern (Asia/Shanghai, Chinese
 * locale). While attached, ClockTicker refreshes it once a second.
 */
package com.sydavex.launcher.ui.common

import android.content.Context
import android.util.TypedValue
import android.widget.TextView
import app.ui.misc.ClockTicker
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class LiveClockTextView(
    context: Context,
    pattern: String,
    textSizePx: Float,
    color: Int,
    private val clock: () -> Long,
    gravity: Int
) : TextView(context) {
    /**
     * Built once from pattern and reused for every tick; the time zone is fixed, not the device's.
     */
    private val format = SimpleDateFormat(pattern, Locale.CHINA).apply {
        timeZone = TimeZone.getTimeZone("Asia/Shanghai")
    }
    private val ticker = ClockTicker(this)

    init {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
        setTextColor(color)
        this.gravity = gravity
        // Shows a value right away, before the first tick after attach.
        text = formatCurrentTime()
    }

    /**
     * Formats the injected clock's millis, not the system time.
     */
    fun formatCurrentTime(): String = format.format(Date(clock()))

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Removing before posting keeps a re-attach from starting a second ticker chain; detaching
        // removes it again.
        removeCallbacks(ticker)
        post(ticker)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(ticker)
        super.onDetachedFromWindow()
    }
}
