/*
 * Normalizes install URLs without IO. A relative path starting with a slash gets the API base
 * prefix, other non-blank URLs are trimmed, and blank input becomes an empty string.
 */
package app.install

import app.network.DomainConfig

/**
 * URL 归一化（无 IO）。
 */
object UrlUtils {

    /** 去掉首尾空白后的 URL。 */
    fun requireUrl(url: String): String = url.trim()

    /**
     * 远程安装 URL 归一化：以 `/` 开头的相对路径前缀 API 根地址；其余非空地址去掉首尾空白。
     */
    fun normalizeUrl(rawUrl: String, packageName: String = ""): String {
        val raw = rawUrl.trim()
        val apiBase = DomainConfig.API_BASE_URL
        return when {
            raw.startsWith("/") -> "$apiBase$raw".trim()
            raw.isNotBlank() -> raw.trim()
            else -> ""
        }
    }
}

/** [UrlUtils.requireUrl] on the receiver. */
fun String.requireUrl(): String = UrlUtils.requireUrl(this)
