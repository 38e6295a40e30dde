/*
 * Loads images by address into bitmaps scaled toward a requested bound, backed by an in-memory LRU
 * cache and a disk cache of raw downloaded bytes, both keyed by the signed address. load answers
 * from memory when it can; otherwise it records the callback under the signed address and runs at
 * most one background fetch per address on a fixed pool. fetchBitmap tries the disk file, then a
 * bundled theme file, then a network download, and every decoded result passes through putBitmap.
 * Every waiting callback receives the same result on the main thread. memoryCache and cacheSize
 * are guarded by the memoryCache lock, and pendingCallbacks by its own lock.
 */
package app.remoteimage

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import app.network.ClientBuilders
import app.network.UrlResolver
import com.sydavex.launcher.core.log.Logger
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import okhttp3.OkHttpClient
import okhttp3.Request

object RemoteImageLoader {

    private const val TAG = "RemoteImage"

    /**
     * Minimum gap, in uptime milliseconds, between two memory-info reads in checkMemoryInfo.
     */
    private const val MEMORY_CHECK_INTERVAL_MS = 30_000L

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Pool size on Lollipop and later is the core count clamped to 2..4, so 8 cores give 4
     * threads; older releases get 1..2.
     */
    private val executor: ExecutorService =
        Executors.newFixedThreadPool(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Runtime.getRuntime().availableProcessors().coerceIn(2, 4)
            } else {
                Runtime.getRuntime().availableProcessors().coerceIn(1, 2)
            },
            ThreadFactory { runnable -> Thread(runnable) }
        )

    /**
     * Memory budget is one eighth of the maximum heap, clamped to 6..24 MiB. A 256 MiB heap gives
     * 32 MiB, cut to 24 MiB; a 32 MiB heap gives 4 MiB, raised to 6 MiB.
     */
    private val maxCacheSize = (Runtime.getRuntime().maxMemory() / 8).coerceIn(6L * 1024 * 1024, 24L * 1024 * 1024)
    /**
     * Running total of sizeOf over every bitmap in memoryCache; it only changes inside putBitmap,
     * under the memoryCache lock.
     */
    private var cacheSize = 0L
    /**
     * Access order is on, so every get moves an entry to the end and iteration starts at the least
     * recently used entry, which putBitmap's eviction relies on.
     */
    private val memoryCache = LinkedHashMap<String, Bitmap>(32, 0.75f, true)

    /**
     * Holds the callbacks waiting on an in-flight fetch; a key is present from the first load of
     * an address until dispatchCallback removes it.
     */
    private val pendingCallbacks = mutableMapOf<String, MutableList<(Bitmap?) -> Unit>>()

    /**
     * Lazily built HTTP client shared by every download; it is only created when a fetch reaches
     * the network.
     */
    private val client = AtomicReference<OkHttpClient?>(null)

    /**
     * Volatile so pool threads and the main thread see the same next-allowed check time.
     */
    @Volatile
    private var lastMemoryCheck = 0L

    /**
     * The result is discarded; this only warms both caches. Because 1920 is at least 1280, a later
     * load with the same bound only accepts a cached copy at least 1440 wide.
     */
    fun preload(context: Context, url: String) {
        load(context, url, 1920, 1080) { }
    }

    /**
     * lastMemoryCheck holds the earliest uptime for the next read, so calls within 30 s of the
     * previous read return immediately.
     */
    private fun checkMemoryInfo(context: Context) {
        val now = SystemClock.uptimeMillis()
        if (now < lastMemoryCheck) return
        lastMemoryCheck = now + MEMORY_CHECK_INTERVAL_MS
        val appContext = context.applicationContext
        val activityManager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
    }

    fun load(context: Context, url: String, maxWidth: Int, maxHeight: Int, onResult: (Bitmap?) -> Unit) {
        val trimmed = url.trim()
        // Blank and video addresses are never fetched; the callback simply receives null.
        if (trimmed.isBlank() || isVideoUrl(trimmed)) {
            // A call from the main looper runs the callback directly; from any other thread it is
            // posted to the main thread.
            if (Looper.myLooper() == Looper.getMainLooper()) onResult(null) else mainHandler.post { onResult(null) }
            return
        }

        checkMemoryInfo(context)

        // Cache keys and disk file names use the signed form, while the fetch still receives the
        // trimmed raw address to work out where to download from.
        val signedUrl = UrlResolver.resolveSignedUrl(trimmed)
        // Large requests reject small cached copies: maxWidth 1920 needs a cached width of at
        // least 1440. Below 1280, a cached bitmap of any size is accepted.
        val minCacheWidth = if (maxWidth >= 1280) (maxWidth * 0.75f).toInt() else 0

        val cached = synchronized(memoryCache) {
            val bmp = memoryCache[signedUrl]
            if (bmp != null && !bmp.isRecycled && (minCacheWidth <= 0 || bmp.width >= minCacheWidth)) bmp else null
        }
        if (cached != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) onResult(cached) else mainHandler.post { onResult(cached) }
            return
        }

        // Requests for the same address share one download.
        val isNew = synchronized(pendingCallbacks) {
            val callbacks = pendingCallbacks[signedUrl]
            if (callbacks != null) {
                callbacks.add(onResult)
                false
            } else {
                pendingCallbacks[signedUrl] = mutableListOf(onResult)
                true
            }
        }
        // Later callers only wait; their callback fires when the first caller's fetch finishes.
        if (!isNew) return

        // The list is removed under the lock, so a load arriving after this point starts a new
        // fetch rather than joining one that has already finished.
        val dispatchCallback: (Bitmap?) -> Unit = { bitmap ->
            val callbacks = synchronized(pendingCallbacks) {
                pendingCallbacks.remove(signedUrl)?.toList() ?: emptyList()
            }
            mainHandler.post {
                callbacks.forEach { it(bitmap) }
            }
        }

        // An Exception from fetchBitmap becomes a null result, so waiting callbacks are still
        // released and the pending entry is cleared.
        executor.execute {
            try {
                val bitmap = fetchBitmap(context, trimmed, signedUrl, maxWidth, maxHeight)
                dispatchCallback(bitmap)
            } catch (_: Exception) {
                dispatchCallback(null)
            }
        }
    }

    /**
     * Here maxWidth is a direct minimum width, unlike load's 75% rule; 0 or less accepts any size.
     * The lookup also marks the entry as recently used.
     */
    fun getCachedBitmap(maxWidth: Int, url: String): Bitmap? {
        val trimmed = url.trim()
        if (trimmed.isBlank()) return null
        val signedUrl = UrlResolver.resolveSignedUrl(trimmed)
        return synchronized(memoryCache) {
            val bmp = memoryCache[signedUrl]
            if (bmp != null && !bmp.isRecycled && (maxWidth <= 0 || bmp.width >= maxWidth)) bmp else null
        }
    }

    fun fetchBitmap(
        context: Context,
        rawUrl: String,
        signedUrl: String,
        maxWidth: Int,
        maxHeight: Int
    ): Bitmap? {
        // A disk file that exists but fails to decode falls through to the bundled and network
        // sources.
        val cacheFile = cacheFile(context, signedUrl)
        if (cacheFile.isFile && cacheFile.length() > 0L) {
            decodeSampledFile(cacheFile, maxWidth, maxHeight)?.also { bitmap ->
                putBitmap(bitmap, signedUrl)
                return bitmap
            }
        }

        BundledThemes.extractBundledTheme(context, rawUrl)?.let { file ->
            decodeSampledFile(file, maxWidth, maxHeight)?.also { bitmap ->
                putBitmap(bitmap, signedUrl)
                return bitmap
            }
        }

        val displayUrl = UrlResolver.resolveDisplayUrl(rawUrl)
        // Only http and https addresses are tried, so the list holds at most one address.
        val pathCandidates = if (displayUrl.startsWith("http://") || displayUrl.startsWith("https://")) {
            listOf(displayUrl)
        } else {
            val absolute = UrlResolver.toAbsoluteUrl(rawUrl)
            if (absolute.isBlank()) {
                emptyList()
            } else if (!absolute.startsWith("http://") && !absolute.startsWith("https://")) {
                emptyList()
            } else {
                listOf(absolute)
            }
        }
        if (pathCandidates.isEmpty()) {
            logAt(Log.DEBUG) { "No valid image address" }
            return null
        }

        var bytes: ByteArray? = null
        for (url in pathCandidates) {
            val targetUrl = UrlResolver.resolveDisplayUrl(url).ifBlank { url.trim() }
            val result = runCatching {
                val request = Request.Builder().url(targetUrl).build()
                // If another thread installed a client first, that instance is used, so all
                // fetches share one client.
                val activeClient = client.get() ?: run {
                    val builder = ClientBuilders.createClientBuilder(context, null, null)
                    builder.connectTimeout(8L, TimeUnit.SECONDS)
                    builder.readTimeout(15L, TimeUnit.SECONDS)
                    builder.retryOnConnectionFailure(true)
                    val newClient = builder.build()
                    while (!client.compareAndSet(null, newClient) && client.get() == null) {
                    }
                    client.get() ?: newClient
                }
                activeClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        logAt(Log.DEBUG) { "Image request failed: HTTP ${response.code}" }
                        null
                    } else {
                        response.body?.bytes()
                    }
                }
            }
            result.exceptionOrNull()?.let { error ->
                logAt(Log.DEBUG) { "Image request failed: ${error.message}" }
            }
            val candidate = result.getOrNull()
            // Bodies of 32 bytes or less count as failed downloads.
            if (candidate != null && candidate.size > 32) {
                bytes = candidate
                break
            }
        }
        val body = bytes ?: run {
            logAt(Log.DEBUG) { "Image request failed for all server-provided addresses" }
            return null
        }
        logAt(Log.VERBOSE) { "Loaded image: ${body.size} bytes" }

        // A failed disk write is ignored and decoding proceeds from memory. The raw bytes are
        // stored rather than the bitmap, so later disk hits resample for whatever bound they
        // request.
        runCatching { cacheFile.writeBytes(body) }

        return runCatching {
            val sample = BitmapFactory.Options().apply {
                // The bounds pass only fills outWidth and outHeight, without allocating pixels.
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeByteArray(body, 0, body.size, sample)
            val options = BitmapFactory.Options().apply {
                inSampleSize = calculateInSampleSize(sample, maxWidth, maxHeight)
                inJustDecodeBounds = false
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            // Bytes that cannot be decoded yield null, so nothing is cached and null is returned.
            BitmapFactory.decodeByteArray(body, 0, body.size, options)
        }.getOrNull()?.also { bitmap ->
            putBitmap(bitmap, signedUrl)
        }
    }

    /**
     * Estimates 2 bytes per pixel for RGB_565 and 4 for every other config; a 1000x500 ARGB_8888
     * bitmap counts 2,000,000 bytes.
     */
    private fun sizeOf(bitmap: Bitmap): Long {
        val bytesPerPixel = if (bitmap.config == Bitmap.Config.RGB_565) 2 else 4
        return bitmap.width.toLong() * bitmap.height.toLong() * bytesPerPixel
    }

    /**
     * Accepts a cached bitmap of any width.
     */
    fun peekCachedBitmap(url: String): Bitmap? = getCachedBitmap(0, url)

    fun isVideoUrl(url: String): Boolean {
        val normalized = url.trim()
        if (normalized.isBlank()) return true
        val lower = normalized.lowercase(Locale.ROOT)
        if (lower.startsWith("video:")) return true
        if ("x-oss-process=video/snapshot" in lower) return true
        val pathPart = lower.substringBefore('#').substringBefore('?')
        if ("/launcher/video/" in pathPart) return true
        return pathPart.endsWith(".mp4") ||
            pathPart.endsWith(".mov") ||
            pathPart.endsWith(".m4v") ||
            pathPart.endsWith(".webm") ||
            pathPart.endsWith(".mkv") ||
            pathPart.endsWith(".avi") ||
            pathPart.endsWith(".flv") ||
            pathPart.endsWith(".3gp") ||
            pathPart.endsWith(".ts") ||
            pathPart.endsWith(".m3u8")
    }

    /**
     * Checks, in order, an existing local file, a bundled theme file, and the disk cache; it
     * returns null rather than downloading.
     */
    fun getLocalPath(context: Context, url: String): String? {
        val normalized = url.trim()
        if (normalized.isBlank()) return null
        val localFile = File(normalized)
        if (localFile.isFile && localFile.length() > 0L) return localFile.absolutePath
        val bundledFile = BundledThemes.extractBundledTheme(context, normalized)
        if (bundledFile != null) return bundledFile.absolutePath
        val signedUrl = UrlResolver.resolveSignedUrl(normalized)
        val cacheFile = cacheFile(context, signedUrl)
        return if (cacheFile.isFile && cacheFile.length() > 0L) cacheFile.absolutePath else null
    }

    /**
     * Lets callers seed the memory cache; recycled bitmaps and blank addresses are ignored.
     */
    fun cacheBitmap(bitmap: Bitmap, url: String) {
        val trimmed = url.trim()
        if (trimmed.isNotBlank() && !bitmap.isRecycled) {
            putBitmap(bitmap, UrlResolver.resolveSignedUrl(trimmed))
        }
    }

    fun putBitmap(bitmap: Bitmap, signedUrl: String) {
        synchronized(memoryCache) {
            // Keep an existing larger bitmap for the same address.
            val existing = memoryCache[signedUrl]
            // A cached 1920-wide bitmap is kept when a 960-wide one arrives; an equal or narrower
            // existing bitmap is replaced.
            if (existing != null && !existing.isRecycled && existing.width > bitmap.width) {
                return
            }
            val oldBitmap = memoryCache.put(signedUrl, bitmap)
            if (oldBitmap != null) {
                cacheSize -= sizeOf(oldBitmap)
            }
            cacheSize += sizeOf(bitmap)
            // Evict least recently used entries until the cache fits its budget.
            val iterator = memoryCache.entries.iterator()
            // Eviction stops once the total fits or a single entry remains, so one bitmap larger
            // than the whole budget still stays cached.
            while (cacheSize > maxCacheSize && memoryCache.size > 1 && iterator.hasNext()) {
                val entry = iterator.next()
                if (entry.key == signedUrl && memoryCache.size == 1) break
                cacheSize -= sizeOf(entry.value)
                iterator.remove()
            }
        }
    }

    /**
     * Uses the same two-pass decode as downloads and returns null for a missing or undecodable
     * file.
     */
    fun decodeSampledFile(file: File, maxWidth: Int, maxHeight: Int): Bitmap? {
        return runCatching {
            val sample = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, sample)
            val options = BitmapFactory.Options().apply {
                inSampleSize = calculateInSampleSize(sample, maxWidth, maxHeight)
                inJustDecodeBounds = false
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            BitmapFactory.decodeFile(file.absolutePath, options)
        }.getOrNull()
    }

    private fun cacheFile(context: Context, signedUrl: String): File {
        val directory = File(context.cacheDir, "remote_images").apply { mkdirs() }
        // The file name is the lowercase hex MD5 of the signed address (32 characters) plus
        // ".img". If MD5 is unavailable, it falls back to the unsigned hex of hashCode.
        val hash = runCatching {
            MessageDigest.getInstance("MD5")
                .digest(signedUrl.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        }.getOrDefault(signedUrl.hashCode().toUInt().toString(16))
        return File(directory, "$hash.img")
    }

    /**
     * Picks the largest power of two that keeps both dimensions at or above the bound. For a
     * 4000x3000 image with a 1920x1080 bound, the halves are 2000x1500, which pass at 1, so the
     * size doubles to 2. At 2, 1000 is below 1920, so the result is 2 and the decode is 2000x1500.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, maxWidth: Int, maxHeight: Int): Int {
        val width = options.outWidth
        val height = options.outHeight
        var sampleSize = 1
        if (height > maxHeight || width > maxWidth) {
            var halfHeight = height / 2
            var halfWidth = width / 2
            while (halfHeight / sampleSize >= maxHeight && halfWidth / sampleSize >= maxWidth) {
                sampleSize *= 2
            }
        }
        return if (sampleSize >= 1) sampleSize else 1
    }

    // Builds the message only when the level is enabled; the text is not written anywhere here.
    private inline fun logAt(level: Int, message: () -> Any?) {
        // When the level is off, the lambda is never invoked, so no message text is built.
        if (!Logger.isLoggable(level)) return
        runCatching { message()?.toString() ?: "" }
            .getOrElse { "<log message evaluation failed: ${it.message}>" }
    }
}
