/*
 * Holds screensaver settings logic: built-in image entries, the idle-timeout choices, parsing of
 * the cached remote item list, and mapping of pushed settings onto DesktopConfigStore and its
 * launcherPrefs. loadConfigAsync answers at once from the cached JSON, then queues a
 * MultiTaskRunnable fetch, with the same callback, on a single background thread. applyCmsConfig writes
 * only the keys present in the pushed JSON. Locally chosen minutes and interval take precedence
 * over pushed ones.
 */
package app.screensaver

import android.content.Context
import app.launcher.DesktopConfigStore
import app.network.UrlResolver
import app.range.MathUtils
import app.tasks.MultiTaskRunnable
import app.wallpaper.WallpaperUtils
import com.sydavex.launcher.core.log.Logger
import java.io.File
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

object ScreensaverManager {
    /**
     * A single worker runs queued refresh tasks one at a time, in submission order.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    val httpClientRef = AtomicReference<OkHttpClient?>(null)
    val changeListeners = CopyOnWriteArraySet<() -> Any?>()

    val idleTimeoutOptions = listOf(5, 10, 15, 30)

    
    /**
     * Fixed fallback entries with ids sc_1 to sc_4. All are enabled images.
     */
    val BUILTIN_SCREENSAVERS = listOf(
        RemoteScreensaverItem(
            id = "sc_1",
            title = "瑞士阿尔卑斯雪山日落 4K",
            url = "http://images.unsplash.com/photo-1506744038136-46273834b3fb?auto=format&fit=crop&w=1920&q=80",
            previewUrl = "http://images.unsplash.com/photo-1506744038136-46273834b3fb?auto=format&fit=crop&w=640&q=80",
            type = "official",
            mediaType = "image",
            enabled = true
        ),
        RemoteScreensaverItem(
            id = "sc_2",
            title = "热带海岛碧海沙滩 4K",
            url = "http://images.unsplash.com/photo-1507525428034-b723cf961d3e?auto=format&fit=crop&w=1920&q=80",
            previewUrl = "http://images.unsplash.com/photo-1507525428034-b723cf961d3e?auto=format&fit=crop&w=640&q=80",
            type = "official",
            mediaType = "image",
            enabled = true
        ),
        RemoteScreensaverItem(
            id = "sc_3",
            title = "地中海沿岸小镇全景 4K",
            url = "http://images.unsplash.com/photo-1533105079780-92b9be482077?auto=format&fit=crop&w=1920&q=80",
            previewUrl = "http://images.unsplash.com/photo-1533105079780-92b9be482077?auto=format&fit=crop&w=640&q=80",
            type = "official",
            mediaType = "image",
            enabled = true
        ),
        RemoteScreensaverItem(
            id = "sc_4",
            title = "深蓝极简科技光晕",
            url = "http://images.unsplash.com/photo-1579546929518-9e396f3cc809?auto=format&fit=crop&w=1920&q=80",
            previewUrl = "http://images.unsplash.com/photo-1579546929518-9e396f3cc809?auto=format&fit=crop&w=640&q=80",
            type = "official",
            mediaType = "image",
            enabled = true
        )
    )

    /**
     * Exact, case-sensitive match: any play-mode value other than "carousel" means single-item
     * mode.
     */
    fun isCarouselMode(preferences: DesktopConfigStore): Boolean {
        return preferences.getScreensaverPlayMode() == "carousel"
    }

    fun loadConfigAsync(
        preferences: DesktopConfigStore,
        onResult: (List<RemoteScreensaverItem>) -> Unit,
        context: Context
    ) {
        // A missing key and a null result both become an empty string, so a first run yields an
        // empty list without any JSON parsing.
        val jsonStr = preferences.launcherPrefs.getString("screensaver_config_json", "") ?: ""
        val items = if (jsonStr.isNotBlank()) {
            parseItems(jsonStr)
        } else {
            emptyList()
        }
        // Runs on the caller's thread before the background task is queued, so cached items can be
        // shown immediately.
        onResult.invoke(items)

        val task = MultiTaskRunnable(context, preferences, items, onResult)
        executor.execute(task)
    }

