/*
 * Decodes an image file at reduced size: a bounds-only pass reads the dimensions, and the sample
 * size then doubles while both halved sides stay at least 212.
 */
package app.boost.overlay

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

internal object ThumbnailDecoder : (File) -> Bitmap? {
    override fun invoke(source: File): Bitmap? {
        val bounds = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeFile(source.absolutePath, bounds)

        val opts = BitmapFactory.Options().apply {
            var sample = 1
            val srcWidth = bounds.outWidth
            val srcHeight = bounds.outHeight
            // For example, 1920×1080 stops at sample 4 (480×270), since 8 would give a height of
            // 135; unreadable bounds leave the sample at 1.
            while (srcHeight / (sample * 2) >= 212 && srcWidth / (sample * 2) >= 212) {
                sample *= 2
            }
            inSampleSize = sample
        }
        return BitmapFactory.decodeFile(source.absolutePath, opts)
    }
}
