/*
 * Resolves hosts synchronously with InetAddress, so invoke blocks and belongs off the main thread.
 * Any failure, including a malformed API URL, counts as unresolved instead of throwing.
 */
package app.settings

import com.sydavex.launcher.ui.settings.NetworkDetectPanel
import app.network.DomainConfig
import java.net.InetAddress
import java.net.URL

// DNS check: passes if either the API host or the public fallback host resolves.
public class DnsCheckAction(
    private val panel: NetworkDetectPanel,
) {

    public operator fun invoke(): Boolean {
        val host = runCatching { URL(DomainConfig.getApiBaseUrl()).host }.getOrNull().orEmpty()
        val apiDns = host.isNotBlank() &&
            runCatching { !InetAddress.getAllByName(host).isNullOrEmpty() }.getOrDefault(false)
        // This host is resolved even when the API host already passed, so both lookups always run.
        val sysDns = runCatching {
            !InetAddress.getAllByName("www.baidu.com").isNullOrEmpty()
        }.getOrDefault(false)
        return apiDns || sysDns
    }
}
