/*
 * Holds the launcher's wallpaper helpers: built-in and remote wallpaper lists, parsing of a remote
 * JSON list, matching of wallpaper sources, local caching of remote videos, and change
 * notification. A stored wallpaper value is a local path or a remote URL, optionally prefixed with
 * "video:", and nearly every method strips that prefix with stripVideoPrefix before comparing or
 * resolving it. Remote videos are downloaded into the wallpaper_video_cache directory under names
 * built by videoCacheFileName, with lock held during the download. A single-thread executor runs
 * background saves, downloads and list refreshes in submission order, and runOnMainThread delivers
 * listener callbacks on the UI thread.
 */
package app.wallpaper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import app.imaging.SaveBitmapTask
import app.launcher.DesktopConfigStore
import app.network.CdnSignedDownloader
import app.network.UrlResolver
import app.packages.FileKindFilter
import app.screensaver.CacheFileFilter
import app.tasks.DispatchRunnable
import app.tasks.DispatchTask
import com.sydavex.launcher.app.LauncherApplication
import java.io.File
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * 壁纸相关工具集合：
 *  - 内置渐变配色预设与在线壁纸列表
 *  - 远程壁纸 JSON 解析（parseWallpaperList / loadFeatured）
 *  - 本地/远程壁纸文件查找与视频缓存（getLocalWallpaper / findCachedVideo）
 *  - 视频壁纸 URL 识别（isVideoUrl / isVideoSource）
 *  - 壁纸变更通知（listeners / runOnMainThread）
 */
object WallpaperUtils {

    /** 壁纸变更时需要通知的监听器 */
    val listeners = CopyOnWriteArrayList<() -> Unit>()

    /** 内置纯色渐变预设 */
    val builtinPresets = listOf(
        BuiltinWallpaper("builtin_aurora", Color.rgb(10, 50, 40), Color.rgb(20, 120, 80), "极光绿意"),
        BuiltinWallpaper("builtin_cyber", Color.rgb(40, 10, 50), Color.rgb(120, 20, 90), "赛博霓虹"),
        BuiltinWallpaper("builtin_midnight", Color.rgb(10, 15, 30), Color.rgb(25, 40, 70), "午夜星空"),
        BuiltinWallpaper("builtin_sunset", Color.rgb(60, 20, 20), Color.rgb(140, 60, 30), "暮色霞光"),
    )

