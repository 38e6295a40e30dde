/*
 * Downloads remote marquee images into a private files directory and returns a local path, keeping
 * only the newest file for each prefix. Blank URLs give "", URLs that don't resolve to http(s) are
 * returned unchanged, and a failed download gives "".
 */
package app.network

import android.content.Context
import okhttp3.OkHttpClient
import java.io.File

// ── MarqueeImageCache ──────────────────────────────────────────────────
class MarqueeImageCache(
    context: Context,
    private val client: OkHttpClient,
    private val baseUrl: String
) {
    private val appContext = context.applicationContext
    private val marqueeDir = File(appContext.filesDir, "desktop/marquee")

    fun cacheImage(url: String, prefix: String): String {
        val normalizedUrl = url.trim()
        if (normalizedUrl.isBlank()) return ""
        val absoluteUrl = UrlResolver.toAbsoluteUrl(normalizedUrl)
        if (!absoluteUrl.startsWith("http://") && !absoluteUrl.startsWith("https://")) return normalizedUrl

        if (!marqueeDir.exists()) marqueeDir.mkdirs()
        // The extension is taken from the path with the query removed and is capped at five
        // characters. For example, "a/pic.png?t=1" gives "png", and a name with no dot gives
        // "img".
        val fileName = normalizedUrl.substringBefore('?').substringAfterLast('.', "img").takeLast(5).ifBlank { "img" }
        // The file name is built from the prefix and a hex hash of the resolved URL, so the same
        // resolved URL maps to the same file.
        val targetId = UrlResolver.resolveSignedUrl(normalizedUrl).let {
            java.lang.Integer.toHexString(it.hashCode().toLong().toInt())
        }
        val target = File(marqueeDir, "${prefix}_${targetId}.${fileName}")

        // A file that CdnSignedDownloader already treats as complete is reused without any network
        // call.
        if (CdnSignedDownloader.isComplete(target)) return target.absolutePath

        val downloaded = CdnSignedDownloader.download(appContext, absoluteUrl, target, null, true)
        if (downloaded.ok) {
            // 清理同前缀的旧文件
            runCatching {
                // After a successful download, other files with this prefix are removed. Partial
                // .tmp files, the new target and its .ok marker are kept, and errors while listing
                // or deleting are swallowed.
                marqueeDir.listFiles()
                    ?.filter { it.name.startsWith("${prefix}_") && !it.name.endsWith(".tmp") && it.name != target.name && it.name != "${target.name}.ok" }
                    ?.forEach { it.delete() }
            }
        }

        return if (CdnSignedDownloader.isComplete(target)) target.absolutePath else ""
    }
}
