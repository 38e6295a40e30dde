/*
 * Turns the addresses in server data into ones to load. A path relative to the server ("/files/a.png")
 * gets the API base of DomainConfig, a scheme-relative one ("//host/a.png") gets http, and an
 * address on a backend host follows the backend setting of DomainConfig. Local file paths stay as
 * they are. Signed CDN addresses carry a changing "/<yyyyMMddHHmm>/<32 hex>/" segment; the signed
 * form without it names the same file across signatures, for cache keys and comparisons.
 */
package app.network

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.io.File

object UrlResolver {

    private val hashedPrefix = Regex("/\\d{12}/[0-9a-fA-F]{32}/")

    private val localRoots = listOf("/storage/", "/sdcard/", "/mnt/", "/system/", "/data/user/", "/data/data/", "/proc/", "/sys/")

    fun isRemoteUrl(url: String?): Boolean {
        val value = url?.trim().orEmpty()
        return value.startsWith("http://", true) || value.startsWith("https://", true)
    }

    /** An http(s) address for a server value; blank stays blank and a local path is returned as is. */
    fun toAbsoluteUrl(url: String?): String {
        val value = url?.trim().orEmpty()
        val absolute = when {
            value.isEmpty() -> return ""
            value.startsWith("//") -> "http:$value"
            value.startsWith("/") -> {
                if (localRoots.any { value.startsWith(it) } || File(value).exists()) return value
                DomainConfig.API_BASE_URL + value
            }
            else -> value
        }
        if (!isRemoteUrl(absolute)) return absolute
        return absolute.toHttpUrlOrNull()?.let { DomainConfig.rewrite(it).toString() } ?: absolute
    }

    /** The address to load and show. */
    fun resolveDisplayUrl(url: String?): String = toAbsoluteUrl(url)

    /** The absolute address without its signature segment: one key for every signed copy. */
    fun resolveSignedUrl(url: String?): String = stripHashedPrefix(toAbsoluteUrl(url))

    /** Drops the "/<12 digits>/<32 hex>/" signature segment, for example in log lines. */
    fun stripHashedPrefix(url: String?): String = url.orEmpty().replace(hashedPrefix, "/")
}
