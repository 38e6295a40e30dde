/*
 * Carries a deferred task for one of two owners and runs it later as a Runnable. Kind 0 takes a
 * view snapshot for a recommendation tile, and kind 1 finishes a wallpaper load for
 * VideoWallpaperLayer. The private constructor is reached only through the two typed constructors,
 * which fix kind and place each argument in owner, payload and text so that run() can cast them
 * back. token is compared with the layer's requestId so that results of superseded requests are
 * dropped.
 */
package app.home.recommend

import android.view.View
import android.widget.ImageView
import app.wallpaper.WallpaperUtils
import com.sydavex.launcher.platform.wallpaper.VideoWallpaperLayer
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder
import java.io.File

class DeferredRunnable private constructor(
    val kind: Int,
    val token: Int,
    val owner: Any?,
    val payload: Any?,
    val text: Any?,
) : Runnable {
    constructor(token: Int, text: ImageView, payload: FocusOutlineFrame, owner: HomeRecommendationBinder) :
        this(0, token, owner, payload, text)

    constructor(token: Int, owner: VideoWallpaperLayer, payload: File, text: String) :
        this(1, token, owner, payload, text)

    override fun run() {
        when (kind) {
            0 -> {
                val data = payload
                val token = token
                val text = text
                val owner = owner
                HomeRecommendationBinder.captureViewSnapshot(owner as HomeRecommendationBinder, data as FocusOutlineFrame, text as ImageView, token)
            }
            else -> {
                val data = payload
                val token = token
                val text = text
                val owner = owner
                val rs = owner as VideoWallpaperLayer
                val p = text as String
                // A token that no longer equals requestId means a newer request has started, so
                // only the loading flag is cleared and nothing is shown.
                if (token != rs.requestId) {
                    rs.cacheLoading = false
                } else {
                    rs.cacheLoading = false
                    val file = data as File
                    // When isVideoFile returns false the load is reported as failed: the surface
                    // view is hidden if it is in use, pendingNext is set, and
                    // playbackFailedCallback is called if present.
                    if (!WallpaperUtils.isVideoFile(file)) {
                        VideoWallpaperLayer.lastPathSegment(p)
                        if (rs.useSurfaceView) {
                            rs.surfaceView?.visibility = View.GONE
                        }
                        rs.pendingNext = true
                        rs.playbackFailedCallback?.invoke()
                    } else {
                        file.name
                        rs.ensureSurfaceView().visibility = View.VISIBLE
                        rs.currentPath = file.absolutePath
                        // Playback starts only once the surface is ready; otherwise only the
                        // visible surface view and currentPath are left set.
                        if (rs.surfaceReady) {
                            // The file is played as a one-item playlist from index 0, and token is
                            // passed along with it.
                            rs.tryPlaylistItem(listOf(file.absolutePath), 0, token)
                        } else {
                            file.name
                        }
                    }
                }
            }
        }
    }
}
