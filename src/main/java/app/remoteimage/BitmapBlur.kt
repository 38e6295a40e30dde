/*
 * Blurs and tints wallpaper bitmaps in place for the backdrops: blur is three passes of a box blur
 * over the pixels (close to a Gaussian of the given radius), tint lays a colour with the given
 * alpha over the picture.
 */
package app.remoteimage

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint

object BitmapBlur {
    /** Blurs bitmap (mutable) in place and returns it; null when it cannot be changed. */
    fun blur(bitmap: Bitmap, radius: Int): Bitmap? {
        if (bitmap.isRecycled || !bitmap.isMutable) return null
        val r = radius.coerceIn(1, 25)
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val buffer = IntArray(pixels.size)
        repeat(3) {
            boxPass(pixels, buffer, w, h, r, true)
            boxPass(buffer, pixels, w, h, r, false)
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
        return bitmap
    }

    /** Draws color at alpha (0..255) over the whole bitmap. */
    fun tint(bitmap: Bitmap, color: Int, alpha: Int) {
        if (alpha <= 0 || bitmap.isRecycled || !bitmap.isMutable) return
        val paint = Paint().apply {
            this.color = color
            this.alpha = alpha.coerceIn(0, 255)
        }
        Canvas(bitmap).drawRect(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat(), paint)
    }

    fun applyBlurAndTint(bitmap: Bitmap, radius: Int, tintColor: Int, tintAlpha: Int) {
        blur(bitmap, radius)
        tint(bitmap, tintColor, tintAlpha)
    }

    /** One running-sum box average along rows (horizontal) or columns, edges clamped. */
    private fun boxPass(src: IntArray, dst: IntArray, w: Int, h: Int, r: Int, horizontal: Boolean) {
        val lines = if (horizontal) h else w
        val length = if (horizontal) w else h
        val size = 2 * r + 1
        for (line in 0 until lines) {
            fun at(i: Int): Int {
                val p = i.coerceIn(0, length - 1)
                return if (horizontal) src[line * w + p] else src[p * w + line]
            }
            var a = 0; var red = 0; var green = 0; var blue = 0
            for (i in -r..r) {
                val c = at(i)
                a += c ushr 24; red += (c shr 16) and 0xFF; green += (c shr 8) and 0xFF; blue += c and 0xFF
            }
            for (i in 0 until length) {
                val index = if (horizontal) line * w + i else i * w + line
                dst[index] = ((a / size) shl 24) or ((red / size) shl 16) or ((green / size) shl 8) or (blue / size)
                val out = at(i - r)
                val inc = at(i + r + 1)
                a += (inc ushr 24) - (out ushr 24)
                red += ((inc shr 16) and 0xFF) - ((out shr 16) and 0xFF)
                green += ((inc shr 8) and 0xFF) - ((out shr 8) and 0xFF)
                blue += (inc and 0xFF) - (out and 0xFF)
            }
        }
    }
}
