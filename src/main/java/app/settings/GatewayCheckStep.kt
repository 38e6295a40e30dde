/*
 * Finds the Wi-Fi gateway address and tests whether it answers. The address comes from the first
 * of three sources that yields one: the DHCP gateway value, the default route in /proc/net/route,
 * or the local IPv4 address with its last octet set to 1. Reachability is checked with ping, then
 * TCP connects, then InetAddress.isReachable. The result is a GatewayProbeDetail with the address,
 * the elapsed time and a status text.
 */
package app.settings

import android.content.Context
import android.net.wifi.WifiManager
import androidx.activity.result.c_2
import app.boost.ShellExecutor
import app.wifi.connection.GatewayProbeDetail
import app.wifi.connection.NetworkAddresses
import com.sydavex.launcher.ui.settings.NetworkDetectPanel
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

internal class GatewayCheckStep(private val panel: NetworkDetectPanel) {
    suspend operator fun invoke(): GatewayProbeDetail {
        val ctx = panel.launcher.b as Context
        val wm = ctx.applicationContext.getSystemService(android.content.Context.WIFI_SERVICE) as? WifiManager
        // A missing WifiManager, missing DHCP info or an exception while reading it all give 0, so
        // c_2.e always receives an Int.
        val dhcpGateway = runCatching {
            wm?.dhcpInfo?.gateway ?: 0
        }.getOrDefault(0)
        // If c_2.e gives null, the route table is read next; an exception there also counts as no
        // result.
        val gatewayIp = c_2.e(dhcpGateway) ?: runCatching { readDefaultGateway() }.getOrNull()
            ?: run {
                // 例如 192.168.1.x 常见网关为 192.168.1.1
                val localIp = NetworkAddresses.getIpAddress(ctx)
                if (localIp.contains('.') && localIp != "—") {
                    val parts = localIp.split('.')
                    if (parts.size == 4) "${parts[0]}.${parts[1]}.${parts[2]}.1" else null
                } else null
            }

        // Returns before any probe runs, with latency 0.
        if (gatewayIp.isNullOrBlank()) return GatewayProbeDetail(false, "", 0, "未获取网关")

        // Timing covers every probe that runs, so failed attempts add to the reported latency.
        val start = System.currentTimeMillis()
        val pingOk = runCatching {
            // Sends one packet and waits up to 2 s for a reply; only exit code 0 counts. If the
            // binary is missing, exec throws and the result is false.
            val p = Runtime.getRuntime().exec(arrayOf("/system/bin/ping", "-c", "1", "-W", "2", gatewayIp))
            try {
                p.waitFor() == 0
            } finally {
                ShellExecutor.release(p)
            }
        }.getOrDefault(false)

        // The fallbacks run only when ping fails. The worst case is about 2 s for ping, 3 × 2 s
        // for the TCP connects and 2 s for isReachable.
        val reachable = pingOk || run {
            // 用 TCP 53/80/443 探测
            val tcpOk = listOf(53, 80, 443).any { port ->
                runCatching { Socket().use { s -> s.connect(InetSocketAddress(gatewayIp, port), 2000) } }.isSuccess
            }
            // Tried only after all three ports fail to connect within 2000 ms each.
            tcpOk || runCatching { InetAddress.getByName(gatewayIp).isReachable(2000) }.getOrDefault(false)
        }

        val latency = System.currentTimeMillis() - start
        // Ensures a very fast result is never shown as 0ms.
        val latencyMs = latency.coerceAtLeast(1L)
        return if (reachable) {
            GatewayProbeDetail(true, gatewayIp, latencyMs, "$gatewayIp (${latencyMs}ms)")
        } else {
            GatewayProbeDetail(false, gatewayIp, latencyMs, "$gatewayIp 无响应")
        }
    }

    /**
     * Returns the gateway of the first default-route line, or null if the file is absent or no
     * line qualifies.
     */
    private fun readDefaultGateway(): String? {
        val file = java.io.File("/proc/net/route")
        if (!file.exists()) return null
        file.bufferedReader().useLines { lines ->
            for (line in lines) {
                val parts = line.split("\\s+".toRegex())
                // Column 1 is the destination and column 2 the gateway. A destination of all zeros
                // marks the default route, and a zero gateway is skipped. The header line never
                // matches.
                if (parts.size > 2 && parts[1] == "00000000" && parts[2] != "00000000") {
                    val gatewayHex = parts[2]
                    // Parsing through Long avoids the exception String.toInt(16) throws for values
                    // of 80000000 and above. For example, 0101A8C0 becomes 16885952, and larger
                    // values wrap to a negative Int.
                    val gatewayInt = gatewayHex.toLong(16).toInt()
                    val gateway = c_2.e(gatewayInt)
                    if (gateway != null) return gateway
                }
            }
        }
        return null
    }
}
