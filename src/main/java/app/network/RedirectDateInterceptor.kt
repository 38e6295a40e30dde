/*
 * Follows up to five HTTP redirects inside one interceptor call and then feeds the final
 * response's Date header to SystemTimeSyncManager. Absolute Location values are used directly and
 * relative ones are resolved against the current request. A 303 turns a request with a body into a
 * bodiless GET. The companion exposes trust managers and a TLS context for use outside this
 * interceptor.
 */
package app.network

import java.security.KeyStore
import java.security.SecureRandom
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response
import platform.time.SystemTimeSyncManager

class RedirectDateInterceptor : Interceptor {
    companion object {
        /**
         * Despite the name, these are the default platform trust managers: a null KeyStore makes
         * the factory use the system trust store.
         */
        @JvmField
        val trustAllManagers: Array<TrustManager> =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(null as KeyStore?) }
                .trustManagers

        /**
         * Null if the TLS context cannot be created or initialized.
         */
        @JvmField
        val sslContext: SSLContext? = runCatching {
            SSLContext.getInstance("TLS").apply { init(null, trustAllManagers, SecureRandom()) }
        }.getOrNull()
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        var response = chain.proceed(request)

        var redirectCount = 0
        // After five redirects, the fifth redirect response itself is returned.
        while (redirectCount < 5 && (response.code == 301 || response.code == 302 || response.code == 307 || response.code == 308 || response.code == 300 || response.code == 303)) {
            // A missing, blank or unresolvable Location ends the loop and returns the redirect
            // response as is.
            val location = response.header("Location") ?: break
            val target = location.trim()
            // Absolute targets are taken as is, relative ones resolve against the current URL.
            val redirectUrl = (
                if (target.isNotEmpty()) {
                    target.toHttpUrlOrNull() ?: request.url.resolve(target)
                } else {
                    null
                }
                ) ?: break

            // Closed before the next proceed so the previous connection is released.
            response.close()
            val builder = request.newBuilder().url(redirectUrl)
            // Only 303 changes the method; 301, 302, 307 and 308 resend the same method and body
            // to the new URL.
            if (response.code == 303 && request.method != "GET" && request.method != "HEAD") {
                builder.method("GET", null)
                    .removeHeader("Content-Type")
                    .removeHeader("Content-Length")
                    .removeHeader("Transfer-Encoding")
            }
            request = builder.build()
            response = chain.proceed(request)
            redirectCount++
        }

        // Only the final response's Date is used; a blank or unparseable value skips the time
        // update.
        response.header("Date")?.takeIf { it.isNotBlank() }
            ?.parseServerDateMillis()
            ?.let { SystemTimeSyncManager.applyServerTime(it) }

        return response
    }

    private fun String.parseServerDateMillis(): Long? {
        return runCatching {
            // A new formatter is created per call because SimpleDateFormat is not thread-safe; it
            // expects the RFC 1123 form with a literal GMT suffix.
            val format: DateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
            format.timeZone = TimeZone.getTimeZone("GMT")
            format.parse(this)?.time
        }.getOrNull()
    }
}
