/*
 * Once the MediaPlayer is prepared, starts playback, shows its formatted duration, switches the
 * button to the pause icon and starts the overlay's progress loop.
 */
package app.ui.tasks

import app.filebrowser.MediaUtils
import android.media.MediaPlayer
import com.sydavex.launcher.R
import com.sydavex.launcher.ui.tools.filemanager.viewers.AudioPlayerOverlay

class PreparedListener(private val overlay: AudioPlayerOverlay) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer?) {
        mp!!.start()
        overlay.durationText.text = MediaUtils.formatDuration(mp.duration)
        overlay.playButton.setImageResource(R.drawable.ic_music_pause)

        // Removing first keeps only one progress loop running if this fires again.
        overlay.handler.removeCallbacks(overlay.progressUpdater)
        overlay.handler.post(overlay.progressUpdater)
    }
}
