/*
 * Runnable that puts a loaded bitmap into a rounded image view, then decides whether to complete
 * the load signal.
 */
package app.home.recommend

import android.graphics.Bitmap
import android.view.View
import app.ui.misc.BadgeBinder
import com.sydavex.launcher.ui.common.RoundedImageView
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder

class ImageApplyTask(val bitmap: Bitmap?, val host: HomeRecommendationBinder, val imageView: RoundedImageView, val cornerRadius: Float, val targetWidth: Int, val targetHeight: Int, val fitCenter: Boolean, val frame: FocusOutlineFrame, val fallbackBitmap: Bitmap?, val requireDrawable: Boolean, val onDone: BadgeBinder, val items: ArrayList<View>) :
    Runnable {
    override fun run() {
        val img = bitmap
        if (img != null && !img.isRecycled) {
            HomeRecommendationBinder.setRoundedBitmap(imageView, img, cornerRadius, targetWidth, targetHeight, fitCenter)
            HomeRecommendationBinder.restoreAndClear(items)
            frame.onContentInvalidated?.invoke()
        }
        // The signal stays pending when a fallback bitmap exists or a required drawable is still
        // missing. Otherwise it completes, even if the bitmap was null or recycled and nothing was
        // applied.
        if (fallbackBitmap != null || (requireDrawable && imageView.drawable == null)) {
            return
        }
        onDone.markContentReady()
    }
}
