/*
 * Keeps up to 16 QR bitmaps keyed by content, size and margin, and hands cache misses to a single
 * background thread. loadBitmap answers from the cache when a live bitmap exists; otherwise it
 * queues a BitmapLoadTask, which encodes the code, with the callback. Cache reads hold lock.
 */
package com.sydavex.launcher.ui.common

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.Executors
import app.wallpaper.BitmapLoadTask
import app.cloudpush.NamedThreadFactory

object QrCodeGenerator {
    val lock = Any()

    // Access-ordered cache that keeps at most 16 bitmaps
    val bitmapCache = object : LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Bitmap>?): Boolean = size > 16
    }

    val executor = Executors.newSingleThreadExecutor(NamedThreadFactory(15))
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * For example, 200, 2 and "abc" give "200|2|abc".
     */
    fun cacheKey(content: String, size: Int, margin: Int): String = "$size|$margin|$content"

    fun getCachedBitmap(content: String, size: Int, margin: Int): Bitmap? = synchronized(lock) {
        // A recycled bitmap counts as a miss but stays in the map.
        bitmapCache[cacheKey(content, size, margin)]?.takeIf { !it.isRecycled }
    }

    fun loadBitmap(content: String, size: Int, margin: Int, callback: (Bitmap) -> Unit) {
        // On a hit, the callback runs at once on the caller's thread.
        getCachedBitmap(content, size, margin)?.let { callback(it); return }
        executor.execute(BitmapLoadTask(content, size, margin, callback))
    }

    fun isImageUrl(url: String): Boolean {
        // The query is dropped and the path lowercased, so "A.PNG?x=1" counts as an image.
        val path = url.substringBefore('?').lowercase(Locale.ROOT)
        return path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".jpeg") ||
            path.endsWith(".webp") || path.endsWith(".gif")
    }
}
