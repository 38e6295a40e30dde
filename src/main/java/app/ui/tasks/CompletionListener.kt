/*
 * When playback completes, posts an OverlayTask with mode 1 to the overlay's handler, which closes
 * the overlay.
 */
package app.ui.tasks

import android.media.MediaPlayer
import com.sydavex.launcher.ui.tools.filemanager.viewers.AudioPlayerOverlay

class CompletionListener(private val overlay: AudioPlayerOverlay) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer?) {
        overlay.handler.post(OverlayTask(overlay, 1))
    }
}
