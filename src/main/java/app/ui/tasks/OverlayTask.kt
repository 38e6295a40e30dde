/*
 * Runnable that acts on an AudioPlayerOverlay when run: mode 0 requests focus, and any other mode
 * closes it.
 */
package app.ui.tasks

import com.sydavex.launcher.ui.tools.filemanager.viewers.AudioPlayerOverlay

/**
 * 在 AudioPlayerOverlay 上执行的动作。
 * mode=0: requestFocus()
 * 其他值: close()
 */
class OverlayTask(
    private val overlay: AudioPlayerOverlay,
    private val mode: Int
) : Runnable {
    override fun run() {
        if (mode == 0) {
            overlay.requestFocus()
        } else {
            overlay.close()
        }
    }
}
