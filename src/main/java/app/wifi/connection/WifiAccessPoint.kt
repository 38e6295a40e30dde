/*
 * Holds one scanned access point and derives a security type and two status labels from it.
 * Security comes from substring checks on the capabilities text. Both labels take the first state
 * that matches, in the same order: connecting, connected, auth failure, saved, then open versus
 * secured.
 */
package app.wifi.connection

import com.sydavex.launcher.platform.network.WifiSecurity

data class WifiAccessPoint(
    val ssid: String,
    val capabilities: String,
    val level: Int,
    val connected: Boolean,
    val saved: Boolean,
    val connecting: Boolean = false,
    val authFailed: Boolean = false
) {
    /**
     * Checks ignore case and run in this order. So "[WPA2-PSK-CCMP][RSN-SAE]" yields WPA2, and an
     * empty string yields OPEN.
     */
    val security: WifiSecurity = when {
        capabilities.contains("WEP", true) -> WifiSecurity.WEP
        capabilities.contains("PSK", true) -> WifiSecurity.WPA2
        capabilities.contains("SAE", true) -> WifiSecurity.WPA3
        capabilities.contains("EAP", true) -> WifiSecurity.ENTERPRISE
        else -> WifiSecurity.OPEN
    }

    // Entry with empty capabilities (treated as open) and no authentication failure.
    constructor(
        ssid: String,
        level: Int,
        connected: Boolean,
        saved: Boolean,
        connecting: Boolean = false
    ) : this(
        ssid = ssid,
        capabilities = "",
        level = level,
        connected = connected,
        saved = saved,
        connecting = connecting,
        authFailed = false
    )

    /**
     * Differs from statusText only in the open and secured labels.
     */
    val status: String = when {
        connecting -> "正在连接中"
        connected -> "已连接"
        authFailed -> "连接失败"
        saved -> "已保存"
        security == WifiSecurity.OPEN -> "开放网络"
        else -> "需要密码"
    }

    // Short status label.
    val statusText: String = when {
        connecting -> "正在连接中"
        connected -> "已连接"
        authFailed -> "连接失败"
        saved -> "已保存"
        security == WifiSecurity.OPEN -> "开放"
        else -> "加密"
    }
}
