/*
 * Applies a rounded-square copy of a delivered bitmap to a RoundedImageView and zeroes the view's
 * own corner radius.
 */
package app.boost.overlay

import android.graphics.Bitmap
import app.ui.misc.BitmapShapes
import com.sydavex.launcher.ui.common.RoundedImageView

/**
 * Lambda for rounded icon set.
 *
 * Converts the bitmap to a rounded square, applies it to the RoundedImageView with a zero corner radius, and runs onLoaded.
 */
class RoundedBitmapSetCallback(private val view: RoundedImageView, private val cornerRadius: Float, private val onLoaded: (() -> Unit)?) : (Bitmap?) -> Unit {
    override fun invoke(it: Bitmap?) {
        if (it != null && !it.isRecycled) {
            val rounded = BitmapShapes.createRoundedSquareBitmap(it, cornerRadius, 160)
            view.setImageBitmap(rounded)
            view.cornerRadiusPx = 0f
        }
        // This runs even when the bitmap was null or recycled and nothing was set.
        onLoaded?.invoke()
    }
}
