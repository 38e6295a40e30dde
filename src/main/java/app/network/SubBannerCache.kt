/*
 * Resolves sub-banner image URLs to local file paths, naming cached files by prefix, URL hash and
 * version. Blank URLs give "", non-http(s) URLs are returned unchanged, and when no cached file
 * exists the path comes from RemoteImageLoader.
 */
package app.network

import android.content.Context
import app.remoteimage.RemoteImageLoader
import okhttp3.OkHttpClient
import java.io.File

// ── SubBannerCache ─────────────────────────────────────────────────────
class SubBannerCache(
    context: Context,
    private val client: OkHttpClient,
    private val baseUrl: String
) {
    private val appContext = context.applicationContext
    private val bannerDir = File(appContext.filesDir, "desktop/sub_banners")

    fun cacheBanner(url: String, prefix: String, version: Long): String {
        val normalizedUrl = url.trim()
        if (normalizedUrl.isBlank()) return ""
        val absoluteUrl = UrlResolver.toAbsoluteUrl(normalizedUrl)
        if (!absoluteUrl.startsWith("http://") && !absoluteUrl.startsWith("https://")) return normalizedUrl

        if (!bannerDir.exists()) bannerDir.mkdirs()
        val fileName = normalizedUrl.substringBefore('?').substringAfterLast('.', "webp").takeLast(5).ifBlank { "webp" }
        val targetId = UrlResolver.resolveSignedUrl(normalizedUrl).let {
            java.lang.Integer.toHexString(it.hashCode().toLong().toInt())
        }
        // Because the version is part of the name, a bumped version misses the existing file even
        // for the same URL; for example, banner_1a2b_v3.webp differs from banner_1a2b_v4.webp.
        val target = File(bannerDir, "${prefix}_${targetId}_v${version}.${fileName}")

        // 已缓存则直接返回
        if (target.isFile && target.length() > 0) return target.absolutePath

        // 交给通用图片加载器获取本地路径
        val localPath = RemoteImageLoader.getLocalPath(appContext, normalizedUrl)
        // A null or blank result from the loader is reported as "".
        if (!localPath.isNullOrBlank()) return localPath
        return ""
    }
}
