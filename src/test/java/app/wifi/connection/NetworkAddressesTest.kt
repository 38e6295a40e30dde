/*
 * Checks NetworkAddresses on MAC text, an interface folder's address file, interface names and
 * IPv4 ranges. It also checks fetchPublicIp, first with an address passed in and then against a
 * local HTTP server reached through the launcher.backend property. The server handler reads the
 * mutable answer on each request, so one server serves several cases.
 */
package app.wifi.connection

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class NetworkAddressesTest {
    @Test
    fun macIsUppercasedColonSeparatedAndPlaceholdersCountAsNone() {
        // Surrounding whitespace is trimmed, letters are uppercased and dashes become colons.
        assertEquals("AA:BB:CC:0D:EE:FF", NetworkAddresses.normalizeMac(" aa-bb-cc-0d-ee-ff\n"))
        // A placeholder value, the all-ff broadcast value, a five-group value and one with no
        // separators all give the em dash.
        assertEquals(
            listOf("—", "—", "—", "—"),
            listOf("02:00:00:00:00:00", "ff:ff:ff:ff:ff:ff", "AA:BB:CC:DD:EE", "AABBCCDDEEFF").map(NetworkAddresses::normalizeMac)
        )
        // A temporary directory stands in for an interface folder holding an address file.
        val dir = Files.createTempDirectory("eth0").toFile()
        try {
            // With no address file the result is null.
            assertNull(NetworkAddresses.readMacFromFile(dir))
            File(dir, "address").writeText("00:00:00:00:00:00\n")
            // An all-zero address also gives null, not the dash.
            assertNull(NetworkAddresses.readMacFromFile(dir))
            File(dir, "address").writeText("3c:2a:f4:01:02:03\n")
            // A valid address file gives the normalised value.
            assertEquals("3C:2A:F4:01:02:03", NetworkAddresses.readMacFromFile(dir))
        } finally {
            // Runs even when an assertion fails.
            dir.deleteRecursively()
        }
    }

    @Test
    fun onlyWiredNamesCountAsPhysicalInterfaces() {
        val names = listOf("eth1", "ENP3S0", "usb0", "lan0", "usb1", "wlan0", "tun1", "lo", "apcli0")
        // eth and enp names in any case, usb0 and lan0 count; usb1, wlan, tun, lo and apcli names
        // do not.
        assertEquals(listOf("eth1", "ENP3S0", "usb0", "lan0"), names.filter(NetworkAddresses::isPhysicalInterface))
    }

    @Test
    fun privateLoopbackLinkLocalAndMulticastAddressesAreNotPublic() {
        // Entries are trimmed before the check. The 172 block is private only for second octets 16
        // to 31, so 32 is public, and 192.169 falls just outside 192.168.
        val public = listOf(" 8.8.4.4 ", "172.32.0.1", "192.169.1.1", "223.5.5.5")
        // Private, loopback, link-local, zero-network, multicast, out-of-range, three-part and
        // prefixed texts all fail.
        val notPublic = listOf("10.1.2.3", "172.16.0.1", "172.31.9.9", "192.168.1.1", "127.0.0.1",
            "169.254.1.1", "0.1.2.3", "224.0.0.1", "256.1.1.1", "8.8.8", "ip 8.8.8.8")
        assertEquals(public, public.filter(NetworkAddresses::isPublicIpv4))
        assertEquals(emptyList<String>(), notPublic.filter(NetworkAddresses::isPublicIpv4))
    }

    @Test
    fun publicIpIsTakenFromAnAnswerThatIsOneBarePublicAddress() {
        // An argument that is already a public address is returned trimmed, before any server
        // exists.
        assertEquals("8.8.4.4", NetworkAddresses.fetchPublicIp(" 8.8.4.4 "))
        var answer = "  1.2.3.4\n"
        // Port 0 lets the system pick a free port; the handler sends whatever answer holds when
        // the request arrives.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/ip") { ex ->
                val body = answer.toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        // fetchPublicIp reaches this server's /ip path through the override.
        System.setProperty("launcher.backend", "http://127.0.0.1:${server.address.port}")
        try {
            // With a placeholder argument, the server's trimmed answer is used.
            assertEquals("1.2.3.4", NetworkAddresses.fetchPublicIp("—"))
            answer = "192.168.1.9"
            // A private address from the server gives the dash.
            assertEquals("—", NetworkAddresses.fetchPublicIp(""))
            answer = "your ip: 1.2.3.4"
            // Text around the address also gives the dash.
            assertEquals("—", NetworkAddresses.fetchPublicIp(""))
        } finally {
            // Clearing the property and stopping the server run even when an assertion fails.
            System.clearProperty("launcher.backend")
            server.stop(0)
        }
    }
}
