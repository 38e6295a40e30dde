/*
 * Deletes the wallpaper file held in the view's tag on long press, shows a toast and refreshes the
 * list at this position.
 */
package app.background

import android.view.View
import app.wallpaper.WallpaperUtils
import com.sydavex.launcher.ui.tools.WallpaperScreen
import java.io.File

/**
 * 壁纸删除长按监听器。
 */
internal class WallpaperDeleteLongClickListener(
    val screen: WallpaperScreen,
    val position: Int
) : View.OnLongClickListener {

    override fun onLongClick(view: View): Boolean {
        // A view without a File tag leaves the long press unconsumed.
        val file = view.tag as? File ?: return false
        WallpaperUtils.deleteWallpaperFile(screen.context, file, screen.preferences)
        screen.showToast("已删除壁纸")
        screen.refreshList(position)
        return true
    }
}
