/*
 * The audio overlay's progress tick: copies the player's position and length into the labels and
 * the track, then runs again in 500 ms while the player is still playing. It stops by itself once
 * the player is released.
 */
package com.sydavex.launcher.ui.tools.filemanager.viewers

import app.filebrowser.MediaUtils

class ProgressUpdater(private val overlay: AudioPlayerOverlay) : Runnable {
    override fun run() {
        val player = overlay.mediaPlayer ?: return
        val position = runCatching { player.currentPosition }.getOrDefault(0)
        val duration = runCatching { player.duration }.getOrDefault(0)
        overlay.currentTimeText.text = MediaUtils.formatDuration(position)
        if (duration > 0) {
            overlay.durationText.text = MediaUtils.formatDuration(duration)
            overlay.progressBar.progress = (position.toFloat() / duration).coerceIn(0f, 1f)
            overlay.progressBar.invalidate()
        }
        if (runCatching { player.isPlaying }.getOrDefault(false)) overlay.handler.postDelayed(this, 500L)
    }
}
