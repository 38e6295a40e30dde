/*
 * Decoded icon and logo files kept in memory for the home top bar. Entries are keyed by
 * "path|lastModified|length", so a replaced file is decoded again instead of showing the old image.
 */
package util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.File

object IconBitmapCache {
    /** Weighed in KB, 8 MB in all. */
    val memory: LruCache<String, Bitmap> = object : LruCache<String, Bitmap>(8 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }

    fun keyFor(file: File): String = "${file.absolutePath}|${file.lastModified()}|${file.length()}"

    /** Returns the cached bitmap of the file, or decodes it (null when it cannot be read). */
    fun load(path: String): Bitmap? {
        val file = File(path)
        if (!file.isFile) return null
        val key = keyFor(file)
        memory.get(key)?.takeIf { !it.isRecycled }?.let { return it }
        val bitmap = BitmapFactory.decodeFile(path) ?: return null
        memory.put(key, bitmap)
        return bitmap
    }
}
