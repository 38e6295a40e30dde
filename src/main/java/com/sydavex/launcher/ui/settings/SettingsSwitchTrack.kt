/*
 * Draws a pill-shaped switch entirely in onDraw, choosing the fill from the checked and highlight
 * flags and placing a white, shadowed thumb at the matching end. Each flag's setter invalidates,
 * so the view repaints whenever either one changes.
 */
package com.sydavex.launcher.ui.settings

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import app.settings.SettingsFlags
import app.ui.misc.ElevationHelper

class SettingsSwitchTrack(context: Context) : View(context) {
    var checked = false
        set(value) {
            field = value
            invalidate()
        }
    var highlight = false
        set(value) {
            field = value
            invalidate()
        }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2.5f
    }
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat(); val r = h / 2f
        // Checked and highlighted together is tested first. Highlight alone gives translucent
        // white, and neither flag gives a fixed grey-blue.
        fillPaint.color = when {
            checked && highlight -> Color.parseColor("#7AD0FF")
            checked -> SettingsFlags.accentColor
            highlight -> Color.argb(70, 255, 255, 255)
            else -> Color.parseColor("#C5D0DE")
        }
        canvas.drawRoundRect(1.5f, 1.5f, w - 1.5f, h - 1.5f, r, r, fillPaint)
        if (highlight) {
            strokePaint.color = -1
            ElevationHelper.drawInsetRoundRect(canvas, w - 2.5f, h - 2.5f, r, r, strokePaint)
        }
        // The thumb keeps a 4.5 px gap to the pill edge. For h = 32, r = 16 and the thumb radius
        // is 11.5, centred at x = 16 when off or at x = w − 16 when on.
        val tr = r - 4.5f;  val tc = if (checked) w - r else r
        shadowPaint.color = Color.argb(36, 18, 38, 64)
        canvas.drawCircle(tc, r + 1.2f, tr, shadowPaint)
        fillPaint.color = -1
        canvas.drawCircle(tc, r, tr, fillPaint)
    }
}
