/*
 * Puts a rounded-square copy of a loaded bitmap into a RoundedImageView, then runs onLoaded
 * whatever the outcome.
 */
package app.boost.overlay

import android.graphics.Bitmap
import app.ui.misc.BitmapShapes
import com.sydavex.launcher.ui.common.RoundedImageView

/**
 * Image load callback.
 *
 * Converts the bitmap to a rounded square, applies it to the RoundedImageView, and runs onLoaded.
 */
class RoundedBitmapLoadCallback(private val view: RoundedImageView, private val cornerRadius: Float, private val onLoaded: (() -> Unit)?, private val mode: Int) : (Bitmap?) -> Unit {
    override fun invoke(bitmap: Bitmap?) {
        when (mode) {
            0 -> {
                // A null or recycled bitmap leaves the current image as it is, but onLoaded still
                // runs, so callers are notified even when loading fails.
                if (bitmap != null && !bitmap.isRecycled) {
                    val rounded = BitmapShapes.createRoundedSquareBitmap(bitmap, cornerRadius, 160)
                    view.setImageBitmap(rounded)
                    // The view's own corner radius is set to 0, leaving the rounding to the
                    // converted bitmap.
                    view.cornerRadiusPx = 0f
                }
                onLoaded?.invoke()
            }
            else -> {
                if (bitmap != null && !bitmap.isRecycled) {
                    val rounded = BitmapShapes.createRoundedSquareBitmap(bitmap, cornerRadius, 160)
                    view.setImageBitmap(rounded)
                    view.cornerRadiusPx = 0f
                }
                onLoaded?.invoke()
            }
        }
    }
}
