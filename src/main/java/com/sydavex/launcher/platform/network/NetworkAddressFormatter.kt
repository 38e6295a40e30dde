/*
 * Text forms of IPv4 values: a packed address in WifiInfo / /proc/net/route byte order (first
 * octet in the lowest byte) and a prefix length as a dotted netmask (24 gives 255.255.255.0).
 */
package com.sydavex.launcher.platform.network

object NetworkAddressFormatter {

    fun intToIpv4(packed: Int): String =
        "${packed and 0xFF}.${(packed shr 8) and 0xFF}.${(packed shr 16) and 0xFF}.${(packed ushr 24) and 0xFF}"

    fun prefixToMask(prefixLength: Short): String {
        val bits = prefixLength.toInt().coerceIn(0, 32)
        val mask = if (bits == 0) 0L else (0xFFFFFFFFL shl (32 - bits)) and 0xFFFFFFFFL
        return "${(mask shr 24) and 0xFF}.${(mask shr 16) and 0xFF}.${(mask shr 8) and 0xFF}.${mask and 0xFF}"
    }
}
