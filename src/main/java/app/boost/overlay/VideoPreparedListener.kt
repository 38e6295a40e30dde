/*
 * Starts the splash video once it is prepared: it sets host.dismissed, mutes the video when
 * config.muted is set, and loops it unless isSysBoot is true.
 */
package app.boost.overlay

import android.media.MediaPlayer
import app.desktop.BootVideoConfig

internal class VideoPreparedListener(
    private val host: SplashDialog,
    private val config: BootVideoConfig,
    private val isSysBoot: Boolean
) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer) {
        host.dismissed = true
        if (config.muted) {
            mp.setVolume(0f, 0f)
        }
        mp.setLooping(!isSysBoot) // Loop only on normal launch
        mp.start()
    }
}
