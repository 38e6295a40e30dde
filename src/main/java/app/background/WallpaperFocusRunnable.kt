/*
 * Work for the wallpaper screen that either hands focus to a card or refreshes that card,
 * depending on mode.
 */
package app.background

import android.view.View
import com.sydavex.launcher.ui.tools.WallpaperScreen

/**
 * 壁纸库卡片焦点恢复 / 刷新操作：
 *
 * - mode=0：当前没有焦点或焦点落在根容器上时，把焦点交给目标 View。
 * - 其他模式：刷新目标卡片。
 *
 * @param screen 壁纸界面
 * @param view 目标 View
 * @param mode 操作模式
 */
internal class WallpaperFocusRunnable(
    private val screen: WallpaperScreen,
    private val view: View?,
    private val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                val focused = screen.findFocus()
                // Focus that already sits on any view other than the restore button is kept, so
                // this only fills a gap and never takes focus from another view.
                if ((focused == null || focused == screen.restoreContainer) && view != null) {
                    view.requestFocus()
                }
            }

            else -> {
                screen.ensureFocusVisible(view!!)
            }
        }
    }
}
