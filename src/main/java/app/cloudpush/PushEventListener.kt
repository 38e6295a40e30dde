/*
 * Reacts only to saved files and ignores messages, progress and completion. Wallpaper and
 * screensaver files are never queued. Other files are also skipped when the screen from
 * pushRequests is the wallpaper, screensaver or file manager screen. Otherwise fileSink is called
 * and the file is queued on the transfer overlay.
 */
package app.cloudpush

import app.jank.PushServer
import com.sydavex.launcher.domain.LauncherScreen
import com.sydavex.launcher.ui.tools.filemanager.push.IncomingFilePushHost
import java.io.File

internal class PushEventListener(
    private val host: IncomingFilePushHost,
) : PushServer.PushListener {
    override fun onMessage(message: String) {
    }

    override fun onProgress(percent: Int) {
    }

    override fun onDone() {}

    override fun onFileSaved(file: File, type: String) {
        val screen = host.pushRequests()
        if (type.equals("wallpaper", ignoreCase = true) ||
            type.equals("screensaver", ignoreCase = true))
            return
        when (screen) {
            LauncherScreen.WALLPAPER,
            LauncherScreen.SCREENSAVER,
            LauncherScreen.FILE_MANAGER,
            -> Unit
            else -> {
                host.fileSink()
                host.transferOverlay.queueFile(file)
            }
        }
    }

}
