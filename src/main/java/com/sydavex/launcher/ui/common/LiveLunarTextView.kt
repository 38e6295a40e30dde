/*
 * Text view showing "<weekday> <lunar month><lunar day>" for the clock's time. While attached it
 * is refreshed every minute (DelayedTask kind 2) and whenever the server time sync adjusts the
 * clock (LunarTextRefresher).
 */
package com.sydavex.launcher.ui.common

import android.content.Context
import android.util.TypedValue
import android.widget.TextView
import app.iconloader.DelayedTask
import app.ui.misc.LunarTextRefresher
import com.sydavex.launcher.ui.common.lunar.LunarDate
import platform.time.SystemTimeSyncManager

class LiveLunarTextView(
    context: Context,
    textSizePx: Float,
    color: Int,
    private val clock: () -> Long,
    private val weekday: () -> String
) : TextView(context) {
    private val minuteTask = DelayedTask(2, this)
    private val clockListener = LunarTextRefresher(this)

    init {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
        setTextColor(color)
        text = formatLunarText()
    }

    fun formatLunarText(): String {
        val lunar = LunarDate.fromMillis(clock())
        return "${weekday()} ${lunar.monthName()}${lunar.dayName()}"
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        SystemTimeSyncManager.listeners.addIfAbsent(clockListener)
        removeCallbacks(minuteTask)
        post(minuteTask)
    }

    override fun onDetachedFromWindow() {
        SystemTimeSyncManager.listeners.remove(clockListener)
        removeCallbacks(minuteTask)
        super.onDetachedFromWindow()
    }
}