    /**
     * 内置在线壁纸列表（图片与视频）。
     */
    @JvmField
    val onlineWallpapers: List<RemoteWallpaper> = listOf(
        RemoteWallpaper(
            wallpaperId = "wp_alps_sunset",
            title = "瑞士阿尔卑斯雪山日落 4K",
            url = "http://images.unsplash.com/photo-1506744038136-46273834b3fb?auto=format&fit=crop&w=1920&q=80",
            previewUrl = "http://images.unsplash.com/photo-1506744038136-46273834b3fb?auto=format&fit=crop&w=480&q=80"
        ),
        RemoteWallpaper(
            wallpaperId = "wp_tropical_island",
            title = "热带海岛碧海金沙 4K",
            url = "http://images.unsplash.com/photo-1507525428034-b723cf961d3e?auto=format&fit=crop&w=1920&q=80",
            previewUrl = "http://images.unsplash.com/photo-1507525428034-b723cf961d3e?auto=format&fit=crop&w=480&q=80"
        ),
        RemoteWallpaper(
            wallpaperId = "wp_aurora_starry",
            title = "梦幻极光星轨夜空 4K",
            url = "http://images.unsplash.com/photo-1534447677768-be436bb09401?auto=format&fit=crop&w=1920&q=80",
            previewUrl = "http://images.unsplash.com/photo-1534447677768-be436bb09401?auto=format&fit=crop&w=480&q=80"
        ),
        RemoteWallpaper(
            wallpaperId = "wp_mediterranean_town",
            title = "地中海沿岸悬崖小镇 4K",
            url = "http://images.unsplash.com/photo-1533105079780-92b9be482077?auto=format&fit=crop&w=1920&q=80",
            previewUrl = "http://images.unsplash.com/photo-1533105079780-92b9be482077?auto=format&fit=crop&w=480&q=80"
        ),
        RemoteWallpaper(
            wallpaperId = "wp_deep_blue_fluid",
            title = "深蓝流体科技微光 4K",
            url = "http://images.unsplash.com/photo-1579546929518-9e396f3cc809?auto=format&fit=crop&w=1920&q=80",
            previewUrl = "http://images.unsplash.com/photo-1579546929518-9e396f3cc809?auto=format&fit=crop&w=480&q=80"
        ),
        RemoteWallpaper(
            wallpaperId = "wp_autumn_golden_forest",
            title = "秋季金色挪威森林 4K",
            url = "http://images.unsplash.com/photo-1441974231531-c6227db76b6e?auto=format&fit=crop&w=1920&q=80",
            previewUrl = "http://images.unsplash.com/photo-1441974231531-c6227db76b6e?auto=format&fit=crop&w=480&q=80"
        ),
        RemoteWallpaper(
            wallpaperId = "wp_cyber_neon_city",
            title = "赛博朋克城市霓虹夜景 4K",
            url = "http://images.unsplash.com/photo-1518709268805-4e9042af9f23?auto=format&fit=crop&w=1920&q=80",
            previewUrl = "http://images.unsplash.com/photo-1518709268805-4e9042af9f23?auto=format&fit=crop&w=480&q=80"
        ),
        RemoteWallpaper(
            wallpaperId = "wp_misty_lake_sunrise",
            title = "极简北欧晨雾湖畔 4K",
            url = "http://images.unsplash.com/photo-1470071459604-3b5ec3a7fe05?auto=format&fit=crop&w=1920&q=80",
            previewUrl = "http://images.unsplash.com/photo-1470071459604-3b5ec3a7fe05?auto=format&fit=crop&w=480&q=80"
        ),
        RemoteWallpaper(
            wallpaperId = "wp_video_starry",
            title = "深空流云星河延时（动态视频 4K）",
            url = "http://assets.mixkit.co/videos/preview/mixkit-starry-night-sky-with-clouds-in-time-lapse-42996-large.mp4",
            previewUrl = "http://images.unsplash.com/photo-1534447677768-be436bb09401?auto=format&fit=crop&w=480&q=80",
            mediaType = "video"
        ),
        RemoteWallpaper(
            wallpaperId = "wp_video_sunset",
            title = "夕阳云海壮阔暮色（动态视频 4K）",
            url = "http://assets.mixkit.co/videos/preview/mixkit-set-of-plateaus-seen-from-the-sky-in-a-sunset-26070-large.mp4",
            previewUrl = "http://images.unsplash.com/photo-1506744038136-46273834b3fb?auto=format&fit=crop&w=480&q=80",
            mediaType = "video"
        ),
        RemoteWallpaper(
            wallpaperId = "wp_video_waves",
            title = "蔚蓝碧海清澈波纹（动态视频 4K）",
            url = "http://assets.mixkit.co/videos/preview/mixkit-waves-in-the-water-1164-large.mp4",
            previewUrl = "http://images.unsplash.com/photo-1507525428034-b723cf961d3e?auto=format&fit=crop&w=480&q=80",
            mediaType = "video"
        ),
        RemoteWallpaper(
            wallpaperId = "wp_video_forest",
            title = "森林林间清风摇曳（动态视频 4K）",
            url = "http://assets.mixkit.co/videos/preview/mixkit-tree-branches-in-the-breeze-1188-large.mp4",
            previewUrl = "http://images.unsplash.com/photo-1441974231531-c6227db76b6e?auto=format&fit=crop&w=480&q=80",
            mediaType = "video"
        )
    )

    /**
     * 官方壁纸地址，用于替换 unsplash 图源。
     */
    val officialWallpapers: Map<String, String> = mapOf(
        "wp_official_1" to "http://cdn.launcher.example/data/asset/img/wallpaper_tech_blue.webp",
        "wp_official_2" to "http://cdn.launcher.example/data/asset/img/wallpaper_aurora.webp",
        "wp_official_3" to "http://cdn.launcher.example/data/asset/img/wallpaper_golden_field.webp",
        "wp_official_4" to "http://cdn.launcher.example/data/asset/img/wallpaper_tropical_beach.webp"
    )

    /** 单线程执行器，用于串行化文件下载等耗时操作 */
    val executor = Executors.newSingleThreadExecutor()

    /** 主线程 Handler，用于把 listener 回调投递到 UI 线程 */
    val mainHandler = Handler(Looper.getMainLooper())

    /** 并发锁，保护壁纸缓存目录互斥访问 */
    val lock = Any()

    val videoFileNamePattern = Regex("^video_[0-9a-fA-F]{1,8}\\.[A-Za-z0-9]{1,5}$")

