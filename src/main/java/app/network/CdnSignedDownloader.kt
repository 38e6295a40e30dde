/*
 * Downloads a URL to a file through a `.tmp` sibling and reports the outcome as a `Result` instead
 * of throwing. A finished download sits next to a `.ok` marker that holds its byte length.
 * `isComplete` later compares that marker against the file on disk, so a partly written file never
 * passes as done. One OkHttp client is built lazily and reused for every call. `isUrlExpired`
 * reads the signing time embedded in a CDN path and flags URLs that are past a fixed grace window.
 */
package app.network

import android.content.Context
import android.util.Log
import app.install.UrlUtils
import com.sydavex.launcher.app.LauncherApplication
import com.sydavex.launcher.core.log.Logger
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

object CdnSignedDownloader {

    /**
     * Outcome of one download: `error` is a short tag such as "blank-url", "http-404",
     * "incomplete", or an exception class name, and `bytes` is the size written.
     */
    data class Result(
        val ok: Boolean,
        val httpCode: Int = 0,
        val bytes: Long = 0,
        val error: String = "",
    )

    /**
     * A URL counts as expired once its path timestamp is 25 minutes (1,500,000 ms) old.
     */
    private val EXPIRY_GRACE_MS = 25L * 60L * 1000L

    @Volatile
    private var client: OkHttpClient? = null

