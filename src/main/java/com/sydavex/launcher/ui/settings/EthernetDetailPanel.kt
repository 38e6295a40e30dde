/*
 * Reads one network snapshot when the panel is built and shows the IPv4 address, mask, gateway,
 * DNS servers and connection state as plain rows. The values are not refreshed after construction.
 * Pressing D-pad left runs backAction instead of moving focus.
 */
package com.sydavex.launcher.ui.settings

import android.content.Context
import android.view.KeyEvent
import app.platform.MediaCodecFilter
import app.settings.SettingsActions
import app.wifi.connection.NetworkInfoProvider

class EthernetDetailPanel(
    context: Context,
    private val backAction: SettingsActions
) : SettingsContentPanel(context, "网络详情", "有线网络") {

    /**
     * Only the IPv4 row is kept in a field; the other rows are added anonymously.
     */
    val ipv4Row: SettingsRow

    init {
        // Connectivity is checked first and passed into the snapshot call, so one read supplies
        // both the values and the status row.
        val info = NetworkInfoProvider.getNetworkInfoSnapshot(context, NetworkInfoProvider.isEthernetConnected(context))

        addSectionHeader("网络参数")

        ipv4Row = MediaCodecFilter.createSettingsRow(context, "IPV4 地址").apply {
            setValue(info.ipv4)
        }
        addRow(ipv4Row)

        addRow(SettingsRow(context).apply {
            setTitle("子网掩码")
            setValue(info.subnetMask)
        })

        addRow(SettingsRow(context).apply {
            setTitle("默认网关")
            setValue(info.gateway)
        })

        addRow(SettingsRow(context).apply {
            setTitle("DNS 服务器")
            setValue(info.dns)
        })

        addRow(SettingsRow(context).apply {
            setTitle("连接状态")
            setValue(if (info.connected) "已连接" else "未连接")
        })
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only the key-down of D-pad left is consumed. Its key-up and all other keys go to the
        // default dispatch.
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            backAction.invoke()
            return true
        }
        return super.dispatchKeyEvent(event)
    }
}