    /**
     * Callback that receives a decoded bitmap and queues its save to file on the shared executor,
     * so saves run one at a time and in order. A null or recycled bitmap is dropped silently, and
     * no save is queued for it.
     */
    internal class SaveBitmapCallback(private val context: Context, private val file: File, private val source: String) : (Bitmap?) -> Unit {
        override fun invoke(bitmap: Bitmap?) {
            if (bitmap != null && !bitmap.isRecycled) {
                executor.execute(SaveBitmapTask(file, context, source, bitmap))
            }
        }
    }

    /**
     * 清除当前壁纸设置与视频封面，并删除激活壁纸文件。
     *
     * @param preferences 桌面配置存取
     * @param context Android 上下文
     * @param notifyListeners 是否同时通知所有注册的 listener
     */
    fun reset(preferences: DesktopConfigStore, context: Context?, notifyListeners: Boolean = true) {
        // Order matters: the stored wallpaper and the video poster are cleared first. Then the
        // cached active file and its recorded source are removed, and listeners run last, so they
        // observe the cleared state.
        preferences.setWallpaper("")
        preferences.clearWallpaperVideoPoster()
        if (context != null) {
            // A delete failure is swallowed, so the reset still clears the recorded source and
            // notifies listeners.
            runCatching { activeWallpaperFile(context).delete() }
            saveActiveSource(context, "")
        }
        if (notifyListeners) {
            runOnMainThread()
        }
    }

    /**
     * unsplash 图源替换为对应的官方壁纸地址（如有）。
     */
    fun resolveOfficialUrl(wallpaperId: String, url: String): String {
        // The URL is first normalized through resolveDisplayUrl. Only URLs on the image host named
        // below are candidates for substitution; every other URL is returned in its resolved form.
        val resolvedUrl = UrlResolver.resolveDisplayUrl(url)
        if (!resolvedUrl.contains("images.unsplash.com", ignoreCase = true)) {
            return resolvedUrl
        }
        // The substitution is keyed by wallpaper id, not by URL. An id with no entry in
        // officialWallpapers keeps the resolved URL, so most list items are unchanged.
        return officialWallpapers[wallpaperId] ?: resolvedUrl
    }

    fun isSameWallpaper(leftRaw: String, rightRaw: String): Boolean {
        val left = stripVideoPrefix(leftRaw)
        val right = stripVideoPrefix(rightRaw)
        if (left.isBlank() || right.isBlank()) return false
        if (left == right) return true

        // Compare by resolved signed URL, then by file name without query.
        val leftSigned = UrlResolver.resolveSignedUrl(left)
        val rightSigned = UrlResolver.resolveSignedUrl(right)
        if (leftSigned.isNotBlank() && leftSigned == rightSigned) return true

        // Drops the query first and then keeps the text after the last slash, so signature
        // parameters and hosts do not affect the comparison.
        val leftName = left.substringBefore('?').substringAfterLast('/')
        val rightName = right.substringBefore('?').substringAfterLast('/')
        return leftName.isNotBlank() && leftName == rightName
    }

    /**
     * Records which source was copied into the active wallpaper file; getActiveSource reads back
     * the same key.
     */
    fun saveActiveSource(context: Context, source: String) {
        val preferences = context.getSharedPreferences("xile_launcher", Context.MODE_PRIVATE)
        context.getSharedPreferences("xile_focus", Context.MODE_PRIVATE)
        preferences.edit().putString("active_wallpaper_source", source).apply()
    }

    /**
     * Returns the poster image for a video wallpaper: the stored poster when it
     * belongs to the same video, otherwise the preview of the matching list item.
     * Returns an empty string when no valid poster is found.
     */
    fun resolveVideoPoster(preferences: DesktopConfigStore, videoUrl: String): String {
        // The stored poster is trusted only when its recorded source resolves to the same signed
        // URL as the requested video, and only when it is a usable image rather than a video or a
        // snapshot URL.
        val prefs = preferences.launcherPrefs
        val storedPoster = prefs.getString("wallpaper_video_poster", "").orEmpty().trim()
        val storedSource = stripVideoPrefix(prefs.getString("wallpaper_video_poster_source", "").orEmpty())
        val requested = stripVideoPrefix(videoUrl)
        if (storedSource.isNotBlank() && requested.isNotBlank() &&
            UrlResolver.resolveSignedUrl(storedSource) == UrlResolver.resolveSignedUrl(requested) &&
            isValidImageSource(storedPoster)
        ) {
            return UrlResolver.resolveDisplayUrl(storedPoster)
        }
        // A blank request cannot match any list entry, so the lookup is skipped.
        if (requested.isBlank()) return ""

        val cachedConfig = preferences.getWallpaperConfigJson()
        // Prefers the cached remote list JSON and falls back to the built-in onlineWallpapers when
        // no config has been stored.
        val source = if (cachedConfig.isNotEmpty()) parseWallpaperList(cachedConfig) else onlineWallpapers
        val match = source.firstOrNull { isSameWallpaper(requested, it.url) } ?: return ""
        val cachedPoster = pickPreview(match.url, match.previewUrl, match.mediaType)
            .trim()
            .takeIf { isValidImageSource(it) }
            ?.let { UrlResolver.resolveDisplayUrl(it) }
        return cachedPoster.orEmpty()
    }

