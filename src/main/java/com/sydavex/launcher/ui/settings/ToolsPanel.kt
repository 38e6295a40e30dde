/*
 * Lists desktop tools: a live network-speed switch plus three action rows with titles, value text
 * and chevrons, whose clicks go to listeners bound to this panel. A NetworkSpeedMonitor runs only
 * while the panel is attached to a window, writing download and upload figures into the switch
 * row's value text.
 */
package com.sydavex.launcher.ui.settings

import android.content.Context
import app.background.ThemeDispatchLambda
import app.home.recommend.ClickRouter
import app.iconloader.NetworkSpeedMonitor
import app.launcher.DesktopConfigStore
import app.settings.SettingsActions
import app.settings.SettingsNavigation
import app.settings.ToolsPanelClickListener

class ToolsPanel(
    context: Context,
    val preferences: DesktopConfigStore,
    val actions: NetSpeedChangedHandler,
    val diagnostics: SettingsActions,
    val systemInfo: SettingsNavigation,
    val cleaner: RefreshDesktopHandler,
) : SettingsContentPanel(context, "桌面工具", "诊断与维护") {

    private val netSpeedMonitor = NetworkSpeedMonitor()

    // 实时网速开关行
    val netSpeedRow: SettingsSwitchRow = SettingsSwitchRow(context).apply {
        setTitle("实时网速")
        // The initial state comes from the net_speed_enabled launcher preference and is off when
        // that preference is unset.
        setCheckedState(preferences.launcherPrefs.getBoolean("net_speed_enabled", false))
        setOnCheckedChangeListener(ThemeDispatchLambda(10, this@ToolsPanel))
    }

    init {
        addRow(netSpeedRow)

        // 诊断与维护的三个操作行
        val otherRows = listOf(
            SettingsRow(context).apply {
                setTitle("网络检测")
                setValue("诊断连接状态")
                setChevron(true)
                setOnClickListener(ToolsPanelClickListener(this@ToolsPanel, 0))
            },
            SettingsRow(context).apply {
                setTitle("智能清理")
                setValue("清理缓存与后台")
                setChevron(true)
                setOnClickListener(ClickRouter(17, this@ToolsPanel))
            },
            SettingsRow(context).apply {
                setTitle("重启桌面")
                setValue("重新加载桌面")
                setChevron(true)
                setOnClickListener(ToolsPanelClickListener(this@ToolsPanel, 1))
            },
        )
        otherRows.forEach { addRow(it) }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The monitor starts on every attach. The callback checks checked on each update, so while
        // the switch is off the row's value text is left as it is.
        netSpeedMonitor.start { output ->
            // 附加到窗口时，如果开关打开，更新实时网速显示
            if (netSpeedRow.checked) netSpeedRow.setValue("↓ ${output.download}  ↑ ${output.upload}")
        }
    }

    override fun onDetachedFromWindow() {
        // Removing the pending runnable and dropping the callback before calling super keeps
        // updates from reaching a detached row. The next attach starts them again.
        netSpeedMonitor.handler.removeCallbacks(netSpeedMonitor.tickTask)
        netSpeedMonitor.listener = null
        super.onDetachedFromWindow()
    }
}
