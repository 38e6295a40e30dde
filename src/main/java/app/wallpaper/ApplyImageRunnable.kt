/*
 * Loads the file into the view with the given rounding only when the view's tag still equals key
 * and the file is not null, so a view reused for another image skips a stale result.
 */
package app.wallpaper

import android.widget.ImageView
import java.io.File

class ApplyImageRunnable(
    val target: ImageView,
    val key: String,
    val file: File?,
    val circle: Boolean,
    val radius: Float,
) : Runnable {
    override fun run() {
        if (target.getTag(2131362043) == key && file != null) {
            WallpaperImageLoader.loadWithRadius(file, target, circle, radius)
        }
    }
}