    /**
     * For a video item, the preview is returned only when it is a separate, non-video image;
     * otherwise the media URL itself is returned. For example, with url "a.mp4" and previewUrl
     * "b.jpg" the result is "b.jpg", but with previewUrl "c.mp4" it is "a.mp4". For an image item,
     * a blank preview falls back to the URL.
     */
    internal fun pickPreview(url: String, previewUrl: String, mediaType: String): String {
        val preview = previewUrl.trim()
        val imageUrl = url.trim()
        if (mediaType.equals("video", ignoreCase = true) || isVideoUrl(imageUrl) || isVideoUrl(preview)) {
            return if (preview.isNotBlank() && preview != imageUrl && !isVideoUrl(preview)) preview else imageUrl
        }
        return preview.ifBlank { imageUrl }
    }

    /**
     * Snapshot URLs are rejected along with video URLs, so a frame extracted from a video never
     * counts as a poster.
     */
    internal fun isValidImageSource(pathOrUrl: String): Boolean {
        val source = pathOrUrl.trim()
        return source.isNotBlank() && !isSnapshotUrl(source) && !isVideoUrl(source)
    }

    /**
     * Checks the keys in the listed order and returns the first non-blank value that is neither a
     * video URL nor a snapshot URL. It returns an empty string when none qualifies.
     */
    internal fun findPreviewUrl(item: JSONObject, rawUrl: String): String {
        val candidates = listOf("previewUrl", "coverUrl", "posterUrl", "thumbnail", "thumbUrl", "cover", "poster", "imageUrl")
        return candidates
            .asSequence()
            .mapNotNull { key -> item.optString(key, "").trim().takeIf { it.isNotBlank() } }
            .firstOrNull { candidate ->
                !isVideoUrl(candidate) && !isSnapshotUrl(candidate)
            }
            .orEmpty()
    }

    internal fun isSnapshotUrl(pathOrUrl: String): Boolean =
        pathOrUrl.contains("x-oss-process=video/snapshot", ignoreCase = true)

    /**
     * The hash comes from the signed URL, so different signatures that resolve to the same signed
     * URL share one cache file. The Int hashCode is masked to an unsigned 32-bit value before hex
     * formatting; a hashCode of -2 becomes "fffffffe", giving at most eight hex digits.
     */
    internal fun videoCacheFileName(source: String): String {
        val key = UrlResolver.resolveSignedUrl(source)
        val hash = (key.hashCode().toLong() and 0xffffffffL).toString(16)
        val ext = source.substringBefore('?')
            .substringAfterLast('.', "mp4")
            .takeLast(5)
        return "video_$hash.${ext.ifBlank { "mp4" }}"
    }

    /**
     * Creates the directory on first use, so callers can list or write into it right away.
     */
    fun wallpaperDir(context: Context): File = File(context.filesDir, "wallpaper").apply {
        if (!exists()) {
            mkdirs()
        }
    }

    /**
     * Always uses the same file name, so each newly activated wallpaper overwrites the previous
     * copy.
     */
    internal fun activeWallpaperFile(context: Context): File = File(wallpaperDir(context), "active_wallpaper.webp")

    internal fun getActiveSource(context: Context): String {
        val prefs = context.getSharedPreferences("xile_launcher", Context.MODE_PRIVATE)
        context.getSharedPreferences("xile_focus", Context.MODE_PRIVATE)
        return prefs.getString("active_wallpaper_source", "").orEmpty()
    }

