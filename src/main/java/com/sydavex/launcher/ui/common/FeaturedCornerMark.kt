/*
 * Draws a wedge in a two-color diagonal gradient that fills the view except for a rounded-off
 * top-left corner; it starts hidden. onSizeChanged() sets the shape bounds and the gradient from
 * the view size, and onDraw() paints them.
 */
package com.sydavex.launcher.ui.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.View

class FeaturedCornerMark(context: Context) : View(context) {
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    private val bounds = RectF()

    init {
        // Starts hidden and is left out of accessibility, since it carries no text or action.
        visibility = GONE
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The oval is twice the view size, so its center lands on the view's bottom-right corner
        // and its radii equal the width and height.
        bounds.set(0f, 0f, w * 2f, h * 2f)
        fillPaint.shader = LinearGradient(
            0f,
            0f,
            w.toFloat(),
            h.toFloat(),
            Color.parseColor("#F8D56B"),
            Color.parseColor("#E39B12"),
            Shader.TileMode.CLAMP
        )
    }

    override fun onDraw(canvas: Canvas) {
        // The 90° arc from 180° with useCenter spans from the oval's left point to its top point.
        // For a 40x40 view this fills every point within radius 40 of (40,40), which rounds off
        // only the top-left corner.
        canvas.drawArc(bounds, 180f, 90f, true, fillPaint)
    }
}
