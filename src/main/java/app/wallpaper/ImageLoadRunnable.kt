/*
 * Resolves a path to a local file, first through WallpaperImageLoader and then WallpaperUtils, and
 * returns silently if neither finds one. Otherwise it builds a Glide request for that file and
 * passes it a target of the given size; any Throwable raised meanwhile is swallowed.
 */
package app.wallpaper

import android.content.Context
import android.graphics.drawable.Drawable

class ImageLoadRunnable(val context: Context, val path: String, val width: Int, val height: Int) : Runnable {
    override fun run() {
        val local = WallpaperImageLoader.findLocalFile(context.applicationContext, path)
            ?: WallpaperUtils.getLocalWallpaper(context.applicationContext, path)
            ?: return
        try {
            val request = com.bumptech.glide.Glide.with(context.applicationContext).asDrawable()
                .load(local).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA)
            // Sizes below 1 are raised to 1, so a width or height of 0 or less still gives a
            // positive target size.
            val w = if (width < 1) 1 else width
            val h = if (height < 1) 1 else height
            request.preload(w, h)
        } catch (ignored: Throwable) {
        }
    }
}
