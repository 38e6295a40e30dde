/*
 * Paint helpers for FocusOutlineFrame: the tile background (solid or a left-to-right gradient) and
 * the focus ring, both on the tile's rounded rect grown outward by the focus padding.
 */
package com.sydavex.launcher.ui.focus

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader

object TvFocusVisuals {
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val rect = RectF()

    /** Fills the rounded rect; endColor is the right end of a gradient unless it is transparent. */
    fun drawRoundFocus(canvas: Canvas, width: Int, height: Int, radius: Float, color: Int, padding: Float, endColor: Int) {
        if (width <= 0 || height <= 0) return
        rect.set(-padding, -padding, width + padding, height + padding)
        fillPaint.shader = if (Color.alpha(endColor) == 0 || endColor == color) null
        else LinearGradient(rect.left, 0f, rect.right, 0f, color, endColor, Shader.TileMode.CLAMP)
        fillPaint.color = color
        canvas.drawRoundRect(rect, radius + padding, radius + padding, fillPaint)
        fillPaint.shader = null
    }

    /** Strokes a ring of the given width along the inside of the rounded rect grown by padding. */
    fun drawFocusRing(canvas: Canvas, width: Int, height: Int, radius: Float, color: Int, strokeWidth: Float, padding: Float) {
        if (width <= 0 || height <= 0 || strokeWidth <= 0f) return
        val half = strokeWidth / 2f
        rect.set(-padding + half, -padding + half, width + padding - half, height + padding - half)
        ringPaint.color = color
        ringPaint.strokeWidth = strokeWidth
        val r = (radius + padding - half).coerceAtLeast(0f)
        canvas.drawRoundRect(rect, r, r, ringPaint)
    }
}
