/*
 * Routes each request for a managed API host through a list of candidate base URLs, replacing only
 * scheme, host and port so the path and query stay the same. Candidates with a failure in the last
 * 60 seconds go to the back of the list, and the rest are tried in turn. A 502, 503 or 504
 * response, an HTML reply on a client API route, or an I/O error records the time in the shared
 * failure map and moves on to the next candidate. A success clears that entry. Requests other than
 * GET and HEAD move on only after host lookup, connect or routing errors.
 */
package app.network

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response

internal class CachedFailoverInterceptor(
    private val candidateUrls: () -> List<HttpUrl> = { DomainConfig.candidateUrls },
    private val isManagedUrl: (HttpUrl) -> Boolean = DomainConfig::isManagedApiAuthority
) : Interceptor {
    // Shared by every call through this instance and keyed by candidate base URL; values are
    // System.nanoTime() readings and are only compared as differences.
    private val failedAtNanos = ConcurrentHashMap<HttpUrl, Long>()

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Unmanaged hosts bypass failover and the failure map entirely.
        if (!isManagedUrl(request.url)) {
            return chain.proceed(request)
        }
        val nowNanos = System.nanoTime()
        // Candidates that failed within the last minute are tried last.
        val ordered = candidateUrls().distinct().partition { url ->
            val failed = failedAtNanos[url] ?: return@partition true
            // Example: a failure 30 s ago gives 30e9 < 60e9 ns, so the URL joins the cooldown
            // group; partition keeps list order inside each group.
            nowNanos - failed >= TimeUnit.SECONDS.toNanos(60)
        }.let { (preferred, cooldown) -> preferred + cooldown }

        // Other methods may carry a body that cannot be resent, so they are not retried after a
        // response arrives.
        val replayable = request.method == "GET" || request.method == "HEAD"
        ordered.forEachIndexed { index, base ->
            val url = request.url.newBuilder()
                .scheme(base.scheme)
                .host(base.host)
                .port(base.port)
                .build()
            val candidateRequest = request.newBuilder()
                .url(url)
                .build()
            // On the last candidate, every failure is handed to the caller instead of being
            // skipped.
            val attemptsRemain = index < ordered.lastIndex
            try {
                val response = chain.proceed(candidateRequest)
                val contentType = response.header("Content-Type").orEmpty()
                // An HTML page on a client API route (file downloads aside) means the host answered for something else.
                val mangledClientOrFile = contentType.startsWith("text/html", ignoreCase = true) &&
                    request.url.encodedPath.startsWith("/api/v1/client/") &&
                    !request.url.encodedPath.startsWith("/api/v1/client/files/") &&
                    (response.code == 200 || response.code == 404)
                // Any other status, including other 4xx and 5xx codes, counts as success for
                // failover.
                if (
                    response.code == 502 ||
                    response.code == 503 ||
                    response.code == 504 ||
                    mangledClientOrFile
                ) {
                    failedAtNanos[base] = System.nanoTime()
                    if (!attemptsRemain || !replayable) {
                        return response
                    }
                    // The discarded response is closed before the next proceed so its connection
                    // is released.
                    response.close()
                } else {
                    failedAtNanos.remove(base)
                    return response
                }
            } catch (error: IOException) {
                // A canceled call is rethrown without marking the candidate as failed.
                if (chain.call().isCanceled()) throw error
                failedAtNanos[base] = System.nanoTime()
                val retryableTransport = error is UnknownHostException ||
                    error is ConnectException ||
                    error is NoRouteToHostException
                // A non-replayable request retries only when the error shows the request never
                // reached a server.
                if (!attemptsRemain || (!replayable && !retryableTransport)) throw error
            }
        }
        // Reached only when the candidate list is empty, because the last candidate always returns
        // or throws; the unmodified request is then sent.
        return chain.proceed(request)
    }
}
