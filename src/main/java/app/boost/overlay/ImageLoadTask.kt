/*
 * Decodes an image file, rounds it and caches it. It first checks IconLoader.lruCache by a
 * file-identity key; on a miss it subsamples and decodes the file, rounds it to 248x148 with 32 px
 * corners and stores the result. The bitmap, or null on any failure, is always posted to
 * IconLoader.mainHandler as an IconLoadTask.
 */
package app.boost.overlay

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.tasks.IconLoadTask
import app.ui.misc.BitmapShapes
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.ui.common.RoundedImageView
import java.io.File

/**
 * Decodes, rounds and caches an image file off the main thread, then posts the result back.
 */
class ImageLoadTask(
    val path: String,
    val cacheKey: String?,
    val imageView: RoundedImageView,
    val item: AppItem?,
    val icons: app.iconloader.IconLoader,
    val callback: () -> Unit
) : Runnable {

    override fun run() {
        val bitmap: Bitmap? = try {
            val file = File(path)
            if (!file.isFile) {
                null
            } else {
                // The key includes modification time and size, so a replaced file misses the cache
                // instead of reusing the old bitmap.
                val fileKey = "${file.absolutePath}:${file.lastModified()}:${file.length()}"
                val cached = IconLoader.lruCache[fileKey]
                if (cached != null) {
                    cached
                } else {
                    var targetW = 248
                    var targetH = 148
                    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeFile(file.absolutePath, options)
                    var inSampleSize = 1
                    // Doubles inSampleSize while the next halving still covers 248x148; a 1000x600
                    // file gets 4 and decodes at 250x150.
                    while (options.outWidth / (inSampleSize * 2) >= targetW &&
                        options.outHeight / (inSampleSize * 2) >= targetH
                    ) {
                        inSampleSize *= 2
                    }
                    options.inJustDecodeBounds = false
                    options.inSampleSize = inSampleSize
                    val raw = BitmapFactory.decodeFile(file.absolutePath, options)
                    if (raw == null) {
                        null
                    } else {
                        val roundedRadius = 32f
                        BitmapShapes.createRoundedBitmap(raw, roundedRadius, targetW, targetH).also {
                            IconLoader.lruCache.put(fileKey, it)
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // Any Throwable, including out-of-memory errors, becomes null, so the IconLoadTask is
            // still posted.
            null
        }
        IconLoader.mainHandler.post(IconLoadTask(bitmap, cacheKey, imageView, item, icons, callback))
    }
}
