/*
 * Any playback error closes the host; returning true marks the error as handled, so no completion
 * callback follows.
 */
package app.boost.overlay

import android.media.MediaPlayer

internal class VideoErrorListener(
    private val host: SplashDialog
) : MediaPlayer.OnErrorListener {
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        host.dismissSafely()
        return true
    }
}
