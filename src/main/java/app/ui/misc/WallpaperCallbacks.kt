/*
 * Callbacks for wallpaper loads that are made only to warm the caches: the picture is dropped.
 */
package app.ui.misc

import android.graphics.Bitmap

object NoOpBitmapCallback {
    val BACKGROUND_NOOP: (Bitmap?) -> Unit = {}
    val BUILTIN_NOOP: (Bitmap?) -> Unit = {}
}

object WallpaperLoadCallback {
    val VIDEO_FRAME: (Bitmap) -> Unit = {}
    val DEFAULT_ART: (Bitmap?) -> Unit = {}
}
