/*
 * Calls the screen's card refresh with the held view; a null view is accepted at construction but
 * throws a NullPointerException when run executes.
 */
package app.background

import android.view.View
import com.sydavex.launcher.ui.tools.WallpaperScreen

/**
 * 延迟刷新壁纸库中的一张卡片。
 *
 * @param screen 壁纸界面
 * @param view 需要刷新的卡片 View
 * @param mode 创建时的模式，各模式行为相同
 */
internal class WallpaperCardRunnable(
    private val screen: WallpaperScreen,
    private val view: View?,
    private val mode: Int
) : Runnable {
    override fun run() {
        screen.ensureFocusVisible(view!!)
    }
}
