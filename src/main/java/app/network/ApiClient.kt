/*
 * The launcher's blocking client for its backend, one method per endpoint. Every call goes to the
 * API base of DomainConfig through a client from ClientBuilders (identity headers, failover,
 * backend setting), reads the envelope {code, message, requestId, data} and throws ApiException
 * for a failure; so every method must run off the main thread. Endpoints, all under
 * /api/v1/client: desktop/home-screen, desktop/themes, desktop/template-catalog,
 * desktop/keymap, desktop/sub-screen, desktop/wallpapers, desktop/blocked-apps, weather,
 * weather/cities, network/location, time, device/register, device/verify-pin,
 * device/restart-policy, device/cleaner-policy, device/app-commands/{taskId}/result. At construction
 * it asks the candidates for the server's domain configuration once, in the background.
 */
package app.network

import android.content.Context
import app.cleanup.RestartPolicy
import app.desktop.DesktopHomeSnapshot
import app.desktop.DesktopKeymapSnapshot
import app.desktop.DesktopSubBannerItem
import app.desktop.DesktopSubFeaturedSlot
import app.desktop.DesktopSubScreenSnapshot
import app.desktop.DesktopTemplateMeta
import app.desktop.KeymapRuleItem
import app.device.identity.DeviceIdentityManager
import app.device.identity.DeviceRegistrationGateway
import app.device.identity.DeviceRegistrationRequest
import app.device.identity.DeviceRegistrationResult
import app.iconloader.BlockedAppsSnapshot
import app.launcher.DesktopConfigStore
import app.lockscreen.DeviceLockStatus
import app.lockscreen.LockConfig
import app.wifi.connection.NetworkInfoSnapshot
import net.pelnemex.ServerTimeResponse
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import weather.RemoteWeatherSnapshot
import weather.WeatherCitiesResult

class ApiClient(context: Context, private val preferences: DesktopConfigStore) : DeviceRegistrationGateway {
    private val appContext = context.applicationContext

    /** The device identity whose headers every call carries. */
    val identityManager by lazy { DeviceIdentityManager(appContext) }

    private val client: OkHttpClient by lazy {
        ClientBuilders.createClientBuilder(appContext, identityManager, preferences).build()
    }

    /** The base URL and client used for the device's remote app commands. */
    class Endpoint(val baseUrl: String, val client: OkHttpClient)

    val appCommandApi: Lazy<Endpoint> = lazy { Endpoint(DomainConfig.API_BASE_URL, client) }

    private val homeScreen by lazy { HomeScreenRepository(appContext, client, DomainConfig.API_BASE_URL) }

    private val marqueeImages by lazy { MarqueeImageCache(appContext, client, DomainConfig.API_BASE_URL) }

    private val subBanners by lazy { SubBannerCache(appContext, client, DomainConfig.API_BASE_URL) }

    init {
        Thread({
            for (base in DomainConfig.candidateUrls) {
                if (runCatching { DomainConfigClient(client, appContext.packageName).fetchDomainConfig(base) }.isSuccess) break
            }
        }, "domain-config").apply { isDaemon = true }.start()
    }

    private val channel: String
        get() = appContext.getSharedPreferences("xile_install_attribution", Context.MODE_PRIVATE)
            .getString("install_channel", null)?.trim()?.takeIf { it.isNotEmpty() } ?: "default"

    private fun call(request: Request): JSONObject =
        client.newCall(request).execute().use { response ->
            ApiEnvelopeParser.parseEnvelope(response).requireData(response.code)
        }

    private fun get(path: String, vararg query: Pair<String, Any?>): JSONObject {
        val url = (DomainConfig.API_BASE_URL + path).toHttpUrl().newBuilder().apply {
            query.forEach { (name, value) -> if (value != null) addQueryParameter(name, value.toString()) }
        }.build()
        return call(Request.Builder().url(url).get().build())
    }

    private fun post(path: String, body: JSONObject): JSONObject =
        call(Request.Builder().url(DomainConfig.API_BASE_URL + path)
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build())

    /** The desktop snapshot; a known version lets the server answer notModified. */
    fun fetchDesktopConfig(version: Long, catalogVersion: Long, templateId: String?): DesktopHomeSnapshot =
        homeScreen.fetchHomeScreen(version, catalogVersion, templateId)

    /** The theme list: the templates and the ids this device may use. */
    fun fetchThemes(): Pair<List<DesktopTemplateMeta>, Set<String>> =
        HomeScreenRepository.parseTemplates(get("/api/v1/client/desktop/themes", "channel" to channel), false)

    /** The older template catalog, for servers without the theme list; only ids, names, covers and skins. */
    fun fetchThemeCatalog(): Pair<List<DesktopTemplateMeta>, Set<String>> =
        HomeScreenRepository.parseTemplates(get("/api/v1/client/desktop/template-catalog", "channel" to channel), true)

