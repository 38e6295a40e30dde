/*
 * The backend hosts the launcher talks to: the API base URL, the candidate bases that
 * CachedFailoverInterceptor tries in turn, and the host names that count as the launcher's own.
 * The candidates start as the built-in base and are replaced by the list the server sends from
 * /api/v1/client/domain-config (parseConfig).
 *
 * Setting: the JVM system property "launcher.backend" (for example
 * -Dlauncher.backend=http://127.0.0.1:8080) points every backend host at that one server:
 * api.launcher.example, api.push.example, api.tvpush.example and cdn.launcher.example, and the
 * hosts of the server-sent list. It sets the API base and candidates here, ClientBuilders rewrites
 * each request to those hosts, UrlResolver rewrites such URLs, and NetworkAddresses asks that
 * server's /ip for the public address. Unset, the code keeps its own hosts.
 */
package app.network

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

object DomainConfig {

    /** One backend base: h is the base URL without a trailing slash, d its host. */
    data class Domain(val h: String, val d: String)

    private const val DEFAULT_API_BASE_URL = "https://api.launcher.example"

    /** Hosts named in the code; the backend setting rewrites all of them. */
    val BACKEND_HOSTS = setOf("api.launcher.example", "api.push.example", "api.tvpush.example", "cdn.launcher.example")

    /** The backend setting, or null when the code's own hosts are used. */
    val backendOverride: HttpUrl?
        get() = System.getProperty("launcher.backend")?.trim()?.takeIf { it.isNotEmpty() }?.toHttpUrlOrNull()

    /** The last configuration the server sent, or null before one arrived. */
    @Volatile
    internal var currentConfig: DomainConfigSnapshot? = null

    val API_BASE_URL: String
        get() = backendOverride?.toString()?.trimEnd('/')
            ?: currentConfig?.apiBaseUrl?.trim()?.trimEnd('/')?.takeIf { it.toHttpUrlOrNull() != null }
            ?: DEFAULT_API_BASE_URL

    fun getApiBaseUrl(): String = API_BASE_URL

    /** The bases to try, in order: the API base first, then the server's other candidates. */
    val candidateUrls: List<HttpUrl>
        get() {
            val override = backendOverride
            if (override != null) return listOf(override)
            val bases = listOf(API_BASE_URL) + currentConfig?.candidates.orEmpty()
            return bases.mapNotNull { it.trim().toHttpUrlOrNull() }.distinct()
        }

    val candidateHostNames: List<String>
        get() = candidateUrls.map { it.host }.distinct()

    val domains: List<Domain>
        get() = candidateUrls.map { Domain(it.toString().trimEnd('/'), it.host) }

    /** True for a URL on one of the launcher's own API hosts, which may fail over to another. */
    internal fun isManagedApiAuthority(url: HttpUrl): Boolean =
        url.host in candidateHostNames || url.host == DEFAULT_API_BASE_URL.toHttpUrlOrNull()?.host

    /** Keeps the server's domain configuration and returns it. */
    internal fun parseConfig(data: JSONObject): DomainConfigSnapshot {
        val array = data.optJSONArray("candidates")
        val candidates = (0 until (array?.length() ?: 0)).mapNotNull { i ->
            array?.optString(i)?.trim()?.takeIf { it.toHttpUrlOrNull() != null }
        }
        val snapshot = DomainConfigSnapshot(
            version = data.optLong("version", 0L),
            candidates = candidates,
            castApiBaseUrl = data.optString("castApiBaseUrl").trim(),
            castApiFallbackUrl = data.optString("castApiFallbackUrl").trim(),
            castPairBaseUrl = data.optString("castPairBaseUrl").trim(),
            apiBaseUrl = data.optString("apiBaseUrl").trim().ifBlank { candidates.firstOrNull().orEmpty() }
        )
        currentConfig = snapshot
        return snapshot
    }

    /** The URL moved to the backend setting's server when it names a backend host; else as is. */
    fun rewrite(url: HttpUrl): HttpUrl {
        val override = backendOverride ?: return url
        if (url.host !in BACKEND_HOSTS && currentConfig?.candidates.orEmpty().none { it.toHttpUrlOrNull()?.host == url.host }) return url
        return url.newBuilder().scheme(override.scheme).host(override.host).port(override.port).build()
    }
}
