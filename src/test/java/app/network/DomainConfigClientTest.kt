/*
 * Fetches a domain config with DomainConfigClient from a LauncherBackend started on a free port
 * over a temporary folder. Each test writes domain-config.json there, calls fetchDomainConfig, and
 * checks the returned snapshot and the shared DomainConfig.currentConfig.
 */
package app.network

import backend.LauncherBackend
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DomainConfigClientTest {
    private lateinit var data: Path
    private lateinit var backend: LauncherBackend
    private val base get() = "http://127.0.0.1:${backend.port()}".toHttpUrl()
    /**
     * A new client is built on each access, with the package name it sends along.
     */
    private val client get() = DomainConfigClient(OkHttpClient(), "com.sydavex.launcher")

    private fun writeConfig(json: String) {
        Files.writeString(data.resolve("domain-config.json"), json)
    }

    @Before
    fun startBackend() {
        data = Files.createTempDirectory("backend")
        // Port 0 lets the backend take any free port, which base reads back through port().
        backend = LauncherBackend.start(0, data)
    }

    @After
    fun stopBackend() {
        backend.stop()
        data.toFile().deleteRecursively()
        // currentConfig is shared state, so it is reset here to keep one test's config out of the
        // next.
        DomainConfig.currentConfig = null
    }

    @Test
    fun configOfTheAppIsReadAndKept() {
        writeConfig("""{"appId":"YOUR_APP_ID","version":7,"candidates":[],"castPairBaseUrl":" http://pair.example "}""")
        val snapshot = client.fetchDomainConfig(base)
        assertEquals(7L, snapshot.version)
        assertEquals(listOf(base.toString().trimEnd('/')), snapshot.candidates)
        assertEquals("http://pair.example", snapshot.castPairBaseUrl)
        assertSame(snapshot, DomainConfig.currentConfig)
    }

    @Test
    fun anotherAppsConfigAnOversizedAnswerAndAMissingRouteAreRejected() {
        // A config for another appId, a 70,000-character padded answer and a missing file are each
        // rejected. Because of that, currentConfig stays null after all three.
        writeConfig("""{"appId":"OTHER_APP","candidates":[]}""")
        assertThrows(IllegalArgumentException::class.java) { client.fetchDomainConfig(base) }
        writeConfig("""{"appId":"YOUR_APP_ID","candidates":[],"pad":"${"x".repeat(70_000)}"}""")
        assertThrows(IllegalArgumentException::class.java) { client.fetchDomainConfig(base) }
        Files.delete(data.resolve("domain-config.json"))
        assertThrows(IOException::class.java) { client.fetchDomainConfig(base) }
        assertEquals(null, DomainConfig.currentConfig)
    }
}
