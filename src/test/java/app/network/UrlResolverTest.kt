/*
 * Checks how UrlResolver makes addresses absolute and strips signed prefixes. This includes the
 * launcher.backend system property, which overrides the backend.
 */
package app.network

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class UrlResolverTest {
    @After
    fun reset() {
        // The property is JVM-wide, so clearing it keeps the override out of later tests.
        System.clearProperty("launcher.backend")
    }

    @Test
    fun serverAddressesBecomeAbsoluteWhileLocalPathsStay() {
        assertEquals("", UrlResolver.toAbsoluteUrl("  "))
        // A protocol-relative address takes http, while a device path under /storage stays as it
        // is.
        assertEquals("http://img.example/a.png", UrlResolver.toAbsoluteUrl("//img.example/a.png"))
        assertEquals("/storage/emulated/0/a.png", UrlResolver.toAbsoluteUrl("/storage/emulated/0/a.png"))
        // A /files path is trimmed and joined to the default backend.
        assertEquals("https://api.launcher.example/files/a.png", UrlResolver.toAbsoluteUrl(" /files/a.png"))
        System.setProperty("launcher.backend", "http://127.0.0.1:8089")
        assertEquals("http://127.0.0.1:8089/files/a.png", UrlResolver.toAbsoluteUrl("/files/a.png"))
        // With the override set, the https address shown here also moves onto the override host,
        // keeping only its path.
        assertEquals("http://127.0.0.1:8089/b.png", UrlResolver.toAbsoluteUrl("https://cdn.launcher.example/b.png"))
    }

    @Test
    fun signatureSegmentIsDroppedOnlyWhenItHasTwelveDigitsAndThirtyTwoHex() {
        val hex = "0123456789abcdef0123456789ABCDEF"
        // A twelve-digit segment followed by a 32-character hex segment in mixed case is removed
        // from the path.
        assertEquals("https://cdn.example/img/a.png",
            UrlResolver.resolveSignedUrl("https://cdn.example/202401011200/$hex/img/a.png"))
        // With only eleven digits the pattern fails, and the address comes back unchanged.
        assertEquals("https://cdn.example/20240101120/$hex/a.png",
            UrlResolver.stripHashedPrefix("https://cdn.example/20240101120/$hex/a.png"))
    }
}