    fun parseItems(json: String): List<RemoteScreensaverItem> {
        if (json.isBlank()) return emptyList()
        // One runCatching wraps the whole loop, so an exception partway through discards the items
        // already parsed and returns an empty list.
        return runCatching {
            val arr = JSONArray(json)
            val list = mutableListOf<RemoteScreensaverItem>()
            for (i in 0 until arr.length()) {
                // Entries that are not objects are skipped, but the index still advances. Default
                // ids therefore follow array position: a third element without an id becomes
                // "sc_2".
                val obj = arr.optJSONObject(i) ?: continue
                val enabled = obj.optBoolean("enabled", true)
                val rawUrl = obj.optString("url", "").trim()
                val rawPreview = WallpaperUtils.findPreviewUrl(obj, rawUrl)
                val url = UrlResolver.resolveDisplayUrl(rawUrl)
                val preview = UrlResolver.resolveDisplayUrl(rawPreview)

                // Disabled entries and entries whose resolved url is blank are dropped, so every
                // stored item has enabled set to true.
                if (enabled && url.isNotBlank()) {
                    list.add(
                        RemoteScreensaverItem(
                            id = obj.optString("id", "sc_$i"),
                            title = obj.optString("title", "精选屏保"),
                            url = url,
                            previewUrl = preview,
                            type = obj.optString("type", "official"),
                            mediaType = obj.optString(
                                "mediaType",
                                if (WallpaperUtils.isVideoUrl(url)) "video" else "image"
                            ),
                            enabled = true
                        )
                    )
                }
            }
            list
        }.getOrDefault(emptyList())
    }

    fun applyCustomFile(preferences: DesktopConfigStore, file: File) {
        // The type is always set to custom. Only the mode value depends on the play mode.
        preferences.setScreensaverType("custom")
        // In carousel mode, keep "all"; otherwise set to the selected file's absolute path
        val isCarousel = preferences.getScreensaverPlayMode() == "carousel"
        preferences.setScreensaverCustomMode(
            if (isCarousel) "all" else file.absolutePath
        )
    }

