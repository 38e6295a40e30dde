/*
 * Checks how WifiAccessPoint derives its security type from the capability string and its status
 * texts from the connection flags.
 */
package app.wifi.connection

import com.sydavex.launcher.platform.network.WifiSecurity
import org.junit.Assert.assertEquals
import org.junit.Test

class WifiAccessPointTest {
    /**
     * Name and signal stay fixed at Hall and -60; only capabilities and flags vary.
     */
    private fun ap(caps: String = "", connected: Boolean = false, saved: Boolean = false,
                   connecting: Boolean = false, authFailed: Boolean = false) =
        WifiAccessPoint("Hall", caps, -60, connected, saved, connecting, authFailed)

    @Test
    fun securityFollowsTheFirstMatchingCapabilityInOrder() {
        // The checks run in order WEP, WPA2, WPA3, ENTERPRISE. WEP beats WPA2-PSK, and WPA2-PSK
        // beats SAE in one string. Lowercase SAE still gives WPA3, WPA2-EAP gives ENTERPRISE, and
        // no known token gives OPEN.
        val caps = listOf("[WEP][WPA2-PSK]", "[WPA2-PSK-CCMP][RSN-SAE]", "[rsn-sae-ccmp]", "[WPA2-EAP-CCMP]", "[ESS]", "")
        assertEquals(
            listOf(WifiSecurity.WEP, WifiSecurity.WPA2, WifiSecurity.WPA3, WifiSecurity.ENTERPRISE, WifiSecurity.OPEN, WifiSecurity.OPEN),
            caps.map { ap(it).security }
        )
    }

    @Test
    fun statusTakesTheFirstStateThatHoldsFromConnectingToOpenOrSecured() {
        // The flags drop one at a time, each case keeping only the lower states.
        val points = listOf(
            ap("[WPA2-PSK]", connected = true, saved = true, connecting = true, authFailed = true),
            ap("[WPA2-PSK]", connected = true, saved = true, authFailed = true),
            ap("[WPA2-PSK]", saved = true, authFailed = true),
            ap("[WPA2-PSK]", saved = true),
            ap("[ESS]"),
            ap("[WPA2-PSK]"),
        )
        // Connecting outranks connected, connected outranks an auth failure, and failure outranks
        // saved; unsaved points split by security.
        assertEquals(listOf("正在连接中", "已连接", "连接失败", "已保存", "开放网络", "需要密码"), points.map { it.status })
        // statusText matches status except for the last two cases, which take the shorter 开放 and
        // 加密.
        assertEquals(listOf("正在连接中", "已连接", "连接失败", "已保存", "开放", "加密"), points.map { it.statusText })
    }
}
