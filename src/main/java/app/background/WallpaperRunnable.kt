/*
 * Runs deferred wallpaper-screen work: kind 0 reloads the wallpapers and then updates the layout,
 * while any other kind shows the upload-success toast and refreshes the list with no position.
 */
package app.background

import com.sydavex.launcher.ui.tools.WallpaperScreen

/**
 * 刷新列表 Runnable，通过 WallpaperScreen post。
 */
internal class WallpaperRunnable(
    val screen: WallpaperScreen,
    val kind: Int
) : Runnable {

    companion object {
        const val KIND_UPDATE_LAYOUT = 0
        const val KIND_REFRESH_LIST = 1
    }

    override fun run() {
        when (kind) {
            KIND_UPDATE_LAYOUT -> {
                screen.refreshList(null)
                screen.requestLayout()
            }
            else -> {
                screen.showToast("壁纸上传成功，已存入「我的壁纸」")
                screen.refreshList(null)
            }
        }
    }
}
