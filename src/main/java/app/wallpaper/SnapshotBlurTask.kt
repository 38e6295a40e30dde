/*
 * Shrinks a snapshot bitmap to 480x270, blurs and tints it, and optionally stores it in the shared
 * memory cache. Every outcome ends in a deliver call under cacheKey, with null standing for any
 * failure.
 */
package app.wallpaper

import app.wallpaper.BlurCache.deliver
import app.wallpaper.BlurCache.memoryCache
import android.graphics.Bitmap
import android.util.Log
import app.remoteimage.BitmapBlur
import com.sydavex.launcher.core.log.Logger

internal class SnapshotBlurTask(
    private val source: Bitmap,
    private val radius: Int,
    private val tintColor: Int,
    private val tintAlpha: Int,
    private val cacheResult: Boolean,
    private val cacheKey: String,
    private val sourceKey: String
) : Runnable {
    override fun run() {
        try {
            val scaled = if (source.width == 480 && source.height == 270) {
                source
            } else {
                Bitmap.createScaledBitmap(source, 480, 270, true)
            }
            // Once a scaled copy exists, the caller's bitmap is recycled, so the caller must not
            // use source after this task runs; a bitmap already at 480x270 is blurred directly.
            if (scaled != source) {
                source.recycle()
            }
            val blurred = BitmapBlur.blur(scaled, radius)
            if (blurred == null) {
                deliver(cacheKey, null)
                return
            }
            BitmapBlur.tint(blurred, tintColor, tintAlpha)
            // Only the memory cache is written here, and only when cacheResult is set.
            if (cacheResult) {
                synchronized(memoryCache) {
                    memoryCache.put(cacheKey, blurred)
                }
            }
            deliver(cacheKey, blurred)
        } catch (th: Throwable) {
            if (Logger.isLoggable(Log.INFO)) {
                // The message is evaluated but not emitted.
                runCatching { "Error blurring snapshot $sourceKey" }
            }
            deliver(cacheKey, null)
        }
    }
}
