/*
 * Shows the desktop data status, a fixed running-status row and a row whose click hands the
 * restart request to the injected callback. The panel only builds these rows; refreshCallback
 * performs the restart itself.
 */
package com.sydavex.launcher.ui.settings

import android.content.Context
import app.launcher.DesktopConfigStore
import app.platform.MediaCodecFilter

/** 重启桌面面板：展示桌面数据与运行状态，并提供重启入口 */
class RefreshConfigPanel(
    context: Context,
    preferences: DesktopConfigStore,
    val refreshCallback: RefreshDesktopReference,
) : SettingsContentPanel(context, "重启桌面", "重新加载桌面与最新配置") {

    val statusRow = MediaCodecFilter.createSettingsRow(context, "运行状态").apply {
        setValue("正常运行")
    }
    internal val refreshRow = MediaCodecFilter.createSettingsRow(context, "立即重启桌面").apply {
        setValue("点击重启")
        setChevron(true)
        setOnClickListener { refreshCallback() }
    }

    init {
        addRow(
            MediaCodecFilter.createSettingsRow(context, "桌面数据状态").apply {
                // A config version above zero shows as synced to the latest, and zero or below
                // shows as ready.
                setValue(if (preferences.getConfigVersion() > 0L) "已同步至最新" else "已就绪")
            },
        )
        addRow(statusRow)
        addRow(refreshRow)
    }
}
