/*
 * Shows build and install details at once and puts "获取中…" placeholders in the MAC, IP and serial
 * rows. Three background tasks on executor then fill those rows. When a container exists, a
 * callback is registered in its widgetRegistry. onDetachedFromWindow removes that callback and
 * shuts the executor down, so registration and cleanup must stay paired. Regaining window focus
 * posts a refresh task, and the restart row appears only when listener is non-null.
 */
package com.sydavex.launcher.ui.settings

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.background.ActionClickListener
import app.device.identity.DeviceIdentity
import app.dispatch.DispatchRunnable
import app.home.recommend.ClickRouter
import app.home.recommend.DispatchKeyListener
import app.home.recommend.DispatchLambda
import app.home.recommend.HostTaskLambda
import app.cloudpush.NamedThreadFactory
import app.launcher.DesktopConfigStore
import app.platform.MediaCodecFilter
import app.settings.DeviceInfoTask
import app.tasks.MultiTaskRunnable
import app.wifi.connection.NetworkAddresses
import com.sydavex.launcher.app.LauncherApplication
import kotlin.jvm.internal.Ref
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 设备信息：软件版本、渠道号、设备型号/品牌、安卓版本、MAC、IP 与设备标识。
 */
class DeviceInfoPanel(
    context: Context,
    identity: DeviceIdentity,
    preferences: DesktopConfigStore,
    val listener: RefreshDesktopTaskReference?
) : SettingsContentPanel(context, "设备信息", "硬件规格与网络参数") {

    /**
     * This Handler is bound to the main looper, so anything posted through it runs on the UI
     * thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The pool creates threads on demand. shutdownNow on detach interrupts any tasks that are
     * still running.
     */
    val executor: ExecutorService = Executors.newCachedThreadPool(
        NamedThreadFactory(11)
    )

    /**
     * Every lateinit row is assigned during init: versionRow by position and channelRow by title
     * match.
     */
    lateinit var versionRow: SettingsRow
    lateinit var channelRow: SettingsRow
    lateinit var wifiMacRow: SettingsRow
    lateinit var wiredMacRow: SettingsRow
    lateinit var wanIpRow: SettingsRow
    lateinit var lanIpRow: SettingsRow
    lateinit var deviceNumberRow: SettingsRow
    lateinit var serialRow: SettingsRow
    lateinit var deviceIdRow: SettingsRow
    /**
     * Stays null when there is no container, so detach has nothing to remove.
     */
    var identityListener: HostTaskLambda? = null

    init {
        // For example, versionName 2.3 with versionCode 45 shows as "2.3 (45)". A failed lookup or
        // a null versionName falls back to the fixed string.
        val versionName = try {
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            "${pi.versionName ?: "1.0.4"} (${pi.versionCode})"
        } catch (_: Throwable) { "1.0.4" }
        // 渠道号：取不到时回退 "default"
        val channel = context.getSharedPreferences("xile_install_attribution", Context.MODE_PRIVATE)
            .getString("install_channel", null)
            ?.trim()?.takeIf { it.isNotEmpty() }
            ?: "default"

        // The list order sets the row order. versionRow relies on the version entry being at index
        // 0.
        val infoRows = listOf(
            "软件版本" to versionName,
            "渠道号" to channel,
            "设备型号" to Build.MODEL,
            "设备品牌" to Build.BRAND,
            "安卓版本" to "Android ${Build.VERSION.RELEASE}"
        )
        for ((index, item) in infoRows.withIndex()) {
            val (title, value) = item
            val row = MediaCodecFilter.createSettingsRow(context, title)
            row.setValue(value)
            if (index == 0) versionRow = row
            // The channel row is found by comparing the title string, so changing the title text
            // here breaks this match.
            if (title == "渠道号") {
                channelRow = row
                // 渠道号行：点击与确认键共用同一处理
                val lastClickTime = Ref.LongRef()
                val clickCount = Ref.IntRef()
                // Both refs are captured by the one DispatchLambda, so their values persist across
                // clicks and key presses on this row.
                val onChannelClick = DispatchLambda(lastClickTime, clickCount, this, 3)
                channelRow.setOnClickListener(ClickRouter(12, onChannelClick))
                channelRow.setOnKeyListener(DispatchKeyListener(8, onChannelClick))
            }
            addRow(row)
        }

        wifiMacRow = MediaCodecFilter.createSettingsRow(context, "无线MAC")
        wifiMacRow.setValue("获取中…")
        addRow(wifiMacRow)
        wiredMacRow = SettingsRow(context).apply { setTitle("有线MAC"); setValue("获取中…") }
        addRow(wiredMacRow)
        lanIpRow = SettingsRow(context).apply { setTitle("内网IP"); setValue("获取中…") }
        addRow(lanIpRow)

        // 外网IP：先显示有效的缓存值
        val cachedPublicIp = preferences.getNetworkPublicIp()
        // A cached value is shown only if isPublicIpv4 accepts it. The task at 305 receives both
        // the raw cached value and the one chosen here.
        val initialPublicIp = if (NetworkAddresses.isPublicIpv4(cachedPublicIp)) cachedPublicIp else "获取中…"
        wanIpRow = MediaCodecFilter.createSettingsRow(context, "外网IP").apply { setValue(initialPublicIp) }
        addRow(wanIpRow)

        val application = context.applicationContext as? LauncherApplication
        val container = application?.container
        // This is false when the application is not a LauncherApplication or it has no container.
        val isActivated = container?.itemRepository?.isActivated() == true
        // 设备编号：优先取传入的身份，已激活时回退到仓库中的身份
        fun normalizeSn(sn: String?): String? = sn?.takeIf { it.isNotBlank() }
        // A blank passed deviceSn falls through. When activated, the repository's deviceSn is
        // used. When not activated but a container exists, the row shows the placeholder.
        // Otherwise it shows "—", including the case of an activated device whose repository SN is
        // null.
        val initialSerial =
            normalizeSn(identity.deviceSn)
                ?: (if (isActivated) container?.itemRepository?.getIdentity()?.deviceSn else null)
                ?: if (!isActivated && container != null) "获取中…" else "—"
        deviceNumberRow = SettingsRow(context).apply { setTitle("设备编号"); setValue(initialSerial, true) }
        addRow(deviceNumberRow)
        serialRow = SettingsRow(context).apply { setTitle("主板SN"); setValue("获取中…", true) }
        addRow(serialRow)
        deviceIdRow = SettingsRow(context).apply {
            setTitle("设备ID")
            val id = identity.deviceId
            setValue(if (!id.isNullOrBlank()) id else "—", true)
        }
        addRow(deviceIdRow)
        // The callback is added only with a container and is kept in identityListener so detach
        // can remove it.
        container?.let { c ->
            val callback = HostTaskLambda(c, 8, this)
            identityListener = callback
            c.widgetRegistry.registeredCallbacks.add(callback)
        }

        // 重启桌面
        if (listener != null) {
            val row = MediaCodecFilter.createSettingsRow(context, "重启桌面")
            row.setValue("重新加载")
            row.setChevron(true)
            row.setOnClickListener(ActionClickListener(16, this))
            addRow(row)
        }

        // The three tasks run at the same time on the cached pool, so they may finish in any
        // order.
        executor.execute(DispatchRunnable(context, 18, this))
        executor.execute(MultiTaskRunnable(cachedPublicIp, preferences, initialPublicIp, this, 8))
        executor.execute(app.tasks.DispatchRunnable(container, this, identity, 16))
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        val application = context.applicationContext as? LauncherApplication
        // The callback is removed before the reference is cleared, and shutdownNow stops further
        // row updates from the executor.
        application?.container?.let { c -> identityListener?.let { c.widgetRegistry?.registeredCallbacks?.remove(it) } }
        identityListener = null
        executor.shutdownNow()
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (hasWindowFocus) {
            // Each time the window regains focus, a refresh task is posted.
            post(DeviceInfoTask(this, 1))
        }
    }

}
