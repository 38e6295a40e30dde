/*
 * Runs in one of two modes chosen by constructor argument order. Mode 1 shrinks or converts a
 * bitmap to RGB_565 and posts a mode 0 task on KtvRecommendationLayout's main handler. Mode 0
 * stores the bitmap in the shared cache under path, then hands it to every callback waiting for
 * that path.
 */
package app.home.recommend

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import com.sydavex.launcher.ui.theme.recommendation.KtvRecommendationLayout

/**
 * mode is 0 for (bitmap, path) and 1 for (path, bitmap); the private constructor prevents any
 * other value.
 */
class BitmapCacheTask private constructor(
    val mode: Int,
    val bitmap: Bitmap?,
    val path: String,
) : Runnable {

    /** Caches [bitmap] and hands it to the callbacks waiting for [path]. */
    constructor(bitmap: Bitmap?, path: String) : this(0, bitmap, path)

    /** Downscales [bitmap] to at most 1920x1080 in RGB_565, then posts the caching step. */
    constructor(path: String, bitmap: Bitmap?) : this(1, bitmap, path)

    override fun run() {
        if (mode == 0) {
            val cachedPath = path
            val decodedBitmap = bitmap
            // Null or recycled bitmaps are not cached, but the waiting callbacks still receive
            // them, possibly as null.
            if (decodedBitmap != null && !decodedBitmap.isRecycled) {
                KtvRecommendationLayout.bitmapCache.put(cachedPath, decodedBitmap)
            }
            // Removing the list under the map's lock ensures each waiting list is taken and run
            // only once; a path with no waiters yields an empty list.
            val callbacks =
                synchronized(KtvRecommendationLayout.pendingCallbacks) {
                    KtvRecommendationLayout.pendingCallbacks.remove(cachedPath)
                }
                    ?: emptyList()
            callbacks.forEach { it(decodedBitmap) }
        } else {
            val cachedPath = path
            val sourceBitmap = bitmap
            val finalBitmap =
                sourceBitmap?.takeIf { !it.isRecycled && (it.width > 1920 || it.height > 1080 || it.config != Bitmap.Config.RGB_565) }
                        ?.let { src ->
                            val scale =
                                minOf(
                                        1920f / src.width.coerceAtLeast(1),
                                    1080f / src.height.coerceAtLeast(1),
                                    1f,
                                )
                            val sw = (src.width * scale).toInt().coerceAtLeast(1)
                            val sh = (src.height * scale).toInt().coerceAtLeast(1)
                            Bitmap.createBitmap(sw, sh, Bitmap.Config.RGB_565).also { out ->
                                Canvas(out).drawBitmap(src, null, Rect(0, 0, sw, sh), Paint(Paint.FILTER_BITMAP_FLAG))
                            }
                        }
                    ?: sourceBitmap
            // The caching step and all callbacks run on the main handler's thread.
            KtvRecommendationLayout.mainHandler.post(BitmapCacheTask(finalBitmap, cachedPath))
        }
    }
}
