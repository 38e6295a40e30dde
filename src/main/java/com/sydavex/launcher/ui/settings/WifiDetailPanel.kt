/*
 * Details of one Wi-Fi network: status, signal and security, and for the connected network the
 * IPv4 address, mask, gateway and DNS. A saved network gets a row that forgets it. The back row and
 * D-pad left run onBack, which returns to the Wi-Fi list.
 */
package com.sydavex.launcher.ui.settings

import android.content.Context
import android.view.KeyEvent
import app.home.recommend.ClickRouter
import app.wifi.connection.NetworkInfoProvider
import app.wifi.connection.WifiAccessPoint

class WifiDetailPanel(
    context: Context,
    accessPoint: WifiAccessPoint,
    private val onForget: () -> Unit,
    val onBack: () -> Unit
) : SettingsContentPanel(context, accessPoint.ssid, "Wi\u2011Fi 详情") {

    /** Gets focus when the panel opens: the IPv4 row when connected, else the status row. */
    var ipv4Row: SettingsRow? = null
        private set

    init {
        addSectionHeader("网络信息")
        val first = row("连接状态", accessPoint.status)
        row("信号强度", when (accessPoint.level) {
            0 -> "弱"
            1 -> "一般"
            2 -> "良好"
            else -> "强"
        })
        row("安全性", accessPoint.security.name)
        ipv4Row = first
        if (accessPoint.connected) {
            val info = NetworkInfoProvider.getNetworkInfoSnapshot(context, true)
            ipv4Row = row("IPV4 地址", info.ipv4)
            row("子网掩码", info.subnetMask)
            row("默认网关", info.gateway)
            row("DNS 服务器", info.dns)
        }
        if (accessPoint.saved) {
            addRow(SettingsRow(context).apply {
                setTitle("取消保存此网络")
                setChevron(true)
                setOnClickListener { onForget() }
            })
        }
        addRow(SettingsRow(context).apply {
            setTitle("返回网络列表")
            setChevron(true)
            setOnClickListener(ClickRouter(18, this@WifiDetailPanel))
        })
    }

    private fun row(title: String, value: String?) = SettingsRow(context).apply {
        setTitle(title)
        setValue(value)
        addRow(this)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            onBack()
            return true
        }
        return super.dispatchKeyEvent(event)
    }
}
