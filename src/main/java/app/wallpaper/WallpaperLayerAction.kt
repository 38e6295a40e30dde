/*
 * Runnable that invokes the layer's first-frame callback for action 0 and hands the layer to
 * runPunchThroughCallback for any other value.
 */
package app.wallpaper

import com.sydavex.launcher.platform.wallpaper.VideoWallpaperLayer

class WallpaperLayerAction(val action: Int, val layer: VideoWallpaperLayer) : Runnable {
    override fun run() {
        when (action) {
            0 -> {
                layer.firstFrameCallback?.invoke()
            }
            else -> {
                VideoWallpaperLayer.runPunchThroughCallback(layer)
            }
        }
    }
}
