/*
 * Applies a loaded bitmap to an ImageView as a rounded image through
 * AllAppsScreen.setRoundedBitmap once loading has finished.
 */
package app.dialog

import android.graphics.Bitmap
import android.widget.ImageView
import com.sydavex.launcher.ui.apps.AllAppsScreen

class BitmapTagRunnable(
    @JvmField val bitmap: Bitmap?,
    @JvmField val imageView: ImageView,
    @JvmField val cacheKey: String,
    @JvmField val screen: AllAppsScreen,
    @JvmField val cornerRadius: Float,
) : Runnable {
    override fun run() {
        val view = imageView
        val loadedBitmap = bitmap
        // Only apply the bitmap if the view still shows the entry it was loaded for
        if (loadedBitmap != null && view.getTag() == cacheKey) {
            // A view whose tag now holds another cacheKey was rebound during loading and keeps its
            // image. A null bitmap changes nothing.
            AllAppsScreen.setRoundedBitmap(view, loadedBitmap, cornerRadius)
        }
    }
}
