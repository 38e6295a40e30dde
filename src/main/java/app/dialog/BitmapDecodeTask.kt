/*
 * Decodes in two passes, reading the bounds first and then the pixels. The result goes to the
 * view's message queue, so the ImageView is only touched through post.
 */
package app.dialog

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import com.sydavex.launcher.ui.apps.AllAppsScreen

/**
 * Decodes the image at [path], downsampled to fit 1088 x 496, stores it in the cache of
 * [AllAppsScreen] under [cacheKey] and posts the result to [imageView] through [BitmapTagRunnable].
 */
class BitmapDecodeTask(
    private val path: String?,
    private val config: Bitmap.Config,
    private val cacheKey: String,
    private val imageView: ImageView,
    private val screen: AllAppsScreen,
    private val desiredWidth: Float,
) : Runnable {
    override fun run() {
        val bitmap: Bitmap? = try {
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, options)
            var sample = 1
            // The sample doubles until both sides fit. For example, a 4000 x 3000 image needs
            // sample 8, giving 500 x 375.
            while (options.outWidth / sample > 1088 || options.outHeight / sample > 496) sample *= 2
            val decodeOpts = BitmapFactory.Options().apply {
                inSampleSize = sample.coerceAtLeast(1)
                inPreferredConfig = config
            }
            BitmapFactory.decodeFile(path, decodeOpts)
        } catch (e: Throwable) { null }

        // A failed decode is not cached, but the null result is still posted so the view gets an
        // answer.
        if (bitmap != null) AllAppsScreen.bitmapCache.put(cacheKey, bitmap)
        imageView.post(BitmapTagRunnable(bitmap, imageView, cacheKey, screen, desiredWidth))
    }
}
