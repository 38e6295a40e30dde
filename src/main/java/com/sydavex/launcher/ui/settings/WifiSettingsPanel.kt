/*
 * Provides the network settings page: a fixed ethernet row and a Wi‑Fi switch row, followed by two
 * vertical containers, rootLayout and savedListLayout. It listens to WifiConnectionController and
 * uses post to move network snapshots and errors onto the UI thread. Rows are keyed by string tags
 * in rowViews, so focusCurrentRow can return focus to the row named by focusedRowTag. On detach,
 * the controller's scheduled callbacks, receiver and listener are undone, so the controller keeps
 * no reference to a removed panel.
 */
package com.sydavex.launcher.ui.settings

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.background.FocusChangeListener
import app.background.FocusSwitchListener
import app.dialog.UiActionRunner
import app.filebrowser.FileAndOverlayAction
import app.home.recommend.ClickDispatcher
import app.home.recommend.MultiActionLambda
import app.iconloader.DispatchRunnable
import app.settings.SettingsActions
import app.settings.SettingsFocusListener
import app.settings.ThemeColors
import app.settings.WifiOverlayFactory
import app.settings.WifiToggleHandler
import app.wifi.connection.WifiAccessPoint
import app.wifi.connection.WifiDeferredAction
import app.wifi.connection.WifiNetworkSnapshot
import com.sydavex.launcher.platform.network.Outcome
import com.sydavex.launcher.platform.network.WifiConnectionController

