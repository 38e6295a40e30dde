/*
 * Produces center-cropped bitmaps with rounded corners by drawing the source through a scaled
 * BitmapShader onto a new ARGB_8888 bitmap. The square helper only picks a side length and then
 * delegates. The result can be the source object itself, so a caller must not recycle the source
 * while still using the result.
 */
package app.ui.misc

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.max
import kotlin.math.min

/**
 * Helpers for center-cropped bitmaps with rounded corners.
 */
object BitmapShapes {

    /**
     * Scales [source] to cover width x height, centered, and clips it to rounded corners via BitmapShader.
     * Returns [source] if it is recycled or empty, needs no change, or drawing fails.
     */
    fun createRoundedBitmap(source: Bitmap, radius: Float, width: Int, height: Int): Bitmap {
        if (source.isRecycled) return source
        val sw = source.width
        val sh = source.height
        if (sw <= 0 || sh <= 0) return source

        val targetWidth = if (width > 0) width else sw
        val targetHeight = if (height > 0) height else sh
        // Example: a radius of 80 on a 100x60 target becomes min(80, 50) = 50 and then min(50, 30)
        // = 30; a negative radius becomes 0.
        var cornerRadius = min(radius, targetWidth / 2f)
        cornerRadius = max(min(cornerRadius, targetHeight / 2f), 0f)

        // Nothing would change, so no new bitmap is allocated.
        if (cornerRadius <= 0f && targetWidth == sw && targetHeight == sh) {
            return source
        }

        return try {
            val outputBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(outputBitmap)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)

            val shader: Shader = BitmapShader(source, android.graphics.Shader.TileMode.CLAMP, android.graphics.Shader.TileMode.CLAMP)
            // The larger factor makes the image cover both sides. Example: a 200x100 source for a
            // 100x100 target gives scale max(0.5, 1) = 1, dx = -50 and dy = 0, so 50 px is cropped
            // from each side.
            val scale = max(targetWidth.toFloat() / sw, targetHeight.toFloat() / sh)
            val drawendWidth = sw * scale
            val drawendHeight = sh * scale
            val dx = (targetWidth - drawendWidth) * 0.5f
            val dy = (targetHeight - drawendHeight) * 0.5f
            val matrix = Matrix()
            matrix.setScale(scale, scale)
            matrix.postTranslate(dx, dy)
            shader.setLocalMatrix(matrix)
            paint.shader = shader

            val rect = RectF(0f, 0f, targetWidth.toFloat(), targetHeight.toFloat())
            if (cornerRadius > 0f) {
                canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
            } else {
                canvas.drawRect(rect, paint)
            }
            outputBitmap
        } catch (throwable: Throwable) {
            source
        }
    }

    /**
     * Square variant. If size is not positive, uses the smaller side of the bitmap (at least 1).
     */
    fun createRoundedSquareBitmap(bitmap: Bitmap, radius: Float, size: Int): Bitmap {
        // Example: size 0 with a 300x200 bitmap gives 200. A bitmap with a zero side gives 1, but
        // createRoundedBitmap then returns it unchanged.
        val targetSize = if (size > 0) size else {
            val s = min(bitmap.width, bitmap.height)
            if (s < 1) 1 else s
        }
        return createRoundedBitmap(bitmap, radius, targetSize, targetSize)
    }
}
