/*
 * Two LRU caches avoid decoding the same image twice: resource drawables are kept as
 * ConstantStates and rebuilt on each hit, and file bitmaps are keyed by path, modification time
 * and length. Both decoders halve size by powers of two while each side stays at least 384 px.
 */
package app.ui.misc

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.LruCache
import android.util.TypedValue
import androidx.core.content.ContextCompat
import java.io.File

/**
 * Process-wide caches: [Drawable.ConstantState]s by resource id, and decoded bitmap files by path
 * and file metadata.
 */
object DrawableCache {
    /**
     * The limit counts entries (160) because sizeOf is not overridden here.
     */
    private val drawableStates = LruCache<Int, Drawable.ConstantState>(160)

    /** Load a resource drawable (downsampling large rasters) and cache its constant state. */
    fun loadDrawable(context: Context, resId: Int): Drawable? {
        if (resId == 0) return null
        drawableStates.get(resId)?.let { return it.newDrawable(context.resources) }
        // Falls back to the plain resource load when the downsampling decoder throws or returns null;
        // null if both do.
        val drawable = runCatching { decodeResourceDrawable(context, resId) }.getOrNull()
            ?: runCatching { ContextCompat.getDrawable(context, resId) }.getOrNull()
            ?: return null
        // Drawables without a constant state are returned uncached and rebuilt on every call.
        drawable.constantState?.let { drawableStates.put(resId, it) }
        return drawable
    }

    /** Bitmaps keyed by path, modification time and length, limited to 6 MiB of pixel data. */
    private val bitmapCache = SizedBitmapCache()

    fun decodeCached(file: File, decode: (File) -> Bitmap?): Bitmap? {
        if (!file.isFile) return null
        // Editing a file changes its mtime or length and so its key; the old entry just ages out.
        val key = "${file.absolutePath}|${file.lastModified()}|${file.length()}"
        bitmapCache.get(key)?.takeIf { !it.isRecycled }?.let { return it }
        val bitmap = runCatching { decode(file) }.getOrNull() ?: return null
        bitmapCache.put(key, bitmap)
        return bitmap
    }

    fun loadBitmapFile(path: String): Bitmap? = decodeCached(File(path)) { file ->
        // Halve the size while both sides stay at least 384 px.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        var sample = 1
        // A 2000×1500 image: 1000×750 passes, 500×375 fails, so sample stays 2.
        while (bounds.outWidth / (sample * 2) >= 384 && bounds.outHeight / (sample * 2) >= 384) sample *= 2
        BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    private class SizedBitmapCache : LruCache<String, Bitmap>(6291456) {
        /**
         * A bitmap above the 6291456-byte budget is evicted right after put, so it is returned but
         * never reused.
         */
        override fun sizeOf(key: String, value: Bitmap) = value.rowBytes * value.height
    }

    /** Resolve XML resources directly and downsample large raster resources. */
    private fun decodeResourceDrawable(context: Context, resId: Int): Drawable? {
        val resources = context.applicationContext.resources
        // A resource with no file name or an .xml file is not a raster, so it skips the bounds
        // decode.
        if (TypedValue().also { resources.getValue(resId, it, true) }.string?.toString().orEmpty().let { it.isEmpty() || it.endsWith(".xml") }) {
            return ContextCompat.getDrawable(context, resId)
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeResource(resources, resId, bounds)
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= 384 && bounds.outHeight / (sample * 2) >= 384) sample *= 2
        if (sample == 1) return ContextCompat.getDrawable(context, resId)
        return BitmapFactory.decodeResource(resources, resId, BitmapFactory.Options().apply { inSampleSize = sample })?.let { BitmapDrawable(resources, it) }
    }
}
