/*
 * Runs one of three background jobs, chosen by mode, and hands each result back to a UI thread.
 * Mode 0 renders a PDF page into a bitmap that fits 1920x1080 and posts it to the overlay's main
 * handler. Mode 1 loads a local video wallpaper and posts the outcome to the layer view. Any other
 * mode fetches weather for a city and stores it. The weather job checks its request ID against the
 * repository's counter, so only a request that is still current updates the cache and clears the
 * refreshing flag.
 */
package app.ui.tasks

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.widget.FrameLayout
import app.background.PostedAction
import app.desktop.DesktopActionTask
import app.numeric.toDiagnosticSummary
import app.platform.ViewApiHelper
import app.wallpaper.WallpaperUtils
import com.sydavex.launcher.core.log.Logger
import com.sydavex.launcher.platform.wallpaper.VideoWallpaperLayer
import com.sydavex.launcher.ui.tools.filemanager.viewers.PdfRendererOverlay
import weather.WeatherRepository3

/**
 * 按 mode 执行的后台任务。
 * mode=0: 将 PDF 页面渲染为 Bitmap
 * mode=1: 解析视频壁纸的本地文件
 * mode=2（及其他值）: 同步天气
 */
class BackgroundTask private constructor(
    private val mode: Int,
    private val target: Any,
    private val payload: Any,
    private val index: Int
) : Runnable {

    override fun run() {
        when (mode) {
            0 -> {
                // 渲染 PDF 页面到 Bitmap
                // target = PdfRendererOverlay, payload = PdfRenderer, index = 页码
                val pageIndex = index
                val renderer = payload as PdfRenderer
                val overlay = target as PdfRendererOverlay
                // Any failure to open the page gives null, so nothing is rendered or posted for
                // that page.
                val result = try {
                    renderer.openPage(pageIndex)
                } catch (e: Throwable) {
                    null
                }
                if (result != null) {
                    val w = result.width.toFloat()
                    val h = result.height.toFloat()
                    // The page is fitted inside 1920x1080 and never scaled past 2.5x. A 100x200
                    // page gets min(19.2, 5.4, 2.5) = 2.5 and becomes 250x500. A 3840x2160 page
                    // gets 0.5 and becomes 1920x1080.
                    val scale = minOf(1920f / w, 1080f / h, 2.5f)
                    // Clamped to 1 because createBitmap rejects a zero width or height, which very
                    // small pages could produce.
                    val tw = (w * scale).toInt().coerceAtLeast(1)
                    val th = (h * scale).toInt().coerceAtLeast(1)
                    val bitmap = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888)
                    // A new bitmap is transparent, and page rendering draws only the content, so
                    // white fill gives the page a paper background.
                    bitmap.eraseColor(Color.WHITE)
                    ViewApiHelper.renderPage(result, bitmap)
                    // PdfRenderer allows only one open page at a time, so the page is closed
                    // before the next render can open another.
                    result.close()
                    // The bitmap and page index go to the overlay's main handler, while all
                    // rendering stays on this thread.
                    overlay.mainHandler.post(PostedAction(overlay, bitmap, pageIndex, 1))
                }
            }
            1 -> {
                // target = VideoWallpaperLayer, payload = 壁纸路径, index = 请求 ID
                val requestId = index
                val path = payload as String
                val self = target as VideoWallpaperLayer
                // The wallpaper lookup runs here, off the view thread, and the request ID and path
                // travel with its result.
                val wallpaper = WallpaperUtils.getLocalWallpaper(self.context, path)
                // 回到视图线程处理结果
                self.post(DesktopActionTask(requestId, self, wallpaper, path))
            }
            else -> {
                // target = WeatherRepository3, payload = 城市, index = 请求 ID
                val self = target as WeatherRepository3
                val requestId = index
                val requestedCity = payload as String
                // A job counts as current only while requestCount still equals its requestId. A
                // different value means its result is ignored.
                val refreshing = self.refreshing
                val requestCount = self.requestCount
                try {
                    // runCatching holds any exception from fetchWeather, so a failed fetch is
                    // handled below instead of propagating.
                    val request = runCatching { self.api.fetchWeather(requestedCity) }
                    if (request.isSuccess && requestId == requestCount.get()) {
                        val snapshot = request.getOrThrow()
                        // The snapshot is stored only when the requested city is blank, no saved
                        // location ID exists, or the saved ID equals the city. If the saved
                        // location changed to another city meanwhile, the result is dropped.
                        if (
                            requestedCity.isBlank() ||
                            self.preferences.weatherLocationId.isBlank() ||
                            self.preferences.weatherLocationId == requestedCity
                        ) {
                            self.provider.applyRemote(snapshot)
                            // stale 快照不记录同步成功时间
                            if (!snapshot.stale) {
                                val nowMillis = self.clock.now()
                                self.preferences.launcherPrefs.edit()
                                    .putLong("weather_last_sync_success", nowMillis)
                                    .apply()
                            }
                            if (Logger.isLoggable(android.util.Log.VERBOSE)) {
                                // 日志消息只被求值，不会输出
                                runCatching {
                                    "Weather synced ${snapshot.region} ${snapshot.condition} ${snapshot.temperature}"
                                }.getOrElse { "<log message evaluation failed: ${it.message}>" }
                            }
                        }
                    }
                    // Reached only when the fetch failed. The cached snapshot is left untouched.
                    request.exceptionOrNull()?.let { error ->
                        if (requestId == requestCount.get() && Logger.isLoggable(android.util.Log.DEBUG)) {
                            // 日志消息只被求值，不会输出
                            runCatching {
                                "Weather sync failed; keeping last cached snapshot ${error.toDiagnosticSummary()}"
                            }.getOrElse { "<log message evaluation failed: ${it.message}>" }
                        }
                    }
                } finally {
                    // Only the current request clears the flag, so an older job that finishes late
                    // cannot reset it while a newer fetch is still running.
                    if (requestId == requestCount.get()) {
                        refreshing.set(false)
                    }
                }
            }
        }
    }

    //region === 构造 ===

    /** mode=0 时 layout 为 PdfRendererOverlay，mode=1 时为 VideoWallpaperLayer */
    constructor(layout: FrameLayout, payload: Any, index: Int, mode: Int)
        : this(mode, layout, payload, index)

    /** 天气同步任务 */
    constructor(self: WeatherRepository3, requestId: Int, requestedCity: String)
        : this(2, self, requestedCity, requestId)

    //endregion
}
