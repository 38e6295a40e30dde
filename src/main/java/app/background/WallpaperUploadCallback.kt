/*
 * Listens to PushServer. When a file of type "wallpaper" or "file" is saved, it posts a list
 * refresh through the screen; other types, progress, messages and completion are ignored.
 */
package app.background

import app.jank.PushServer
import com.sydavex.launcher.ui.tools.WallpaperScreen
import java.io.File

/**
 * 壁纸上传回调监听器。
 */
internal class WallpaperUploadCallback(
    val screen: WallpaperScreen
) : PushServer.PushListener {

    override fun onProgress(progress: Int) {
    }

    override fun onFileSaved(file: File, type: String) {
        if (type == "wallpaper" || type == "file") {
            screen.post(WallpaperRunnable(screen, WallpaperRunnable.KIND_REFRESH_LIST))
        }
    }

    override fun onMessage(message: String) {
    }

    override fun onDone() {
    }
}
