/*
 * Exercises CachedFailoverInterceptor against real local HTTP servers. Requests name a fixed https
 * host, and the interceptor sends managed ones to the candidate base URLs in order. The tests pin
 * which failures move to the next candidate: a gateway 5xx on GET, a refused connection even for
 * POST, and an HTML page on a client API route. A host that failed is skipped by later calls on
 * the same client, and unmanaged URLs go to their own host.
 */
package app.network

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class CachedFailoverInterceptorTest {
    /** A local server that answers every request with one status, type and its own name. */
    private class Host(val name: String, status: Int, type: String = "application/json") {
        val hits = AtomicInteger()
        val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                hits.incrementAndGet()
                ex.requestBody.readAllBytes()
                val body = name.toByteArray()
                ex.responseHeaders.add("Content-Type", type)
                ex.sendResponseHeaders(status, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        val base: HttpUrl get() = "http://127.0.0.1:${server.address.port}".toHttpUrl()
    }

    /**
     * Every server made through host() is recorded here so stopHosts can shut it down after each
     * test.
     */
    private val hosts = mutableListOf<Host>()
    private fun host(name: String, status: Int, type: String = "application/json") =
        Host(name, status, type).also { hosts += it }

    @After
    fun stopHosts() = hosts.forEach { it.server.stop(0) }

    /**
     * The candidate and managed lambdas are handed to the interceptor to call. Turning off
     * OkHttp's own retry means any second attempt seen comes from the interceptor.
     */
    private fun client(vararg candidates: HttpUrl, managed: Boolean = true) = OkHttpClient.Builder()
        .addInterceptor(CachedFailoverInterceptor({ candidates.toList() }, { managed }))
        .retryOnConnectionFailure(false)
        .build()

    /**
     * Always targets api.launcher.example over https. The response is only reached if the
     * interceptor sends the request to a candidate.
     */
    private fun OkHttpClient.call(path: String, post: Boolean = false): Pair<Int, String> {
        val builder = Request.Builder().url("https://api.launcher.example$path")
        if (post) builder.post("{}".toRequestBody())
        return newCall(builder.build()).execute().use { it.code to it.body!!.string() }
    }

    @Test
    fun gatewayErrorOnGetMovesToNextCandidateAndCoolsTheFailedOneForLaterCalls() {
        val down = host("down", 503)
        val up = host("up", 200)
        val client = client(down.base, up.base)
        assertEquals(200 to "up", client.call("/api/v1/client/desktop/home-screen"))
        assertEquals(200 to "up", client.call("/api/v1/client/desktop/home-screen"))
        assertEquals(1, down.hits.get())
        assertEquals(2, up.hits.get())
    }

    @Test
    fun postIsNotReplayedAfterGatewayErrorButMovesOnWhenTheConnectionIsRefused() {
        val down = host("down", 502)
        val up = host("up", 200)
        // The POST's 502 is returned as it is, and up is never contacted.
        assertEquals(502 to "down", client(down.base, up.base).call("/api/v1/client/device/register", post = true))
        assertEquals(0, up.hits.get())
        // Binds a free port and closes it at once, so connecting to it is refused.
        val deadPort = ServerSocket(0).use { it.localPort }
        val dead = "http://127.0.0.1:$deadPort".toHttpUrl()
        assertEquals(200 to "up", client(dead, up.base).call("/api/v1/client/device/register", post = true))
    }

    @Test
    fun htmlPageOnClientApiRouteCountsAsFailureButNotOnFileDownloads() {
        val portal = host("portal", 200, "text/html; charset=utf-8")
        val up = host("up", 200)
        val client = client(portal.base, up.base)
        assertEquals(200 to "portal", client.call("/api/v1/client/files/page.html"))
        assertEquals(200 to "up", client.call("/api/v1/client/desktop/keymap"))
    }

    @Test
    fun unmanagedUrlGoesToItsOwnHost() {
        val own = host("own", 200)
        val candidate = host("candidate", 200)
        // With managed false, the candidate list is ignored and the request reaches its own URL.
        val client = client(candidate.base, managed = false)
        val answer = client.newCall(Request.Builder().url(own.base.resolve("/a")!!).build()).execute()
            .use { it.body!!.string() }
        assertEquals("own", answer)
        assertEquals(0, candidate.hits.get())
    }
}
