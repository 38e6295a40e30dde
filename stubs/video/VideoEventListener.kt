/*
 * Stand-in for the player library's shrunk video event dispatcher (ExoPlayer's
 * VideoRendererEventListener and its EventDispatcher) under the names TaskRunnable kinds 2 and 3
 * use: SurfaceBinding.player = the listener the dispatcher posts to, told when a frame was
 * rendered to a surface and when the input timeline changed.
 */
package video

import android.view.Surface
import playback.Timeline

interface VideoEventListener {
    fun onSurfaceRendered(surface: Surface)

    fun onInputChanged(timeline: Timeline)

    class SurfaceBinding(@JvmField val player: VideoEventListener)
}
