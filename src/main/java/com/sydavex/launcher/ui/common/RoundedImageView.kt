/*
 * Image view whose content is clipped to a rounded rectangle of cornerRadiusPx; a radius of 0
 * draws the plain rectangle.
 */
package com.sydavex.launcher.ui.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView

class RoundedImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ImageView(context, attrs) {
    private val clipPath = Path()
    private val bounds = RectF()

    var cornerRadiusPx = 0f
        /**
         * The JVM name moves the property's setter aside, because a plain setCornerRadiusPx(float)
         * would clash with the explicit method below. Each change redraws the view.
         */
        @JvmName("updateCornerRadiusPx") set(value) {
            field = value
            invalidate()
        }

    fun setCornerRadiusPx(radius: Float) {
        cornerRadiusPx = radius
    }

    override fun onDraw(canvas: Canvas) {
        if (cornerRadiusPx <= 0f) {
            super.onDraw(canvas)
            return
        }
        bounds.set(0f, 0f, width.toFloat(), height.toFloat())
        clipPath.reset()
        // The clip path is rebuilt on every draw from the current width and height, so it follows
        // size changes.
        clipPath.addRoundRect(bounds, cornerRadiusPx, cornerRadiusPx, Path.Direction.CW)
        val save = canvas.save()
        canvas.clipPath(clipPath)
        super.onDraw(canvas)
        // Restoring to the saved count removes the clip before anything else draws on the canvas.
        canvas.restoreToCount(save)
    }
}
