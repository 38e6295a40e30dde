/*
 * Groups the all-apps screen's callbacks for returning home, checking and settling the wallpaper
 * host, placing an app and starting an uninstall. pickerMode switches behaviour: navigation goes
 * to the remembered slot key and placing fills the picked slot. Otherwise the shortcut bar count
 * and the icon provider decide.
 */
package com.sydavex.launcher.app

import com.sydavex.launcher.R
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.domain.LauncherScreen
import com.sydavex.launcher.domain.LauncherState
import app.launcher.theme.ThemePresets

/**
 * 所有应用屏的回调：返回首页槽位、查询壁纸状态、落定所有应用屏、放置与卸载应用。
 */
internal class HomeSlotController(private val pickerMode: Boolean, private val activity: LauncherActivity, private val state: LauncherState) {

    /**
     * 选槽模式下优先回到已记下的槽位 key；否则按快捷栏数量把槽位截断到有效范围，
     * 末槽若是打开所有应用的快捷方式则回到 home_all_apps。
     */
    fun openHomeSlot(slot: Int) {
        // In picker mode the remembered pickerSlot overrides the requested slot, and the requested
        // slot is used when pickerSlot is null.
        val target = if (pickerMode) {
            state.pickerSlot ?: slot
        } else {
            slot
        }
        val s = activity.container.preferences.getActiveTemplateId()
        val ds = state.desktopState
        val bar = ThemePresets.getShortcutBarCount(ds, s)
        // A non-null defaultSlotKey in picker mode bypasses the shortcut bar entirely.
        if (pickerMode && activity.defaultSlotKey != null) {
            activity.controller.returnToHome(activity.defaultSlotKey ?: "")
        } else if (bar > 0) {
            val last = bar - 1
            // Clamps into 0..last; for example, bar 3 gives last 2, so slot 5 becomes 2 and slot
            // -1 becomes 0.
            val idx = target.coerceIn(minOf(0, last), last)
            // Only the final slot can map to home_all_apps, and only when its shortcut opens all
            // apps; a missing shortcut counts as not opening them.
            val isAllApps = state.shortcuts.getOrNull(idx)?.opensAllApps == true && idx == last
            val resolved: String
            if (isAllApps) {
                resolved = "home_all_apps"
            } else {
                resolved = "home_slot_$idx"
            }
            activity.controller.returnToHome(resolved)
        } else {
            // With no shortcut bar, the default slot key is used, or home_slot_0 when there is
            // none.
            activity.controller.returnToHome(activity.defaultSlotKey ?: "home_slot_0")
        }
    }

    fun isWallpaperReady(): Boolean {
        // No wallpaper host means not ready; otherwise readiness is whether its video is active.
        val wp = activity.wallpaperHost ?: return false
        return wp.videoMode && !wp.videoSuspended
    }

    /** 标记壁纸宿主已在所有应用屏落定，并在其仍处于所有应用屏时暂停视频、显示并清除焦点。 */
    fun settleAllAppsScreen() {
        val wpHost = activity.wallpaperHost ?: return
        // 控制器尚未初始化时不处理。
        val controller = try {
            activity.controller
        } catch (e: UninitializedPropertyAccessException) {
            return
        }
        if (controller.state.screen != LauncherScreen.ALL_APPS) return
        // The flag is set before the check below, so the same host already satisfies the settled
        // condition there.
        wpHost.subScreenSettled = true
        activity.wallpaperHost?.let { host ->
            if (host.subScreenSettled && host.screen == LauncherScreen.ALL_APPS) {
                host.pauseVideo()
                host.visibility = android.view.View.VISIBLE
                if (host.hasFocus()) host.clearFocus()
            }
        }
    }

    fun placeApp(app: AppItem) {
        // In picker mode nothing is placed unless the controller still holds a pickerSlot.
        if (pickerMode) {
            val controller = activity.controller
            controller.state.pickerSlot?.let { controller.placeAppInSlot(it, app) }
        } else if (!activity.container.iconProvider.launch(app)) {
            activity.showToast(activity.getString(R.string.backdrop_not_ready))
        }
    }

    fun uninstallApp(app: AppItem) {
        // The uninstall flow is handed to runWithPin instead of being started here.
        activity.runWithPin(UninstallAction(activity, app))
    }
}