    /**
     * Applies each recognised key only when it is present. Missing keys leave the stored values
     * unchanged, and each write is a separate apply(), which updates memory at once and persists
     * asynchronously.
     */
    fun applyCmsConfig(json: JSONObject, preferences: DesktopConfigStore) {
        val prefs = preferences.launcherPrefs

        // 1. Config Version
        val cmsVersion = json.optLong("version", prefs.getLong("screensaver_config_version", 0))
        // A missing version falls back to the stored one, so it is rewritten unchanged. Zero or
        // negative versions are never stored.
        if (cmsVersion > 0) {
            prefs.edit().putLong("screensaver_config_version", cmsVersion).apply()
        }

        // Both flags are read once, before any writes. The minutes flag gates both the idleTimeout
        // step and the enabled step.
        val userExplicitlyConfiguredMinutes = prefs.getBoolean("user_configured_screensaver_minutes", false)
        val userExplicitlyConfiguredInterval = prefs.getBoolean("user_configured_screensaver_interval", false)

        // 2. Idle Timeout (screensaver minutes)
        if (json.has("idleTimeout")) {
            val timeout = json.optInt("idleTimeout", -1)
            // A value that cannot be read as an int falls back to -1. Zero and negative values are
            // ignored just like it.
            if (timeout > 0) {
                if (userExplicitlyConfiguredMinutes) {
                    if (Logger.isLoggable(2)) {
                        runCatching { "Screensaver idleTimeout ($timeout min) from CMS ignored: user has explicitly configured client locally (${preferences.getScreensaverMinutes()} min)" }
                            .getOrElse { "<log message evaluation failed: ${it.message}>" }
                    }
                } else {
                    preferences.setScreensaverMinutes(timeout, false)
                    if (Logger.isLoggable(2)) {
                        runCatching { "Screensaver idleTimeout synced from CMS: $timeout min" }
                            .getOrElse { "<log message evaluation failed: ${it.message}>" }
                    }
                }
            }
        }

        // 3. Carousel Interval
        if (json.has("carouselInterval")) {
            val interval = json.optInt("carouselInterval", -1)
            // Applies the same positive-only rule, but for seconds. This step writes the key
            // directly instead of going through a setter.
            if (interval > 0) {
                if (userExplicitlyConfiguredInterval) {
                    if (Logger.isLoggable(2)) {
                        runCatching { "Screensaver carouselInterval ($interval s) from CMS ignored: user has explicitly configured client locally (${preferences.getScreensaverSlideInterval()} s)" }
                            .getOrElse { "<log message evaluation failed: ${it.message}>" }
                    }
                } else {
                    prefs.edit().putInt("screensaver_slide_interval", interval).apply()
                    if (Logger.isLoggable(2)) {
                        runCatching { "Screensaver carouselInterval synced from CMS: $interval s" }
                            .getOrElse { "<log message evaluation failed: ${it.message}>" }
                    }
                }
            }
        }

        // 4. Enabled flag / Timeout
        if (json.has("enabled") && !userExplicitlyConfiguredMinutes) {
            // This runs after step 2, so with idleTimeout 15 and enabled true the minutes are
            // already 15 and nothing changes. With enabled false and minutes 10, the minutes
            // become -1, which disables the screensaver.
            val isEnabled = json.optBoolean("enabled", true)
            if (!isEnabled && preferences.getScreensaverMinutes() > 0) {
                preferences.setScreensaverMinutes(-1, false)
            } else if (isEnabled && preferences.getScreensaverMinutes() <= 0) {
                // When the screensaver is re-enabled without a usable timeout, it defaults to 5
                // minutes. Zero or negative values are raised to 1, so -3 becomes 1.
                val currentTimeout = json.optInt("idleTimeout", 5)
                preferences.setScreensaverMinutes(if (currentTimeout < 1) 1 else currentTimeout, false)
            }
        }

        // 5. Brightness (50-100)
        if (json.has("brightness")) {
            val brightness = json.optInt("brightness", 90)
            // Stored after clamping to the 50 to 100 bounds. A non-integer value falls back to 90
            // first.
            prefs.edit().putInt("screensaver_brightness", MathUtils.clamp(brightness, 50, 100)).apply()
        }

        // 6. Show Clock
        if (json.has("showClock")) {
            // Strings "true" and "false" are coerced to booleans. Other non-boolean values fall
            // back to true.
            val showClock = json.optBoolean("showClock", true)
            prefs.edit().putBoolean("screensaver_show_clock", showClock).apply()
        }

        // 7. Show Weather
        if (json.has("showWeather")) {
            val showWeather = json.optBoolean("showWeather", true)
            prefs.edit().putBoolean("screensaver_show_weather", showWeather).apply()
        }

        // 8. Clock Style (default frosted_glass)
        if (json.has("clockStyle")) {
            // The style is stored without validation, unlike the position below.
            val clockStyle = json.optString("clockStyle", "frosted_glass")
            prefs.edit().putString("screensaver_clock_style", clockStyle).apply()
        }

        // 9. Clock Position (only known positions are stored)
        if (json.has("clockPosition")) {
            // A missing key reads as an empty string. Surrounding whitespace is trimmed before the
            // lookup in ClockPositions.ALL.
            val clockPosition = json.optString("clockPosition").trim()
            val validPosition = if (clockPosition in ClockPositions.ALL) clockPosition else ""
            // Blank or unknown positions leave the previously stored position in place.
            if (validPosition.isNotEmpty()) {
                prefs.edit().putString("screensaver_clock_position", validPosition).apply()
            }
        }
    }
}
