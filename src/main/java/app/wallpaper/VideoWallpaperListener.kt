/*
 * Forwards one player's events into its VideoWallpaperLayer, and acts only while the layer's
 * requestId and player still match the ones captured at construction. When an error arrives, it
 * retries with the next fallback source or, if none is left, releases the player. When playback
 * state 3 is first reported, it configures the layer once and starts the progress ticker and a
 * delayed follow-up task.
 */
package app.wallpaper

import D0.E_2
import D0.G_2
import D0.N_2
import D0.v_2
import com.google.android.exoplayer2.ExoPlaybackException
import com.sydavex.launcher.platform.wallpaper.VideoWallpaperLayer
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray

/** Wires each ExoPlayer's events into VideoWallpaperLayer. */
internal class VideoWallpaperListener(
    private val sequence: Int,
    private val layer: VideoWallpaperLayer,
    private val player: N_2,
    private val sourceIndex: Int,
    private val fallbackSources: List<String>
) : G_2.a_2 {

    override fun k(error: ExoPlaybackException) {
        // Callbacks from a replaced player or from a request superseded by a newer requestId are
        // dropped, so a late event cannot disturb the current wallpaper.
        if (sequence != layer.requestId || layer.player !== player) return
        // sourceIndex counts from zero: with three fallback sources, an error at index 1 posts a
        // retry for index 2, while an error at index 2 falls through to release.
        if (sourceIndex + 1 < fallbackSources.size) {
            layer.post(NextSourceTask(sequence, layer, fallbackSources, sourceIndex))
            return
        }
        // No fallback source left: release the player.
        layer.pendingNext = true
        layer.releasePlayer()
        layer.post(WallpaperLayerTask(sequence, 4, layer))
    }

    override fun o(playbackState: Int, playWhenReady: Boolean) {
        if (sequence != layer.requestId || layer.player !== player) return
        when (playbackState) {
            3 -> {
                // The playing flag makes this setup run once per player, even if state 3 is
                // reported again.
                if (!layer.playing) {
                    layer.playing = true
                    // A missing video size becomes 0, which skips the aspect adjustment below.
                    val videoWidth = player.r?.q ?: 0
                    val videoHeight = player.r?.r ?: 0
                    val duration = player.y()
                    if (duration != -9223372036854775807L) {
                        duration.compareTo(0L)
                    }
                    layer.applyVolume()
                    if (videoWidth > 0 && videoHeight > 0 && layer.useSurfaceView) {
                        VideoWallpaperLayer.applyVideoAspect(videoWidth, videoHeight, layer)
                    }
                    if (!layer.paused) {
                        // Removing any queued ticker before posting it again keeps only one
                        // progressTicker chain running, and -1 forces the next tick to treat the
                        // position as new.
                        layer.lastPositionSec = -1
                        layer.removeCallbacks(layer.progressTicker)
                        layer.post(layer.progressTicker)
                    }
                    player.m()
                    // The follow-up is posted 400 ms later and carries the same sequence as this
                    // request.
                    layer.postDelayed(
                        WallpaperLayerTask(sequence, 3, layer),
                        400L
                    )
                }
            }
            else -> Unit
        }
    }

    override fun v(reason: Int) {}

    override fun t(trackGroups: TrackGroupArray?, trackSelections: TrackSelectionArray?) {}

    override fun l(isLoading: Boolean) {}

    override fun j(reason: Int) {}

    override fun N(enabled: Boolean) {}

    override fun h(mediaItem: v_2?, reason: Int) {}

    override fun f(reason: Int) {}

    override fun g(reason: Int) {}

    override fun r(parameters: E_2?) {}

    override fun D(isPlaying: Boolean) {}

    override fun c() {}

    override fun q(reason: Int, enabled: Boolean) {}
}