class WifiSettingsPanel(
    context: Context,
    val connectionController: WifiConnectionController,
    val onRequestPermission: RequestWifiPermissionReference,
    val onOpenSystemSettings: OpenSystemNetworkSettingsReference,
    val onMessage: StatusMessageReference,
    val onSavedNetworkAction: FileAndOverlayAction,
    val onScreensaverAction: WifiOverlayFactory,
    val navigationHost: MultiActionLambda,
    val onWifiAction: SettingsActions,
) : SettingsContentPanel(context, "网络设置", "有线与无线网络"),
    WifiConnectionController.Listener {

    /**
     * An insertion-ordered map from row tag to view, used to find the focus target; this class
     * itself only puts in the ethernet and switch rows.
     */
    val rowViews = linkedMapOf<String, View>()
    /**
     * Tag of the row that should receive focus; it starts at the Wi‑Fi switch row.
     */
    var focusedRowTag = ROW_TOGGLE

    val ethernetRow = SettingsRow(context).apply {
        tag = ROW_ETHERNET
        setTitle("有线网络")
        setValue("未连接")
        setChevron(true)
        setAppIconResource(2131230926, ThemeColors.iconTint())
        setOnClickListener(ClickDispatcher(this, 16, this@WifiSettingsPanel))
        onFocusChangeListener = FocusChangeListener(this@WifiSettingsPanel, 1)
    }

    val wifiToggleRow = SettingsSwitchRow(context).apply {
        tag = ROW_TOGGLE
        setTitle("Wi\u2011Fi 开关")
        // 优先使用控制器记录的开关状态，否则按 WifiManager 状态判断（3 = 已开启，2 = 正在开启）
        val checked = connectionController.wifiEnabledOverride
            ?: connectionController.wifiManager.wifiState.let { it == 3 || it == 2 }
        // A non-null override always wins, even when false; only a null override falls back to the
        // live WifiManager state.
        setCheckedState(checked)
        setAppIconResource(2131230982, ThemeColors.iconTint())
        setOnCheckedChangeListener(WifiToggleHandler(this@WifiSettingsPanel, this))
        onFocusChangeListener = SettingsFocusListener(this@WifiSettingsPanel, 2)
    }

    val rootLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        // Turning off clipping lets children draw outside this container's bounds.
        clipChildren = false
        clipToPadding = false
    }
    val savedListLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        clipChildren = false
        clipToPadding = false
    }

    /**
     * Add order fixes the on-screen order: ethernet, Wi‑Fi switch, then rootLayout and
     * savedListLayout.
     */
    init {
        addRow(ethernetRow)
        addRow(wifiToggleRow)
        rowViews[ROW_ETHERNET] = ethernetRow
        rowViews[ROW_TOGGLE] = wifiToggleRow
        addRow(rootLayout)
        addRow(savedListLayout)
    }

    var pendingFocusTag = ""

    override fun onSnapshot(snapshot: WifiNetworkSnapshot) {
        // post moves the snapshot onto the UI thread instead of handling it on the calling thread.
        post(DispatchRunnable(this, 25, snapshot))
    }

    override fun onError(message: String) {
        // Errors are posted the same way, so onMessage runs on the UI thread.
        post { onMessage(message) }
    }

    fun createHeader(text: String): TextView = TextView(context).apply {
        this.text = text
        setTextColor(ThemeColors.secondaryTextColor())
        setTextSize(TypedValue.COMPLEX_UNIT_PX, 26f)
        setTypeface(Typeface.DEFAULT)
        includeFontPadding = false
        setPadding(24, 20, 24, 8)
    }

    fun createSavedNetworkRow(accessPoint: WifiAccessPoint): SettingsRow {
        // Saved rows are tagged wifi:<ssid>, so two access points with the same SSID share a tag.
        val rowTag = accessPointTag(accessPoint.ssid)
        return SettingsRow(context).apply {
            tag = rowTag
            setTitle(accessPoint.ssid)
            setValue(accessPoint.status)
            setChevron(true)
            // 按信号等级选择图标
            setAppIconResource(
                when (accessPoint.level) {
                    // Levels 0, 1 and 2 each get their own icon, and any other level uses the same
                    // icon as the Wi‑Fi switch row. Connected points get connectedTint on the
                    // icon.
                    0 -> 2131230985
                    1 -> 2131230984
                    2 -> 2131230983
                    else -> 2131230982
                },
                if (accessPoint.connected) ThemeColors.connectedTint else ThemeColors.iconTint(),
            )
            setOnClickListener(ClickDispatcher(accessPoint, 17, this@WifiSettingsPanel))
            onFocusChangeListener = FocusSwitchListener(this@WifiSettingsPanel, rowTag, accessPoint)
        }
    }

    fun focusCurrentRow() {
        // Falls back to the switch row when focusedRowTag has no entry in rowViews.
        val target = rowViews[focusedRowTag] ?: wifiToggleRow
        // Targets at the top of the page, meaning the fixed rows or direct children of rootLayout,
        // first scroll the page back to the start so they are visible.
        if (target.parent === rootLayout || target === wifiToggleRow || target === ethernetRow) {
            scrollView.scrollTo(0, 0)
        }
        // requestFocus returns false when the view cannot take focus yet; the second attempt is
        // then deferred with post.
        if (!target.requestFocus()) post(DispatchRunnable(target, 26, this))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Runs 220 ms after attaching to the window, through postDelayed.
        postDelayed(UiActionRunner(28, this), 220)
    }

    override fun onDetachedFromWindow() {
        val controller = connectionController
        // Clears the controller's pending scan, timeout and refresh callbacks, so none of them
        // fire after the page is gone.
        controller.handler.removeCallbacks(controller.periodicScanTask)
        controller.handler.removeCallbacks(controller.scanTimeoutTask)
        controller.handler.removeCallbacks(controller.retryTask)
        if (controller.receiverRegistered) {
            // runCatching absorbs the exception that unregisterReceiver throws when the receiver
            // is no longer registered.
            runCatching { controller.appContext.unregisterReceiver(controller.wifiReceiver) }
        }
        // The flag is cleared even if unregistering failed, keeping it consistent for the next
        // registration.
        controller.receiverRegistered = false
        // Dropping the listener stops further snapshot and error callbacks into this detached
        // panel.
        controller.listener = null
        controller.periodicScanEnabled = false
        // Clearing the override makes the next panel read the switch state from WifiManager again.
        controller.wifiEnabledOverride = null
        super.onDetachedFromWindow()
    }

    companion object {
        private const val ROW_ETHERNET = "wifi:ethernet"
        private const val ROW_TOGGLE = "wifi:toggle"
        private fun accessPointTag(ssid: String) = "wifi:$ssid"

        /** 处理连接结果：提示消息；成功时延迟交给控制器继续处理，失败时可打开系统网络设置。 */
        @JvmStatic
        fun handleConnectionResult(panel: WifiSettingsPanel, result: Outcome) {
            when (result) {
                is Outcome.Success -> {
                    panel.onMessage(result.message)
                    // On success, the controller step runs 1.2 s later, after the message has been
                    // shown.
                    panel.postDelayed(WifiDeferredAction(panel.connectionController, 1), 1_200)
                }
                is Outcome.Failure -> {
                    panel.onMessage(result.message)
                    if (result.openSystemSettings) panel.onOpenSystemSettings()
                }
                is Outcome.Pending -> panel.onMessage(result.message)
            }
        }
    }
}