    /** One theme's full snapshot, as its template would be applied, fetched fresh. */
    fun fetchTheme(themeId: String): DesktopHomeSnapshot =
        fetchDesktopConfig(0L, preferences.launcherPrefs.getLong("desktop_catalog_version", 0L), themeId)

    fun fetchDesktopKeymap(version: Long): DesktopKeymapSnapshot {
        val data = get("/api/v1/client/desktop/keymap", "channel" to channel, "version" to version)
        val items = data.optJSONArray("items")
        return DesktopKeymapSnapshot(
            data.optLong("version", version),
            (0 until (items?.length() ?: 0)).mapNotNull { items?.optJSONObject(it) }.mapIndexed { i, o ->
                KeymapRuleItem(o.optString("id").ifBlank { "k_$i" }, o.optString("keyName").trim(), o.optString("keyBadge").trim(),
                    o.optInt("keyCode", 0), o.optString("appName").trim(), o.optString("packageName").trim(),
                    o.optString("downloadUrl").ifBlank { o.optString("apkUrl") }.trim(), o.optLong("versionCode", 0L),
                    o.optString("iconBg").trim(), o.optInt("status", 1))
            },
            data.optBoolean("notModified", false)
        )
    }

    /**
     * The marquee and boot popup config as the server sends it ({version, notModified, textMarquee, ...}),
     * with the boot image and video fetched into local files (localImagePath / localVideoPath).
     */
    fun fetchMarquee(version: Long): JSONObject =
        get("/api/v1/client/desktop/marquee", "channel" to channel, "version" to version).apply {
            optJSONObject("bootImage")?.let { it.put("localImagePath", marqueeImages.cacheImage(it.optString("imageUrl"), "boot_image")) }
            optJSONObject("bootVideo")?.let { it.put("localVideoPath", marqueeImages.cacheImage(it.optString("videoUrl"), "boot_video")) }
        }

    fun fetchSubScreen(version: Long): DesktopSubScreenSnapshot {
        val data = get("/api/v1/client/desktop/sub-screen", "channel" to channel, "version" to version)
        val banners = data.optJSONArray("banners")
        val slots = data.optJSONArray("featuredSlots")
        return DesktopSubScreenSnapshot(
            data.optLong("version", version), data.optBoolean("enabled", true), data.optBoolean("notModified", false),
            (0 until (banners?.length() ?: 0)).mapNotNull { banners?.optJSONObject(it) }.map { b ->
                DesktopSubBannerItem(b.optString("id"), b.optString("title"), UrlResolver.toAbsoluteUrl(b.optString("imageUrl")),
                    subBanners.cacheBanner(b.optString("imageUrl"), "banner", data.optLong("version", version)),
                    b.optString("packageName"), b.optString("targetApp"), b.optString("downloadUrl"), b.optLong("versionCode"),
                    b.optBoolean("enabled", true), b.optBoolean("showTitle", true), b.optBoolean("showIcon", true), b.optBoolean("isLocked"))
            },
            (0 until (slots?.length() ?: 0)).mapNotNull { slots?.optJSONObject(it) }.map { f ->
                DesktopSubFeaturedSlot(f.optString("id"), f.optInt("slotIndex", 1), f.optString("title"), f.optString("appName"),
                    f.optString("packageName"), f.optString("icon"), f.optString("coverPath"), f.optString("iconBg"),
                    f.optString("version"), f.optString("downloadUrl"), f.optLong("versionCode"), f.optBoolean("isLocked"))
            },
            data.optBoolean("isPro", false), data.has("isPro")
        )
    }

    /** The wallpaper list: its version and the JSON array of its items. */
    fun fetchWallpaper(): Pair<Long, String> {
        val data = get("/api/v1/client/desktop/wallpapers", "channel" to channel)
        return data.optLong("version", 0L) to (data.optJSONArray("items")?.toString() ?: "")
    }

    /** The packages hidden from the app list for one channel. */
    fun fetch(channelKey: String): BlockedAppsSnapshot {
        val data = get("/api/v1/client/desktop/blocked-apps", "channel" to channelKey,
            "version" to preferences.launcherPrefs.getString("blocked_packages_version", "").orEmpty())
        val packages = data.optJSONArray("packages")
        return BlockedAppsSnapshot(
            data.optString("channel", channelKey),
            (0 until (packages?.length() ?: 0)).map { packages!!.optString(it).trim() }.filter { it.isNotEmpty() }.toSet(),
            data.optString("version"),
            data.optBoolean("notModified", false)
        )
    }

    /** Weather for a city id, or for the device's network location when the id is blank. */
    fun fetchWeather(locationId: String): RemoteWeatherSnapshot {
        val data = get("/api/v1/client/weather", "locationId" to locationId.ifBlank { null })
        return RemoteWeatherSnapshot(
            data.optString("temperature"), data.optString("condition"), data.optString("conditionCode"),
            data.optString("region"), data.optString("observedAt"), data.optBoolean("stale", false),
            data.optString("attribution", "和风天气"), data.optString("feelsLike"), data.optInt("humidity", -1)
        )
    }

