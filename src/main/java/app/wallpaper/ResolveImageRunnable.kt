/*
 * Resolves the path to a local file the same two ways, then posts an ApplyImageRunnable to
 * WallpaperImageLoader's main handler, passing null when no file was found.
 */
package app.wallpaper

import android.widget.ImageView

class ResolveImageRunnable(
    val target: ImageView,
    val path: String,
    val key: String,
    val circle: Boolean,
    val radius: Float,
) : Runnable {
    override fun run() {
        val local = WallpaperImageLoader.findLocalFile(target.context.applicationContext, path)
            ?: WallpaperUtils.getLocalWallpaper(target.context.applicationContext, path)
        WallpaperImageLoader.mainHandler.post(ApplyImageRunnable(target, key, local, circle, radius))
    }
}
