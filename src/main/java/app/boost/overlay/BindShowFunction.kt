/*
 * Forwards each bitmap, null included, to IconLoader.showCachedBitmap with the bound view and
 * callback.
 */
package app.boost.overlay

import android.graphics.Bitmap
import com.sydavex.launcher.ui.common.RoundedImageView

/**
 * Hands a loaded bitmap on to [IconLoader.showCachedBitmap] for the bound view.
 */
class BindShowFunction(
    val view: RoundedImageView,
    val callback: () -> Unit
) : (Bitmap?) -> Unit {
    override fun invoke(bitmap: Bitmap?) {
        IconLoader.showCachedBitmap(view, callback, bitmap)
    }
}