    fun fetchCities(version: String): WeatherCitiesResult {
        val data = get("/api/v1/client/weather/cities", "version" to version.ifBlank { null })
        val notModified = data.optBoolean("notModified", false)
        return WeatherCitiesResult(notModified, data.optString("version", version),
            if (notModified) "" else (data.optJSONObject("cities") ?: data).toString())
    }

    internal fun fetchNetworkLocation(): NetworkInfoSnapshot {
        val data = get("/api/v1/client/network/location")
        return NetworkInfoSnapshot(data.optString("publicIp").trim(), data.optString("region").trim(),
            data.optString("province").trim(), data.optString("country").trim(), data.optString("confidence").trim())
    }

    fun fetchServerTime(): ServerTimeResponse {
        val data = get("/api/v1/client/time")
        return ServerTimeResponse(data.optLong("epochMillis", data.optLong("timestamp")), data.optString("timeZone", "Asia/Shanghai"),
            data.optInt("utcOffsetSeconds", 8 * 3600))
    }

    fun fetchRestartPolicy(): RestartPolicy {
        val data = get("/api/v1/client/device/restart-policy")
        return RestartPolicy(
            data.optBoolean("enabled", false), data.optString("cycle", "daily"), data.optString("windowStart", "03:00"),
            data.optInt("windowMinutes", 120), data.optBoolean("idleCheck", true), data.optInt("idleMinutes", 30),
            data.optBoolean("autoCleanBeforeReboot", true), data.optBoolean("autoRecoverDesktop", true), data.optLong("version", 0L)
        )
    }

    /** The memory cleaner's policy JSON, as DeviceCleaner stores it under cleaner_policy_json. */
    fun fetchCleanerPolicy(): String = get("/api/v1/client/device/cleaner-policy").toString()

    /** Whether this device is locked, with the lock screen config when the server sends it along. */
    fun fetchLockStatus(): DeviceLockStatus {
        val data = get("/api/v1/client/device/lock-status")
        return DeviceLockStatus(data.optBoolean("isLocked", false), data.optJSONObject("config")?.let(::lockConfig))
    }

    /** The lock screen config; null when the server has no newer one than the known version. */
    fun fetchLockScreen(version: String): LockConfig? {
        val data = get("/api/v1/client/device/lock-screen", "version" to version.ifBlank { null })
        return if (data.optBoolean("notModified", false)) null else lockConfig(data)
    }

    private fun lockConfig(o: JSONObject) = LockConfig(
        o.optString("title"), o.optString("subtitle"), o.optString("style", "classic_shield"), o.optString("pinCode"),
        o.optBoolean("showHint", true), o.optInt("brightness", 100), o.optString("backgroundType", "color"),
        o.optString("backgroundColor", "#111827"), UrlResolver.toAbsoluteUrl(o.optString("backgroundImage")),
        o.optBoolean("qrEnabled", false), o.optString("qrType", "url"), o.optString("qrContent"), o.optString("qrTitle"),
        o.optBoolean("secondQrEnabled", false), o.optString("secondQrType", "url"), o.optString("secondQrContent"),
        o.optString("secondQrTitle"), o.optBoolean("showChannel", true), o.optBoolean("showIp", true),
        o.optBoolean("showMac", true), o.optString("version")
    )

    /** True when the server accepts the PIN for unlocking this device. */
    fun verifyPin(pin: String): Boolean =
        post("/api/v1/client/device/verify-pin", JSONObject().put("pin", pin)).optBoolean("valid", false)

    override fun submit(request: DeviceRegistrationRequest): DeviceRegistrationResult {
        val c = request.capabilities
        val data = post("/api/v1/client/device/register", JSONObject()
            .put("deviceKey", request.deviceKey).put("installationId", request.installationId)
            .put("identitySource", request.identitySource.name).put("packageName", request.packageName)
            .put("appVersionName", request.appVersionName).put("appVersionCode", request.appVersionCode)
            .put("installChannel", request.installChannel)
            .put("capabilities", JSONObject().put("boostPrivilegeMode", c.boostPrivilegeMode).put("rootSupported", c.rootSupported)
                .put("silentInstallSupported", c.silentInstallSupported).put("silentUninstallSupported", c.silentUninstallSupported)
                .put("rebootSupported", c.rebootSupported)))
        return DeviceRegistrationResult(data.optString("deviceId"), data.optString("deviceSn"), data.optBoolean("activated", false))
    }

    /** Reports how one remote install or uninstall task ended; a failed report is dropped. */
    fun reportAppCommandResult(code: Int, taskId: String, message: String, success: Boolean) {
        runCatching {
            post("/api/v1/client/device/app-commands/$taskId/result",
                JSONObject().put("code", code).put("message", message).put("success", success))
        }
    }
}
