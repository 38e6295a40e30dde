/*
 * Runnable posted when a video source fails: while the request (seq) is still the layer's
 * current one, it plays the next source of the list after index.
 */
package app.wallpaper

import com.sydavex.launcher.platform.wallpaper.VideoWallpaperLayer

class NextSourceTask(
    private val seq: Int,
    private val layer: VideoWallpaperLayer,
    private val sources: List<String>,
    private val index: Int,
) : Runnable {
    override fun run() {
        if (seq != layer.requestId) return
        layer.tryPlaylistItem(sources, index + 1, seq)
    }
}
