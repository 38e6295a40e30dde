/*
 * The one way the launcher builds its OkHttp clients. Each request first follows the backend
 * setting of DomainConfig, then fails over between the API candidates, then gets the client's
 * identity headers (when an identity is given), and finally follows up to five redirects by hand
 * while the server's Date header corrects the clock.
 */
package app.network

import android.content.Context
import app.device.identity.DeviceIdentityManager
import app.launcher.DesktopConfigStore
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit
import javax.net.ssl.X509TrustManager

object ClientBuilders {

    /** Moves requests for backend hosts to the server named by the backend setting. */
    private val backendInterceptor = Interceptor { chain ->
        val request = chain.request()
        val url = DomainConfig.rewrite(request.url)
        chain.proceed(if (url == request.url) request else request.newBuilder().url(url).build())
    }

    private val failover = CachedFailoverInterceptor()

    @JvmStatic
    fun createClientBuilder(
        context: Context,
        identity: DeviceIdentityManager?,
        preferences: DesktopConfigStore?
    ): OkHttpClient.Builder {
        val builder = OkHttpClient.Builder()
            .connectTimeout(10L, TimeUnit.SECONDS)
            .readTimeout(15L, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .addInterceptor(backendInterceptor)
            .addInterceptor(failover)
        if (identity != null) {
            builder.addInterceptor(ClientHeaderInterceptor(context, identity, preferences ?: DesktopConfigStore(context.applicationContext)))
        }
        builder.addInterceptor(RedirectDateInterceptor())
        val trustManager = RedirectDateInterceptor.trustAllManagers.firstOrNull() as? X509TrustManager
        val sslContext = RedirectDateInterceptor.sslContext
        if (trustManager != null && sslContext != null) {
            builder.sslSocketFactory(sslContext.socketFactory, trustManager)
        }
        return builder
    }
}
