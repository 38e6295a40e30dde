/*
 * Gathers the device's local IPv4 address, its Wi‑Fi and wired MAC addresses, its connectivity
 * state and its public IPv4 address, returning "—" whenever nothing usable is found. Each getter
 * walks an ordered chain of sources and stops at the first value that passes the shared filters
 * normalizeMac, isPhysicalInterface and isPublicIpv4, so changing a filter changes every chain.
 * fetchPublicIp makes blocking HTTP calls.
 */
package app.wifi.connection

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import app.network.DomainConfig
import java.io.File
import java.net.HttpURLConnection
import java.net.NetworkInterface
import java.net.URL
import java.util.Collections
import java.util.Locale

object NetworkAddresses {
    /**
     * Anchored at both ends, so only a whole string of four octets in 0..255 matches; leading
     * zeros such as "010" also pass.
     */
    val IPV4_REGEX =
        "^((25[0-5]|2[0-4]\\d|[01]?\\d\\d?)\\.){3}(25[0-5]|2[0-4]\\d|[01]?\\d\\d?)$".toRegex()
    /**
     * Accepts only uppercase, colon-separated hex, which is why normalizeMac converts its input
     * before matching.
     */
    val MAC_REGEX = "^([0-9A-F]{2}:){5}[0-9A-F]{2}$".toRegex()
    val IGNORED_INTERFACES = setOf("lo", "dummy0", "sit0", "ip6tnl0", "ifb0", "ifb1")
    /**
     * Any name starting with one of these is excluded, so "wlan0" and "tun1" are both rejected.
     */
    val VIRTUAL_PREFIXES =
        listOf("wlan", "p2p", "ap", "swlan", "rmnet", "ccmni", "tun", "tap", "dummy", "sit")
    val ETHERNET_INTERFACES = listOf("eth0", "eth1", "eth2", "en0", "enet0")
    /**
     * Tried in order by getMacAddress; the first value that normalizes to a valid MAC wins.
     */
    val MAC_PROPERTY_KEYS =
        listOf(
            "ro.boot.mac",
            "ro.boot.ethernet-mac",
            "ro.boot.ethaddr",
            "persist.sys.ethernet.mac",
            "ro.mac",
            "vendor.ethernet.mac",
            "sys.eth.mac",
            "ro.vendor.ethernet.mac",
        )

