/*
 * Stand-ins for shrunk ExoPlayer names that the video wallpaper code uses, as a thin layer over
 * the ExoPlayer 2.19.1 that the build serves: N_2 = the player (r = its video size as q x r,
 * y() = duration, m() = play), G_2.a_2 = the player's event listener (k = error, o = state change,
 * c = first frame, ...; N_2 feeds it from a real Player.Listener), E_2 = PlaybackParameters,
 * v_2 = MediaItem, d_2.b_2 = ListenerSet.Event (a = deliver to one listener); on N_2 also s = the
 * Surface set for video, U() = the application-thread check, J() = clear that surface, and the
 * steps of handing it a new surface (also named player.VideoPlayer): checkThread, clearSurfaceCallbacks,
 * sendRendererMessage, applySurface and notifySurfaceSize, which run the served player's private
 * removeSurfaceCallbacks, sendRendererMessage, setVideoOutputInternal and maybeNotifySurfaceSizeChanged.
 */
package D0

import android.content.Context
import android.os.Looper
import android.view.Surface
import android.view.SurfaceView
import android.view.TextureView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player

class N_2(context: Context) {
    @JvmField
    val exo: ExoPlayer = ExoPlayer.Builder(context.applicationContext).build()

    /** Width (q) and height (r) of the playing video. */
    class VideoSize(@JvmField val q: Int, @JvmField val r: Int)

    val r: VideoSize?
        get() = exo.videoFormat?.let { VideoSize(it.width, it.height) }

    fun y(): Long = exo.duration

    fun m() = exo.play()

    fun setSource(uri: String, loop: Boolean) {
        exo.setMediaItem(MediaItem.fromUri(uri))
        exo.repeatMode = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
    }

    fun setSurface(surfaceView: SurfaceView?, textureView: TextureView?) {
        if (surfaceView != null) exo.setVideoSurfaceView(surfaceView) else if (textureView != null) exo.setVideoTextureView(textureView)
    }

    fun addListener(listener: G_2.a_2) {
        exo.addListener(Bridge(listener))
    }

    fun release() = exo.release()

    @JvmField
    var s: Surface? = null

    fun U() = check(Looper.myLooper() == exo.applicationLooper) { "Player is accessed on the wrong thread" }

    fun J() {
        s?.let { exo.clearVideoSurface(it) }
        s = null
    }

    fun checkThread() = U()

    fun clearSurfaceCallbacks() {
        callPlayer("removeSurfaceCallbacks")
    }

    fun sendRendererMessage(trackType: Int, messageType: Int, payload: Any?) {
        callPlayer("sendRendererMessage", Int::class.javaPrimitiveType!! to trackType, Int::class.javaPrimitiveType!! to messageType, Any::class.java to payload)
    }

    /** Makes surface the video output; a surface the player owns is released when replaced. */
    fun applySurface(surface: Surface?, ownsSurface: Boolean) {
        callPlayer("setVideoOutputInternal", Any::class.java to surface)
        if (ownsSurface) exo.javaClass.getDeclaredField("ownedSurface").apply { isAccessible = true }.set(exo, surface)
        s = surface
    }

    fun notifySurfaceSize(width: Int, height: Int) {
        callPlayer("maybeNotifySurfaceSizeChanged", Int::class.javaPrimitiveType!! to width, Int::class.javaPrimitiveType!! to height)
    }

    private fun callPlayer(name: String, vararg args: Pair<Class<*>, Any?>) {
        exo.javaClass.getDeclaredMethod(name, *args.map { it.first }.toTypedArray()).apply { isAccessible = true }
            .invoke(exo, *args.map { it.second }.toTypedArray())
    }

    /** Hands the real player's events to a listener under its shrunk method names. */
    private class Bridge(private val listener: G_2.a_2) : Player.Listener {
        override fun onPlayerError(error: PlaybackException) =
            listener.k(error as? ExoPlaybackException ?: ExoPlaybackException.createForUnexpected(RuntimeException(error), error.errorCode))

        @Deprecated("Deprecated in ExoPlayer")
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) = listener.o(playbackState, playWhenReady)

        override fun onTimelineChanged(timeline: com.google.android.exoplayer2.Timeline, reason: Int) = listener.v(reason)

        override fun onIsLoadingChanged(isLoading: Boolean) = listener.l(isLoading)

        override fun onRepeatModeChanged(repeatMode: Int) = listener.j(repeatMode)

        override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) = listener.N(shuffleModeEnabled)

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) = listener.h(mediaItem?.let { v_2(it) }, reason)

        override fun onPositionDiscontinuity(reason: Int) = listener.f(reason)

        override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) = listener.g(playbackSuppressionReason)

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) = listener.r(E_2(playbackParameters))

        override fun onIsPlayingChanged(isPlaying: Boolean) = listener.D(isPlaying)

        override fun onRenderedFirstFrame() = listener.c()

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) = listener.q(reason, playWhenReady)
    }

    companion object {
        /** ExoPlayer's "unknown time" value, which y() gives before the duration is known. */
        const val TIME_UNSET: Long = C.TIME_UNSET
    }
}

class G_2 {
    interface a_2 {
        fun k(error: ExoPlaybackException)
        fun o(playbackState: Int, playWhenReady: Boolean)
        fun v(reason: Int)
        fun t(trackGroups: com.google.android.exoplayer2.source.TrackGroupArray?, trackSelections: com.google.android.exoplayer2.trackselection.TrackSelectionArray?)
        fun l(isLoading: Boolean)
        fun j(reason: Int)
        fun N(enabled: Boolean)
        fun h(mediaItem: v_2?, reason: Int)
        fun f(reason: Int)
        fun g(reason: Int)
        fun r(parameters: E_2?)
        fun D(isPlaying: Boolean)
        fun c()
        fun q(reason: Int, enabled: Boolean)
    }
}

class E_2(@JvmField val parameters: PlaybackParameters)

class v_2(@JvmField val mediaItem: MediaItem)

class d_2 {
    fun interface b_2 {
        fun a(listener: G_2.a_2)
    }
}
