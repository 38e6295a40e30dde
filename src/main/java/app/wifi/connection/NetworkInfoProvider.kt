/*
 * Gathers wired Ethernet status and address details, preferring the ConnectivityManager view of a
 * network with Ethernet transport and falling back to interfaces with wired-looking names,
 * /proc/net/route, system properties and address-class guesses. isEthernetConnected gives a yes/no
 * answer, while getNetworkInfoSnapshot builds an EthernetDetailInfo whose text fields each come
 * from a chain of fallbacks tested with isUnknownAddress. The sentinel strings "—" and "未获取" count
 * as absent, so later steps keep trying. Every platform call is wrapped, so a failure becomes a
 * sentinel rather than an exception.
 */
package app.wifi.connection

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import com.sydavex.launcher.platform.network.NetworkAddressFormatter
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface

internal object NetworkInfoProvider {
    /**
     * Returns the first non-loopback IPv4 address on an interface that isWiredInterfaceName
     * accepts, or "—" when there is none or enumeration throws; Wi-Fi names such as "wlan0" never
     * qualify.
     */
    private fun findLocalIpv4(): String = try {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { isWiredInterfaceName(it.name) }
            .asSequence()
            .flatMap { it.interfaceAddresses.asSequence() }
            .mapNotNull { it.address as? Inet4Address }
            .firstOrNull { !it.isLoopbackAddress }
            ?.hostAddress
            ?: "—"
    } catch (_: Throwable) {
        "—"
    }

    private fun isUnknownAddress(value: String?): Boolean {
        val ip = value?.trim().orEmpty()
        return ip.isBlank() || ip == "—" || ip == "0.0.0.0" || ip == "未获取"
    }

    /**
     * Matches by case-insensitive prefix, so "eth0", "enp2s0" and "USB0" pass, as does any name
     * containing "ethernet".
     */
    private fun isWiredInterfaceName(name: String): Boolean {
        val lower = name.lowercase()
        return lower.startsWith("eth") ||
            lower.startsWith("en") ||
            lower.startsWith("lan") ||
            lower.startsWith("usb") ||
            lower.contains("ethernet")
    }