    /**
     * 取得当前壁纸对应的本地文件：
     *  - 本地路径通过文件头校验后返回，否则返回 null；
     *  - 远程 URL 从缓存目录查找，不存在返回 null。
     */
    fun getLocalFileOrNull(context: Context, pathOrUrl: String): File? {
        // A local path is returned only when isVideoFile accepts its header. A remote URL is never
        // downloaded here; only an existing entry in the video cache is returned.
        val source = stripVideoPrefix(pathOrUrl)
        if (source.isBlank()) return null
        if (!UrlResolver.isRemoteUrl(source)) {
            val file = File(source)
            return if (isVideoFile(file)) file else null
        }
        return findCachedVideo(context, source)
    }

    /**
     * Runs in three passes. First, it deletes the files accepted by CacheFileFilter(1). Second, it
     * moves the files accepted by FileKindFilter(2) into wallpaper_video_cache. Third, it keeps
     * the 20 newest files accepted by CacheFileFilter(2) and deletes the rest.
     */
    fun cleanupCache(context: Context): List<File> {
        val dir = wallpaperDir(context)
        dir.listFiles(CacheFileFilter(1))?.forEach { runCatching { it.delete() } }

        dir.listFiles(FileKindFilter(2))?.forEach { sourceFile ->
            val targetDir = File(context.filesDir, "wallpaper_video_cache").apply {
                if (!exists()) mkdirs()
            }
            val target = File(targetDir, sourceFile.name)
            // The source file is deleted only after the target exists and is non-empty. An
            // existing target is never overwritten, and the source is still removed when that
            // target is non-empty.
            runCatching {
                if (!target.exists()) {
                    sourceFile.copyTo(target, false)
                }
                if (target.isFile && target.length() > 0L) {
                    sourceFile.delete()
                }
            }
        }

        // Sorted newest first by modification time, so drop(20) removes the oldest entries. With
        // 25 files, the 5 oldest are deleted and the 20 newest are returned.
        val remaining = dir.listFiles(CacheFileFilter(2))
            ?.sortedWith { left, right -> compareValues(right.lastModified(), left.lastModified()) }
            .orEmpty()
        if (remaining.size > 20) {
            remaining.drop(20).forEach { runCatching { it.delete() } }
        }
        return remaining.take(20)
    }

    fun hasWallpaper(pathOrUrl: String): Boolean = stripVideoPrefix(pathOrUrl).isNotBlank()

    fun isPathOrUrl(value: String): Boolean =
        value.startsWith("/") || value.startsWith("file:") ||
            value.startsWith("http://") || value.startsWith("https://")

    fun isDefaultItem(item: RemoteWallpaper): Boolean =
        item.wallpaperId == "default" || item.url == "default"

    /**
     * Falls back to treating the stripped value as a plain file path, which also covers a
     * remote-looking string that names an existing file.
     */
    fun hasLocalFile(context: Context, pathOrUrl: String): Boolean {
        if (getLocalFileOrNull(context, pathOrUrl) != null) return true
        val source = stripVideoPrefix(pathOrUrl)
        return source.isNotBlank() && isVideoFile(File(source))
    }

    /**
     * Requires both a video signal (the media type or the URL pattern) and a remote location, so a
     * local video path returns false.
     */
    fun isVideoSource(pathOrUrl: String, mediaType: String): Boolean {
        if (!mediaType.equals("video", ignoreCase = true) && !isVideoUrl(pathOrUrl)) return false
        return UrlResolver.isRemoteUrl(stripVideoPrefix(pathOrUrl))
    }

    /** 文件至少 12 字节且文件头不是 JPEG/PNG/GIF/BMP/RIFF 时返回 true */
    fun isVideoFile(file: File?): Boolean {
        // Rejects missing files, directories and files under 12 bytes before any read. A read
        // failure maps to -1 and is treated like a short read.
        if (file == null || !file.isFile || file.length() < 12L) return false
        val head = ByteArray(12)
        val read = runCatching { file.inputStream().use { it.read(head) } }.getOrDefault(-1)
        if (read < 3) return false
        val b0 = head[0].toInt() and 0xff
        val b1 = head[1].toInt() and 0xff
        // Returns false as soon as the first two bytes equal one of the fixed pairs; any other
        // header is accepted. Callers use this result to accept or discard cached video files.
        if (b0 == 0xff && b1 == 0xd8) return false
        if (b0 == 0x89 && b1 == 0x50) return false
        if (b0 == 0x47 && b1 == 0x49) return false
        if (b0 == 0x42 && b1 == 0x4d) return false
        if (b0 == 0x52 && b1 == 0x49) return false
        return true
    }

