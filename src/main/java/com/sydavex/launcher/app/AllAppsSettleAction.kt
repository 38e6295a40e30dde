/*
 * Finishes a switch onto the all-apps screen in a fixed order: icons, then the wallpaper host,
 * then the pending settle task, and finally the entry-column scroll. It reads the shared
 * LauncherState and the activity's wallpaper host, and PageTurnLogAction may run it after the
 * page-turn animation.
 */
package com.sydavex.launcher.app

import android.view.View
import com.sydavex.launcher.domain.LauncherScreen
import com.sydavex.launcher.domain.LauncherState
import com.sydavex.launcher.ui.apps.AllAppsScreen

/**
 * 切到所有应用屏后的收尾：补刷图标、处理已落定在所有应用屏的壁纸宿主、调度定位并对齐入口列。
 */
internal class AllAppsSettleAction(
    private val screen: AllAppsScreen,
    private val activity: LauncherActivity,
    private val restoring: Boolean,
    private val state: LauncherState,
    private val allowPreserve: Boolean,
) : () -> Unit {
    override fun invoke() {
        // A missing placeholder drawable is treated as icons not yet shown, so a refresh is
        // requested again.
        if (screen.placeholderView.drawable == null) screen.refreshIcons()
        // 仅当壁纸宿主已落定且处于所有应用屏时处理。
        activity.wallpaperHost?.let { host ->
            if (host.subScreenSettled && host.screen == LauncherScreen.ALL_APPS) {
                host.pauseVideo()
                host.visibility = View.VISIBLE
                if (host.hasFocus()) host.clearFocus()
            }
        }
        val columns = screen.columnCount()
        // For example, with 4 columns and position 2 the settle task is reposted; removing it
        // first leaves only one pending copy.
        if (columns > 0 && screen.currentPosition < columns) {
            screen.removeCallbacks(screen.settleTask)
            screen.post(screen.settleTask)
        }
        // Animates only when not restoring and both the state flag and the caller allow
        // preserving; restoring=true always scrolls without animation.
        val preserve = !restoring && state.preserveEntryColumn && allowPreserve
        screen.scrollToColumn(state.entryColumn, animate = preserve)
    }
}
