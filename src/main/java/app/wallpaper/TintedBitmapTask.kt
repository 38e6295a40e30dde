/*
 * Makes a mutable ARGB_8888 copy of a bitmap and overlays a solid tint rectangle. It stores the
 * result in the memory cache and on disk under cacheKey, then delivers it, or delivers null if the
 * copy fails.
 */
package app.wallpaper

import app.wallpaper.BlurCache.deliver
import app.wallpaper.BlurCache.memoryCache
import app.wallpaper.BlurCache.saveToDisk
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint

internal class TintedBitmapTask(
    private val source: Bitmap,
    private val tintColor: Int,
    private val tintAlpha: Int,
    private val context: Context,
    private val cacheKey: String
) : Runnable {
    override fun run() {
        val bitmap = source.copy(Bitmap.Config.ARGB_8888, true)
        if (bitmap == null) {
            deliver(cacheKey, null)
            return
        }
        // A tintAlpha of 0 or less skips the overlay, and values above 255 are clamped, so 300
        // draws at 255.
        if (tintAlpha > 0) {
            val canvas = Canvas(bitmap)
            val paint = Paint().apply {
                color = tintColor
                alpha = tintAlpha.coerceIn(0, 255)
            }
            canvas.drawRect(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat(), paint)
        }
        // The result is marked opaque only when a fully opaque overlay covers the whole bitmap.
        bitmap.setHasAlpha(bitmap.hasAlpha() && tintAlpha < 255)
        synchronized(memoryCache) {
            memoryCache.put(cacheKey, bitmap)
        }
        saveToDisk(context, cacheKey, bitmap)
        deliver(cacheKey, bitmap)
    }
}
