/*
 * On a playback error, releases the player, closes the overlay and shows a short toast.
 */
package app.ui.tasks

import android.media.MediaPlayer
import android.widget.Toast
import com.sydavex.launcher.ui.tools.filemanager.viewers.AudioPlayerOverlay

class ErrorListener(private val overlay: AudioPlayerOverlay) : MediaPlayer.OnErrorListener {
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        overlay.releasePlayer()
        overlay.close()
        Toast.makeText(overlay.context, "无法播放该音频，请使用外部应用打开", Toast.LENGTH_SHORT).show()
        // Returning true marks the error as handled, so the completion listener is not called as
        // well.
        return true
    }
}
