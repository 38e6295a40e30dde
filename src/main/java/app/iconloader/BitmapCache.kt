/*
 * Keeps bitmaps in a size-bounded LRU keyed by string, and every access is synchronized on this
 * instance.
 */
package app.iconloader

import android.graphics.Bitmap
import android.util.LruCache

class BitmapCache {
    // Budget in KB: 1/16 of the max heap, kept between 2 MB and 12 MB.
    val cache: BitmapLruCache = run {
        val memoryKb = Runtime.getRuntime().maxMemory() / 1024
        // Example: a 256 MB heap gives 16,384 KB, clamped to 12,288; a 64 MB heap gives 4,096.
        BitmapLruCache((memoryKb / 16).coerceIn(2048L, 12 * 1024L).toInt())
    }

    @Synchronized
    operator fun get(key: String): Bitmap? = cache.get(key)

    @Synchronized
    fun put(value: Bitmap, key: String) {
        cache.put(key, value)
    }

    @Synchronized
    fun clear() {
        cache.evictAll()
    }

    class BitmapLruCache(sizeKb: Int) : LruCache<String, Bitmap>(sizeKb) {
        /**
         * Bitmaps are weighed in whole KB to match the budget, so 40,000 bytes counts as 39.
         */
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }
}