    fun download(
        context: Context,
        url: String,
        dest: File,
        onProgress: ((Int) -> Unit)? = null,
        writeMarker: Boolean = true,
    ): Result {
        val signedUrl = url.trim()
        // Only values without an http or https scheme go through `UrlUtils.normalizeUrl`; full
        // URLs are used as given.
        val finalUrl = if (
            signedUrl.isNotEmpty() &&
            !signedUrl.startsWith("http://") &&
            !signedUrl.startsWith("https://")
        ) {
            UrlUtils.normalizeUrl(signedUrl)
        } else signedUrl
        if (finalUrl.isBlank()) return Result(ok = false, error = "blank-url")

        val parent = dest.parentFile ?: return Result(ok = false, error = "no-parent")
        if (!parent.exists()) parent.mkdirs()

        // Bytes go to the temp file first, so `dest` is replaced only after the size check passes;
        // a leftover temp file from an earlier run is discarded.
        val tmp = File(parent, dest.name + ".tmp")
        if (tmp.exists()) tmp.delete()

        val startedAt = System.currentTimeMillis()
        return try {
            val req = Request.Builder()
                .url(finalUrl)
                .get()
                .build()
            // `use` closes the response on every path, including the early returns inside the
            // block.
            client(context).newCall(req).execute().use { resp ->
                val code = resp.code
                if (!resp.isSuccessful) {
                    // The error body is read only to log its first 120 characters; a failure to
                    // read it is swallowed.
                    val bodySnippet = runCatching { resp.body?.string() }.getOrNull().orEmpty().take(120)
                    log(Log.DEBUG) {
                        "fail code=$code in ${System.currentTimeMillis() - startedAt}ms " +
                            "url=${UrlResolver.stripHashedPrefix(finalUrl)} body=$bodySnippet"
                    }
                    tmp.delete()
                    return Result(ok = false, httpCode = code, error = "http-$code")
                }
                val body = resp.body ?: run {
                    tmp.delete()
                    return Result(ok = false, httpCode = code, error = "empty-body")
                }
                // A value of -1 means the server sent no length, which turns off both progress
                // reporting and the size comparison.
                val declaredSize = body.contentLength()
                var totalRead = 0L
                var lastReportedPercent = -1

                body.source().inputStream().buffered(64 * 1024).use { input ->
                    BufferedOutputStream(FileOutputStream(tmp), 64 * 1024).use { out ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buffer)
                            if (n == -1) break
                            out.write(buffer, 0, n)
                            totalRead += n
                            if (onProgress != null && declaredSize > 0L) {
                                // The percentage is capped at 99, so completion is signalled only
                                // by the returned `Result`. With 1000 declared bytes and 505 read,
                                // the callback receives 50, and it fires only when the value
                                // changes.
                                val pct = (totalRead * 100L / declaredSize).toInt()
                                    .coerceIn(0, 99)
                                if (pct != lastReportedPercent) {
                                    lastReportedPercent = pct
                                    onProgress(pct)
                                }
                            }
                        }
                        out.flush()
                    }
                }

                val tmpSize = tmp.length()
                // An empty file always fails. A file of unknown declared length passes if it holds
                // any bytes; otherwise its size must equal the declared length exactly.
                val sizeMatches = tmpSize > 0L && (
                    declaredSize <= 0L || tmpSize == declaredSize
                )
                if (!sizeMatches) {
                    log(Log.DEBUG) {
                        "incomplete written=$tmpSize expected=$declaredSize " +
                            "url=${UrlResolver.stripHashedPrefix(finalUrl)}"
                    }
                    tmp.delete()
                    clearMarker(dest)
                    return Result(
                        ok = false,
                        httpCode = code,
                        bytes = tmpSize,
                        error = "incomplete",
                    )
                }

                if (dest.exists()) dest.delete()
                // The marker is removed before `dest` is swapped. If the process stops before
                // `writeMarker` runs, `isComplete` reports false rather than trusting a stale
                // marker.
                clearMarker(dest)
                // If rename fails, for example across filesystems, the temp file is copied over
                // `dest` and then deleted.
                val renamed = tmp.renameTo(dest)
                if (!renamed) {
                    tmp.copyTo(dest, overwrite = true)
                    tmp.delete()
                }
                dest.setReadable(true, false)
                // Callers passing `writeMarker = false` get the file without a marker, so
                // `isComplete` stays false for it until they write one.
                if (writeMarker) this.writeMarker(dest)

                log(Log.VERBOSE) {
                    val ms = System.currentTimeMillis() - startedAt
                    "ok bytes=${dest.length()} in ${ms}ms " +
                        "url=${UrlResolver.stripHashedPrefix(finalUrl)}"
                }
                Result(ok = true, httpCode = code, bytes = dest.length())
            }
        } catch (t: Throwable) {
            // Every thrown error, including IO failures mid-stream, cleans up the temp file and
            // marker and becomes a failed `Result` tagged with the exception's simple class name.
            val errorName = t.javaClass.simpleName
            log(Log.DEBUG) {
                val ms = System.currentTimeMillis() - startedAt
                "error $errorName: ${t.message} in ${ms}ms " +
                    "url=${UrlResolver.stripHashedPrefix(finalUrl)}"
            }
            tmp.delete()
            clearMarker(dest)
            Result(ok = false, error = errorName)
        }
    }

    // Builds the message only when the level is enabled; a failing message turns into a placeholder.
    private inline fun log(priority: Int, message: () -> String) {
        if (!Logger.isLoggable(priority)) return
        runCatching { message() }
            .getOrElse { "<log message evaluation failed: ${it.message}>" }
    }

    /**
     * Deletion errors are ignored, so this never throws.
     */
    fun clearMarker(dest: File) {
        runCatching { dest.markerFor().delete() }
    }

    /**
     * True only when `dest` is a non-empty file and its marker holds exactly its current length as
     * decimal text. A missing, unreadable, non-numeric or mismatched marker gives false.
     */
    fun isComplete(dest: File): Boolean {
        if (!dest.isFile || dest.length() <= 0L) return false
        val marker = dest.markerFor()
        if (!marker.isFile) return false
        val recorded = marker.readText().trim().toLongOrNull() ?: return false
        return recorded == dest.length()
    }

    /**
     * Records the length at call time, so it must run after the file is fully written.
     */
    fun writeMarker(dest: File) {
        val payload = dest.length().toString().toByteArray()
        dest.markerFor().writeBytes(payload)
    }

    // Side file recording the size of a fully written download.
    private fun File.markerFor(): File = File(absolutePath + ".ok")

    /**
     * Concurrent first calls may each build a client; the last one assigned is the one kept.
     */
    private fun client(context: Context): OkHttpClient {
        client?.let { return it }
        val app = context.applicationContext
        // When the application container is available, its item repository and preferences go into
        // the builder; otherwise both are passed as null.
        val container = (app as? LauncherApplication)?.containerOrNull()
        val builder = if (container != null) {
            ClientBuilders.createClientBuilder(
                app,
                container.itemRepository,
                container.preferences,
            )
        } else {
            ClientBuilders.createClientBuilder(app, null, null)
        }
        builder.connectTimeout(15L, TimeUnit.SECONDS)
        builder.readTimeout(60L, TimeUnit.SECONDS)
        builder.writeTimeout(60L, TimeUnit.SECONDS)
        builder.retryOnConnectionFailure(true)
        return builder.build().also { client = it }
    }

    // Signed CDN paths start with a 12-digit GMT+8 timestamp (yyyyMMddHHmm) followed by a 32-char hex segment.
    fun isUrlExpired(rawUrl: String): Boolean {
        val crossoverMs = System.currentTimeMillis()
        val trimmedUrl = rawUrl.trim()
        val cdnTimestampSegment = if (trimmedUrl.isEmpty()) null
        else {
            val pathOnly = when {
                trimmedUrl.startsWith("http://") ||
                    trimmedUrl.startsWith("https://") -> {
                    // The path begins at the first slash after the scheme's `://`; a URL with no
                    // path segment yields null and is treated as not expired.
                    val startOfPath = trimmedUrl.indexOf('/', trimmedUrl.indexOf("://") + 3)
                    if (startOfPath < 0) null else trimmedUrl.substring(startOfPath)
                }
                trimmedUrl.startsWith("/") -> trimmedUrl
                else -> null
            }
            // The query and fragment are dropped, and empty segments from repeated slashes are
            // skipped. At least three segments are required, so the timestamp and hex parts must
            // be followed by something.
            pathOnly?.substringBefore('?')
                ?.substringBefore('#')
                ?.split('/')
                ?.filter { it.isNotEmpty() }
                ?.takeIf { it.size >= 3 }
                ?.let { parts ->
                    val first = parts[0]
                    val second = parts[1]
                    if (first.length == 12 && first.all { it.isDigit() } &&
                        second.length == 32 &&
                        second.all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' }
                    ) first else null
                }
        }
        val cdnTimestampMs = cdnTimestampSegment
            ?.let { stamp ->
                val format = SimpleDateFormat("yyyyMMddHHmm", Locale.US)
                // Non-lenient parsing rejects out-of-range fields such as month 13 instead of
                // rolling them over; a parse failure yields null.
                format.timeZone = TimeZone.getTimeZone("GMT+8")
                format.isLenient = false
                runCatching { format.parse(stamp)?.time }.getOrNull()
            }
        // Anything that cannot be read as a timestamp is treated as not expired.
        if (cdnTimestampMs == null || cdnTimestampMs <= 0L) return false
        val ageMs = crossoverMs - cdnTimestampMs
        // A path stamped 30 minutes ago gives an age of 1,800,000 ms and is expired; one stamped
        // 20 minutes ago is not. A stamp in the future gives a negative age and is never expired.
        return ageMs >= EXPIRY_GRACE_MS
    }
}
