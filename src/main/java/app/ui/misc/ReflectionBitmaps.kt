/*
 * Mirror images for tiles that stand on a reflective floor: the lower part of a view, flipped
 * upside down and fading out towards the bottom.
 */
package app.ui.misc

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.view.View

object ReflectionBitmaps {
    /** The bottom [height] pixels of [view], mirrored and faded; null before layout or on failure. */
    fun capture(view: View, height: Int): Bitmap? {
        val w = view.width
        val h = minOf(height, view.height)
        if (w <= 0 || h <= 0) return null
        return runCatching {
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.save()
            canvas.scale(1f, -1f, 0f, h / 2f)
            canvas.translate(0f, (h - view.height).toFloat())
            view.draw(canvas)
            canvas.restore()
            val fade = Paint().apply {
                shader = LinearGradient(0f, 0f, 0f, h.toFloat(), Color.argb(110, 0, 0, 0), Color.TRANSPARENT, Shader.TileMode.CLAMP)
                xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
            }
            canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), fade)
            bitmap
        }.getOrNull()
    }
}
