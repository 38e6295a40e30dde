/*
 * Runnable that carries a playback request's generation number and a kind code for a
 * VideoWallpaperLayer. It acts only while generation still equals layer.requestId, so tasks from
 * superseded requests do nothing. Kind 3 reports the first frame, and every other kind invokes the
 * playback-failed callback.
 */
package app.wallpaper

import com.sydavex.launcher.platform.wallpaper.VideoWallpaperLayer

class WallpaperLayerTask(val generation: Int, val kind: Int, val layer: VideoWallpaperLayer) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                if (generation == layer.requestId) {
                    layer.playbackFailedCallback?.invoke()
                }
            }
            1 -> {
                if (generation == layer.requestId) {
                    layer.playbackFailedCallback?.invoke()
                }
            }
            2 -> {
                if (generation == layer.requestId) {
                    layer.playbackFailedCallback?.invoke()
                }
            }
            3 -> {
                // Checking and then setting ready makes this fire at most once per request, and
                // only while the layer is playing.
                if (generation == layer.requestId && layer.playing && !layer.ready) {
                    layer.ready = true
                    VideoWallpaperLayer.lastPathSegment(layer.currentPath)
                    layer.post(WallpaperLayerAction(0, layer))
                }
            }
            else -> {
                if (generation == layer.requestId) {
                    layer.playbackFailedCallback?.invoke()
                }
            }
        }
    }
}