    /**
     * Runs three checks in order and returns true on the first success: any network with Ethernet
     * transport (Lollipop and later), then the legacy TYPE_ETHERNET info, then a usable wired IPv4
     * address.
     */
    fun isEthernetConnected(context: Context): Boolean {
        val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A failed allNetworks call yields an empty array; the return inside let leaves
            // isEthernetConnected at once, and a false result falls through to the older check.
            runCatching { cm.allNetworks }.getOrDefault(emptyArray<Network>()).any { network ->
                val caps = runCatching { cm.getNetworkCapabilities(network) }.getOrNull()
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true
            }.let { if (it) return true }
        }
        val type = runCatching { cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET) }.getOrNull()
        if (type?.isConnected == true) return true
        // 有可用的有线 IPv4 地址也视作网络可连接。
        return !isUnknownAddress(findLocalIpv4())
    }

    /**
     * The connected flag is copied into the result as given, not recomputed. Only the
     * LinkProperties of the first Ethernet-transport network are read, and below Lollipop
     * linkProperties is null, so every field comes from fallbacks.
     */
    fun getNetworkInfoSnapshot(context: Context, connected: Boolean): EthernetDetailInfo {
        val appContext = context.applicationContext
        val linkProperties = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            cm?.let { manager ->
                runCatching { manager.allNetworks }.getOrDefault(emptyArray<Network>())
                    .firstOrNull { network ->
                        val caps = runCatching { manager.getNetworkCapabilities(network) }.getOrNull()
                        caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true
                    }
                    ?.let { network -> runCatching { manager.getLinkProperties(network) }.getOrNull() }
            }
        } else {
            null
        }

        var ip = linkProperties?.linkAddresses
            ?.asSequence()
            ?.mapNotNull { link ->
                val address = link.address
                address as? Inet4Address
            }
            ?.firstOrNull { !it.isLoopbackAddress }
            ?.hostAddress
            .orEmpty()
            .ifBlank { "—" }

        if (isUnknownAddress(ip)) {
            ip = findLocalIpv4()
        }

        // The NetworkAddresses value is used only when a further wired-interface scan still finds
        // nothing.
        if (isUnknownAddress(ip)) {
            val fallbackIp = NetworkAddresses.getIpAddress(appContext)
            ip = findLocalIpv4()
            if (isUnknownAddress(ip)) {
                ip = fallbackIp
            }
        }

        if (isUnknownAddress(ip)) {
            ip = "未获取"
        }

        // The mask comes from the prefix length of the first non-loopback IPv4 link address,
        // converted by prefixToMask.
        var mask = linkProperties?.linkAddresses
            ?.asSequence()
            ?.filter { link ->
                val address = link.address
                address is Inet4Address && !address.isLoopbackAddress
            }
            ?.map { link -> NetworkAddressFormatter.prefixToMask(link.prefixLength.toShort()) }
            ?.firstOrNull { !isUnknownAddress(it) }
            ?: "—"

        if (isUnknownAddress(mask)) {
            mask = runCatching {
                val prefixLink = NetworkInterface.getNetworkInterfaces().toList()
                    .filter { isWiredInterfaceName(it.name) }
                    .asSequence()
                    .flatMap { it.interfaceAddresses.asSequence() }
                    .firstOrNull { link ->
                        val address = link.address
                        // A zero prefix length is skipped because it carries no mask.
                        address is Inet4Address && !address.isLoopbackAddress && link.networkPrefixLength > 0
                    }
                prefixLink?.let { NetworkAddressFormatter.prefixToMask(it.networkPrefixLength) } ?: "—"
            }.getOrDefault("—")
        }

        if (isUnknownAddress(mask)) {
            // 按 IPv4 首段的地址类别推断默认掩码
            val firstOctet = ip.substringBefore('.').toIntOrNull()
            mask = when {
                firstOctet == null -> "255.255.255.0"
                firstOctet in 1..126 -> "255.0.0.0"
                firstOctet in 128..191 -> "255.255.0.0"
                else -> "255.255.255.0"
            }
        }

        var gateway = linkProperties?.routes
            ?.asSequence()
            ?.mapNotNull { it.gateway as? Inet4Address }
            ?.filter { !it.isLoopbackAddress }
            ?.mapNotNull { it.hostAddress }
            ?.firstOrNull { !isUnknownAddress(it) }
            ?: "—"

        if (isUnknownAddress(gateway)) {
            gateway = runCatching {
                val routeFile = File("/proc/net/route")
                if (!routeFile.exists()) return@runCatching "—"
                var found = "—"
                // Looks for a default route (all-zero destination) with a non-zero gateway on a
                // wired-named interface; the header line never matches because its destination
                // column is not "00000000".
                routeFile.useLines { lines ->
                    for (line in lines) {
                        val parts = line.split(Regex("\\s+"))
                        if (parts.size > 2) {
                            val iface = parts[0]
                            val destination = parts[1]
                            val gatewayHex = parts[2]
                            if (destination == "00000000" && gatewayHex != "00000000" && isWiredInterfaceName(iface)) {
                                // Parsed as Long because a hex value such as "C0A80101" exceeds
                                // Int.MAX_VALUE and would fail Int parsing; toInt then keeps the
                                // low 32 bits for intToIpv4.
                                val gatewayInt = gatewayHex.toLong(16).toInt()
                                found = NetworkAddressFormatter.intToIpv4(gatewayInt)
                                break
                            }
                        }
                    }
                }
                found
            }.getOrDefault("—")
        }

        if (isUnknownAddress(gateway)) {
            gateway = if (ip.contains('.')) {
                val parts = ip.split('.')
                if (parts.size == 4) {
                    "${parts[0]}.${parts[1]}.${parts[2]}.1"
                } else {
                    "—"
                }
            } else {
                "—"
            }
        }

        if (isUnknownAddress(gateway)) {
            gateway = "—"
        }

        val dnsList = mutableListOf<String>()
        // Keeps only IPv4 DNS servers, skipping sentinels and duplicates and preserving their
        // order.
        linkProperties?.dnsServers?.forEach { address ->
            val value = address as? Inet4Address
            val host = value?.hostAddress
            if (!host.isNullOrBlank() && !isUnknownAddress(host) && !dnsList.contains(host)) {
                dnsList.add(host)
            }
        }
        // Falls back to the net.dns1 and net.dns2 properties, dropping values containing ':'
        // (IPv6) and a second entry equal to the first.
        if (dnsList.isEmpty()) {
            val dns1 = getSystemProperty("net.dns1")
            if (dns1.isNotBlank() && !dns1.contains(':')) {
                dnsList.add(dns1)
            }
            val dns2 = getSystemProperty("net.dns2")
            if (dns2.isNotBlank() && !dns2.contains(':') && dns2 != dns1) {
                dnsList.add(dns2)
            }
        }
        if (dnsList.isEmpty() && !isUnknownAddress(gateway) && gateway != "未获取") {
            dnsList.add(gateway)
        }
        val dnsText = if (dnsList.isEmpty()) "—" else dnsList.joinToString("  ")

        val maskText = if (isUnknownAddress(mask)) {
            "—"
        } else {
            mask
        }

        return EthernetDetailInfo(
            ipv4 = ip,
            subnetMask = maskText,
            gateway = gateway,
            dns = dnsText,
            connected = connected,
        )
    }

    /**
     * Calls android.os.SystemProperties.get(String) through reflection and returns an empty string
     * if the class, the method or the call fails, or if the result is not a String.
     */
    private fun getSystemProperty(key: String): String {
        return runCatching {
            val clazz = Class.forName("android.os.SystemProperties")
            val method = clazz.getMethod("get", String::class.java)
            (method.invoke(null, key) as? String).orEmpty()
        }.getOrDefault("")
    }
}