    fun getIpAddress(context: Context): String {
        return getInterfaceAddress("wlan")
            ?: getInterfaceAddress("eth")
            ?: getInterfaceAddress("en")
            ?: getInterfaceAddress("usb")
            ?: getInterfaceAddress("lan")
            ?: runCatching { Collections.list(NetworkInterface.getNetworkInterfaces()) }.getOrNull().orEmpty()
                .firstNotNullOfOrNull { iface ->
                    val name = iface.name.lowercase(Locale.US)
                    // Skips the fixed ignored names and the virtual prefixes, including wlan,
                    // which was already tried above.
                    if (
                        name in IGNORED_INTERFACES ||
                        VIRTUAL_PREFIXES.any { name.startsWith(it) }
                    ) {
                        return@firstNotNullOfOrNull null
                    }
                    iface.inetAddresses.toList().firstOrNull {
                        !it.isLoopbackAddress && it.hostAddress?.contains(':') != true
                    }?.hostAddress?.takeIf { it.isNotBlank() && it != "0.0.0.0" }
                }
            ?: (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
                .let { manager -> runCatching { manager?.connectionInfo?.ipAddress }.getOrNull() }
                ?.takeIf { it != 0 }
                ?.let { packed ->
                    // The packed address is stored in little-endian byte order
                    "${packed and 0xFF}.${(packed shr 8) and 0xFF}.${(packed shr 16) and 0xFF}.${(packed shr 24) and 0xFF}"
                }
            ?: "—"
    }

    /**
     * Checks sources in order: the address files of wlan* sysfs directories, then wlan* hardware
     * addresses from java.net, then WifiManager. Every value passes through normalizeMac, so an
     * empty or invalid final value becomes "—".
     */
    fun getWifiMacAddress(context: Context): String {
        return File("/sys/class/net")
            .listFiles()
            .orEmpty()
            .filter { it.isDirectory && it.name.startsWith("wlan", ignoreCase = true) }
            .firstNotNullOfOrNull(::readMacFromFile)
            ?: runCatching { Collections.list(NetworkInterface.getNetworkInterfaces()) }.getOrNull().orEmpty()
                .filter { it.name.startsWith("wlan", ignoreCase = true) }
                .firstNotNullOfOrNull { iface ->
                    runCatching { iface.hardwareAddress }.getOrNull()
                        ?.takeIf { it.isNotEmpty() }
                        ?.joinToString(":") { "%02X".format(it) }
                        ?.let(::normalizeMac)
                        ?.takeIf { it != "—" }
                }
            ?: normalizeMac(
                (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
                    .let { manager -> runCatching { manager?.connectionInfo?.macAddress }.getOrNull() }
                    .orEmpty(),
            )
    }

    /**
     * Returns at the first stage that yields a valid MAC. The stages are physical sysfs interfaces
     * sorted by name (eth0 before eth1), fixed ethernet paths, system properties, java.net
     * hardware addresses and two device files; "—" is returned only when all of them fail.
     */
    fun getMacAddress(): String {
        File("/sys/class/net")
            .listFiles()
            .orEmpty()
            .sortedBy { it.name }
            .filter { it.isDirectory && isPhysicalInterface(it.name) }
            .firstNotNullOfOrNull { readMacFromFile(it) }
            ?.let { return it }

        ETHERNET_INTERFACES.firstNotNullOfOrNull { readMacFromFile(File("/sys/class/net/$it")) }
            ?.let { return it }

        // SystemProperties is a hidden API, so it is reached through reflection
        MAC_PROPERTY_KEYS.firstNotNullOfOrNull { key ->
            val value = runCatching {
                // Any lookup or invocation failure becomes an empty string, which normalizes to
                // "—" and moves the search on to the next key.
                val cls = Class.forName("android.os.SystemProperties")
                val method = cls.getMethod("get", String::class.java)
                (method.invoke(null, key) as? String).orEmpty()
            }.getOrDefault("").orEmpty()
            normalizeMac(value).takeIf { it != "—" }
        }?.let { return it }

        runCatching { Collections.list(NetworkInterface.getNetworkInterfaces()) }.getOrNull().orEmpty().asSequence()
            .filter { isPhysicalInterface(it.name) }
            .mapNotNull { networkInterface ->
                val bytes = runCatching { networkInterface.hardwareAddress }.getOrNull()
                if (bytes == null || bytes.isEmpty()) return@mapNotNull null
                // %02X prints bytes as unsigned values, so -1 becomes "FF" and 10 becomes "0A".
                normalizeMac(bytes.joinToString(":") { byte -> "%02X".format(byte) }).takeIf { it != "—" }
            }
            .firstOrNull()
            ?.let { return it }

        listOf("/sys/class/efuse/mac", "/sys/class/unifykeys/read").firstNotNullOfOrNull { path ->
            runCatching { File(path).readText(Charsets.UTF_8) }
                .getOrElse { "" }
                .let(NetworkAddresses::normalizeMac)
                .takeIf { it != "—" }
        }?.let { return it }

        return "—"
    }

    fun isNetworkConnected(context: Context): Boolean {
        val manager =
            context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return manager?.activeNetworkInfo?.isConnected == true
    }

    /**
     * Input that is already a public IPv4 address is returned trimmed, with no request made.
     * Otherwise the providers are asked one by one, each allowed 4 s to connect and 4 s to read,
     * so a full failure can take about 48 s.
     */
    fun fetchPublicIp(rawInfo: String): String {
        if (isPublicIpv4(rawInfo)) return rawInfo.trim()
        val providers =
            listOf(
                "http://myip.ipip.net/s",
                "http://ip.3322.net",
                "http://checkip.amazonaws.com",
                "http://api.ip.sb/ip",
                "http://api.ipify.org",
                "http://ipv4.icanhazip.com",
            )
        // Any exception, including the IOException that an HTTP error status raises on
        // inputStream, yields an empty body, and the loop moves to the next provider.
        // With the backend setting of DomainConfig, the one provider is that server's /ip.
        val asked = DomainConfig.backendOverride?.let { listOf(it.toString().trimEnd('/') + "/ip") } ?: providers
        for (url in asked) {
            val body = runCatching {
                val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 4000
                    readTimeout = 4000
                    useCaches = false
                }
                connection.inputStream.bufferedReader().use { it.readText() }
            }.getOrDefault("").trim()
            // Because the pattern is anchored, only a body that is exactly one address matches; a
            // reply holding a private address is also rejected.
            val ip = IPV4_REGEX.find(body)?.value
            if (!ip.isNullOrEmpty() && isPublicIpv4(ip)) return ip
        }
        return "—"
    }

    /**
     * Returns the first non-loopback IPv4 address from interfaces whose names start with prefix,
     * ignoring case; returns null if enumeration throws or nothing matches.
     */
    fun getInterfaceAddress(prefix: String): String? {
        val interfaces =
            runCatching { Collections.list(NetworkInterface.getNetworkInterfaces()) }.getOrNull() ?: return null
        return interfaces
            .firstNotNullOfOrNull { networkInterface ->
                val name = networkInterface.name
                if (!name.startsWith(prefix, ignoreCase = true)) return@firstNotNullOfOrNull null
                Collections.list(networkInterface.inetAddresses)
                    .firstOrNull { !it.isLoopbackAddress && it.hostAddress?.contains(':') != true }
                    ?.hostAddress
                    ?.takeIf { it.isNotBlank() }
            }
    }

    /**
     * For example, "aa-bb-cc-dd-ee-ff\n" yields "AA:BB:CC:DD:EE:FF"; a missing, unreadable or
     * invalid file gives null rather than "—".
     */
    fun readMacFromFile(interfaceDir: File): String? {
        val address = File(interfaceDir, "address")
        if (!address.isFile) return null
        return normalizeMac(runCatching { address.readText(Charsets.UTF_8) }.getOrDefault(""))
            .takeIf { it != "—" }
    }

    /**
     * The all-zero, all-ones and 02:00:00:00:00:00 values count as no address, so callers only see
     * a plausible MAC or "—".
     */
    fun normalizeMac(raw: String): String {
        val normalized = raw.trim().uppercase(Locale.US).replace('-', ':')
        return normalized.takeIf {
            MAC_REGEX.matches(it) &&
                it !in listOf("00:00:00:00:00:00", "FF:FF:FF:FF:FF:FF", "02:00:00:00:00:00")
        } ?: "—"
    }

    /**
     * After the exclusions, a wired-style name is required: "eth1" and "enp3s0" pass, "usb1" fails
     * because only "usb0" is allowed, and "wlan0" fails on its prefix.
     */
    fun isPhysicalInterface(name: String): Boolean {
        val normalized = name.lowercase(Locale.US)
        if (normalized in IGNORED_INTERFACES) return false
        if (VIRTUAL_PREFIXES.any { normalized.startsWith(it) }) return false
        return normalized.startsWith("eth") ||
        normalized.startsWith("en") ||
        normalized == "usb0" ||
        normalized.startsWith("lan")
    }

    fun isPublicIpv4(raw: String): Boolean {
        val normalized = raw.trim()
        if (!IPV4_REGEX.matches(normalized)) return false
        val parts = normalized.split('.').mapNotNull { it.toIntOrNull() }
        if (parts.size != 4) return false
        val first = parts[0]
        val second = parts[1]
        return when {
            first == 10 -> false
            first == 172 && second in 16..31 -> false
            first == 192 && second == 168 -> false
            first == 127 -> false
            first == 169 && second == 254 -> false
            first == 0 -> false
            first >= 224 -> false
            else -> true
        }
    }
}