    fun isVideoUrl(pathOrUrl: String): Boolean {
        if (pathOrUrl.isBlank()) return false
        if (isSnapshotUrl(pathOrUrl)) return false
        val cleaned = pathOrUrl.trim().lowercase(Locale.ROOT)
        val normalized = cleaned.removePrefix("video:")
        val normalizedPath = normalized.substringBefore('?')
        return normalizedPath.endsWith(".mp4") ||
            normalizedPath.endsWith(".mov") ||
            normalizedPath.endsWith(".m4v") ||
            normalizedPath.endsWith(".webm") ||
            normalizedPath.endsWith(".mkv") ||
            normalizedPath.endsWith(".3gp") ||
            normalizedPath.endsWith(".avi") ||
            normalizedPath.endsWith(".m3u8") ||
            normalizedPath.endsWith(".flv") ||
            normalizedPath.endsWith(".ts") ||
            normalizedPath.contains("/launcher/video/") ||
            normalized.contains(".mp4?") ||
            normalized.contains(".mov?") ||
            normalized.contains("mediatype=video") ||
            normalized.contains("contenttype=video") ||
            normalized.contains("type=video") ||
            normalized.contains("mixkit.co/videos") ||
            pathOrUrl.trim().startsWith("video:")
    }

    /** 在主线程通知所有监听器 */
    fun runOnMainThread() {
        // Each listener runs inside runCatching, so one failing listener does not stop the others.
        // The copy-on-write list lets listeners be added or removed while a notification is in
        // progress.
        val notifyListenersAction: () -> Unit = {
            for (listener in listeners) {
                runCatching { listener() }
            }
        }
        // Runs inline when already on the main thread; otherwise it posts to the main looper, so
        // callbacks always run on the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notifyListenersAction()
        } else {
            mainHandler.post { notifyListenersAction() }
        }
    }

    fun parseWallpaperList(jsonStr: String): List<RemoteWallpaper> {
        if (jsonStr.isBlank()) return emptyList()
        // Any exception, such as malformed JSON, makes the whole result an empty list rather than
        // a partial one.
        return runCatching {
            val array = JSONArray(jsonStr)
            val list = ArrayList<RemoteWallpaper>()
            for (i in 0 until array.length()) {
                // Entries that are not objects, that are disabled, or whose resolved URL is blank
                // are skipped. An entry without an id gets "wp_" plus its array index, so ids
                // depend on position in the array.
                val item = array.optJSONObject(i) ?: continue
                val enabled = item.optBoolean("enabled", true)
                val id = item.optString("id", "wp_$i")
                val rawUrl = item.optString("url", "").trim()
                val url = resolveOfficialUrl(id, rawUrl)
                if (enabled && url.isNotBlank()) {
                    val previewUrl = resolveOfficialUrl(id, findPreviewUrl(item, rawUrl))
                    val title = item.optString("title", "精选壁纸")
                    val type = item.optString("type", "official")
                    // When no mediaType is given, it is inferred from the resolved URL. The type
                    // field defaults to "official".
                    val mediaType = item.optString("mediaType", if (isVideoUrl(url)) "video" else "image")
                    list.add(RemoteWallpaper(id, title, url, previewUrl, type, mediaType, true))
                }
            }
            list
        }.getOrDefault(emptyList())
    }

    /**
     * First looks for the requested source in the cached remote list and uses that entry's current
     * URL. Otherwise it triggers a layout fetch and waits for its result. Either way, a match is
     * written back through updateVideoPrefix so the stored wallpaper follows the refreshed URL.
     */
    internal fun resolveVideoSource(context: Context, url: String): String? {
        val requested = stripVideoPrefix(url)
        if (requested.isBlank()) return null

        val store = DesktopConfigStore(context.applicationContext)
        loadCachedList(context)?.second?.firstOrNull { isSameWallpaper(requested, it.url) }?.let { match ->
            val refreshed = match.url.trim()
            if (refreshed.isNotBlank()) {
                updateVideoPrefix(store, requested, refreshed)
                return refreshed
            }
        }

        val appContext = context.applicationContext as? LauncherApplication ?: return null
        val repository = appContext.containerOrNull()?.desktopLayoutStore ?: return null
        // Blocks the calling thread for up to 12 seconds waiting for the fetch callback, so this
        // method must not run on the main thread. On timeout, ok is still false and the method
        // returns null.
        val latch = CountDownLatch(1)
        val ok = AtomicBoolean(false)
        repository.requestFetch { result ->
            ok.set(result)
            latch.countDown()
        }
        runCatching { latch.await(12, TimeUnit.SECONDS) }
        if (!ok.get()) return null

        // After a successful fetch, the background image is taken from bgImage, falling back to
        // localImagePath. It is accepted only when it matches the requested source.
        val refreshed = store.getBgConfig().run {
            bgImage.ifBlank { localImagePath }.trim()
        }
        if (refreshed.isNotBlank() && isSameWallpaper(requested, refreshed)) {
            updateVideoPrefix(store, requested, refreshed)
            return refreshed
        }
        return null
    }

    /**
     * Looks in the current video cache directory first, then in the older location inside
     * wallpaperDir. A non-empty cached file that passes isVideoFile gets a completion marker if it
     * lacks one. A file that fails the check is deleted together with its marker.
     */
    internal fun findCachedVideo(context: Context, source: String): File? {
        val cacheVideoDir = File(context.filesDir, "wallpaper_video_cache").apply {
            if (!exists()) {
                mkdirs()
            }
        }
        val videoFile = File(cacheVideoDir, videoCacheFileName(source))
        if (videoFile.isFile && videoFile.length() > 0L) {
            if (isVideoFile(videoFile)) {
                if (!CdnSignedDownloader.isComplete(videoFile)) {
                    CdnSignedDownloader.writeMarker(videoFile)
                }
                return videoFile
            }
            runCatching { videoFile.delete() }
            CdnSignedDownloader.clearMarker(videoFile)
        }
        val oldCache = File(wallpaperDir(context), videoCacheFileName(source))
        if (!oldCache.isFile || oldCache.length() <= 0L) {
            return null
        }
        if (!isVideoFile(oldCache)) {
            runCatching { oldCache.delete() }
            return null
        }
        // Migrates the old cache entry by copying it into the new directory and deleting the old
        // file only after the copy passes the header check. If the copy fails or is rejected, the
        // old file is returned instead.
        return runCatching {
            if (!videoFile.exists()) {
                oldCache.copyTo(videoFile, false)
            }
            if (isVideoFile(videoFile)) {
                CdnSignedDownloader.writeMarker(videoFile)
                runCatching { oldCache.delete() }
                videoFile
            } else {
                oldCache
            }
        }.getOrDefault(oldCache)
    }

    internal fun updateVideoPrefix(store: DesktopConfigStore, url: String, resolved: String) {
        val current = store.getWallpaper()
        if (isSameWallpaper(current, url) || isSameWallpaper(current, resolved)) {
            store.setWallpaper(
                if (current.trim().startsWith("video:") || isVideoUrl(resolved)) {
                    "video:" + stripVideoPrefix(resolved)
                } else {
                    stripVideoPrefix(resolved)
                }
            )
        }
    }

    /**
     * Returns the version paired with the parsed list. It returns null when the app or repository
     * is unavailable, when the JSON is blank, or when the fetch throws.
     */
    internal fun loadCachedList(context: Context): Pair<Long, List<RemoteWallpaper>>? {
        val appContext = context.applicationContext as? LauncherApplication ?: return null
        val repository = appContext.container.desktopRepository ?: return null
        return runCatching {
            val (version, json) = repository.fetchWallpaper()
            if (json.isBlank()) null else version to parseWallpaperList(json)
        }.getOrNull()
    }

    /** 先回调本地缓存的壁纸列表，再交给后台任务刷新 */
    internal fun loadFeatured(preferences: DesktopConfigStore, onResult: (List<RemoteWallpaper>) -> Unit, context: Context) {
        // The callback first runs synchronously on the caller's thread with the cached list, which
        // may be empty. A background refresh is then queued on the shared executor, which may call
        // it again.
        val cached = preferences.getWallpaperConfigJson()
        onResult.invoke(
            if (cached.isNotEmpty()) parseWallpaperList(cached) else emptyList()
        )
        executor.execute(DispatchTask(preferences, onResult, context))
    }

    /**
     * Trims before removing the prefix, so " video:/a.mp4" yields "/a.mp4". Only one leading
     * prefix is removed.
     */
    fun stripVideoPrefix(pathOrUrl: String): String {
        val value = pathOrUrl.trim()
        return value.removePrefix("video:")
    }

    internal fun getLocalWallpaper(context: Context, pathOrUrl: String): File? {
        val source = stripVideoPrefix(pathOrUrl)
        // Snapshot URLs are never cached. A local path is returned only when isVideoFile accepts
        // it.
        if (source.isBlank() || isSnapshotUrl(source)) return null
        if (!UrlResolver.isRemoteUrl(source)) {
            val file = File(source)
            return if (isVideoFile(file)) file else null
        }
        // Held for the whole lookup and download, so two callers cannot write the same cache
        // target at once. A source already cached is returned without any network access.
        synchronized(lock) {
            findCachedVideo(context, source)?.let { return it }
            val targetDir = File(context.filesDir, "wallpaper_video_cache").apply {
                if (!exists()) mkdirs()
            }
            val target = File(targetDir, videoCacheFileName(source))
            var resolved = UrlResolver.resolveDisplayUrl(source)
            // An expired signed URL is refreshed before the first attempt. A failed download gets
            // exactly one retry, and only after a new source has been resolved.
            if (CdnSignedDownloader.isUrlExpired(resolved)) {
                resolveVideoSource(context, resolved)?.let { resolved = it }
            }
            var result = CdnSignedDownloader.download(context, resolved, target, null, true)
            if (!result.ok) {
                resolveVideoSource(context, resolved)?.takeIf { it.isNotBlank() }?.let {
                    resolved = it
                    result = CdnSignedDownloader.download(context, resolved, target, null, true)
                }
            }
            if (!result.ok) return null
            // A downloaded file whose header is rejected is deleted with its marker, so it cannot
            // be served from the cache later.
            if (!isVideoFile(target)) {
                target.runCatching { delete() }
                CdnSignedDownloader.clearMarker(target)
                return null
            }
            return target
        }
    }

    /** 仅对视频源在后台解析，并通过回调返回结果 */
    internal fun resolveAsync(context: Context?, pathOrUrl: String, onResult: ((String) -> Unit)?) {
        // Passes an empty media type, so only the URL pattern and a remote location decide whether
        // any work is queued.
        if (!isVideoSource(pathOrUrl, "")) return
        executor.execute(DispatchRunnable(onResult, context, pathOrUrl, 10))
    }

    /** 把本地图片复制为当前壁纸文件；非本地文件交给后台任务处理 */
    internal fun setActiveWallpaper(context: Context, sourcePathOrUrl: String) {
        val source = stripVideoPrefix(sourcePathOrUrl)
        // Blank values, the "default" entry and video sources never produce an active wallpaper
        // file.
        if (source.isBlank() || source == "default" || isVideoUrl(source)) return
        val target = activeWallpaperFile(context)
        val resolved = File(source)
        if (resolved.isFile && resolved.length() > 0L) {
            // The source is recorded only after copyTo succeeds, because both calls sit in the
            // same runCatching. When the source already is the target file, only the source is
            // recorded.
            if (resolved.absolutePath != target.absolutePath) {
                runCatching {
                    resolved.copyTo(target, true)
                    saveActiveSource(context, source)
                }
            } else {
                saveActiveSource(context, source)
            }
            return
        }
        // Anything that is not a non-empty local file, such as a remote URL, is handed to a
        // background task on the shared executor.
        executor.execute(DispatchTask(context, source, target, 14))
    }

    fun clearIfNotFeatured(
        preferences: DesktopConfigStore,
        context: Context?,
        featured: List<RemoteWallpaper>,
        notifyListeners: Boolean
    ): Boolean {
        val current = preferences.getWallpaper()
        // An empty featured list never clears the wallpaper, and local paths are never cleared
        // either. Only a remote wallpaper that matches no featured item triggers a reset. The
        // method returns true exactly when that reset happened.
        if (featured.isEmpty()) return false
        val currentSource = stripVideoPrefix(current)
        if (!currentSource.startsWith("http://") && !currentSource.startsWith("https://")) return false
        if (featured.any { isSameWallpaper(currentSource, it.url) }) return false
        reset(preferences, context, notifyListeners)
        return true
    }

    /** 删除壁纸文件；若它是当前壁纸则先重置 */
    fun deleteWallpaperFile(context: Context?, file: File, preferences: DesktopConfigStore) {
        // The check compares against the exact absolute path after stripping the prefix, so the
        // reset, including listener notification, runs before the file is removed.
        if (stripVideoPrefix(preferences.getWallpaper()) == file.absolutePath) {
            reset(preferences, context, true)
        }
        file.delete()
    }
}
