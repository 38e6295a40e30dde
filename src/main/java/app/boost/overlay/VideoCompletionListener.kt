/*
 * When playback ends, a system boot closes the host through dismissSafely; otherwise the video
 * seeks to 0 and plays again.
 */
package app.boost.overlay

import android.media.MediaPlayer
import android.widget.VideoView

internal class VideoCompletionListener(
    private val isSystemBoot: Boolean,
    private val host: SplashDialog,
    private val videoView: VideoView
) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer) {
        if (isSystemBoot) {
            host.dismissSafely()
        } else {
            videoView.seekTo(0)
            videoView.start()
        }
    }
}
