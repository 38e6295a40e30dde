/*
 * Tests DomainConfig's shared state: what parseConfig derives from a candidate list, and how the
 * launcher.backend system property overrides the base URL and rewrites backend hosts.
 */
package app.network

import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DomainConfigTest {
    @After
    fun reset() {
        // Both the system property and the parsed config are global, so both are cleared after
        // each test.
        System.clearProperty("launcher.backend")
        DomainConfig.currentConfig = null
    }

    @Test
    fun serverListDropsBadEntriesAndItsFirstCandidateStandsInForAMissingApiBase() {
        // Of the three entries, the trailing slash is stripped, "not a url" is dropped and the
        // leading space is trimmed. The first survivor becomes API_BASE_URL.
        DomainConfig.parseConfig(JSONObject("""{"candidates":["https://b.example/","not a url"," https://c.example"]}"""))
        assertEquals("https://b.example", DomainConfig.API_BASE_URL)
        assertEquals(listOf("b.example", "c.example"), DomainConfig.candidateHostNames)
        assertTrue(DomainConfig.isManagedApiAuthority("https://c.example/x".toHttpUrl()))
        // api.launcher.example counts as managed even though the parsed list does not include it.
        assertTrue(DomainConfig.isManagedApiAuthority("https://api.launcher.example/x".toHttpUrl()))
        assertFalse(DomainConfig.isManagedApiAuthority("https://elsewhere.example/x".toHttpUrl()))
    }

    @Test
    fun backendSettingTakesOverTheBaseAndMovesOnlyBackendHosts() {
        DomainConfig.parseConfig(JSONObject("""{"candidates":["https://mirror.example"]}"""))
        // Set after parsing, the property still wins. The candidate URLs shrink to the property's
        // URL alone, which keeps its slash.
        System.setProperty("launcher.backend", "http://127.0.0.1:8089/")
        assertEquals("http://127.0.0.1:8089", DomainConfig.API_BASE_URL)
        assertEquals(listOf("http://127.0.0.1:8089/".toHttpUrl()), DomainConfig.candidateUrls)
        // Rewriting moves the cdn host and the mirror candidate to the backend while keeping path
        // and query. A host outside these stays untouched.
        assertEquals("http://127.0.0.1:8089/a.png?s=1",
            DomainConfig.rewrite("https://cdn.launcher.example/a.png?s=1".toHttpUrl()).toString())
        assertEquals("http://127.0.0.1:8089/v",
            DomainConfig.rewrite("https://mirror.example/v".toHttpUrl()).toString())
        assertEquals("https://elsewhere.example/v",
            DomainConfig.rewrite("https://elsewhere.example/v".toHttpUrl()).toString())
    }
}
