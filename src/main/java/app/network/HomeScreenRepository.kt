/*
 * Fetches the launcher's home-screen configuration from the server's desktop endpoint and turns
 * the JSON payload into a DesktopHomeSnapshot. fetchHomeScreen reads the sections in a fixed
 * order: template catalog, background, brand, top bar, slotsData, promoteList, appList, then
 * dynamic-canvas widgets. The last four all write into one shared slotData map, where an entry
 * that is already present usually wins over later sources. Every remote image URL is passed
 * through resolveAssetPath, which maps it to a cached file under filesDir/desktop/assets. Every
 * app that names a package is registered as default remote info with AppDownloadCoordinator.
 * parseSlotAppInfo collects app metadata from several alternative field names for each of these
 * sources.
 */
package app.network

import android.content.Context
import app.desktop.CarouselSlideItem
import app.desktop.DesktopBgConfig
import app.desktop.DesktopCanvasSchema
import app.desktop.DesktopConfigParser
import app.desktop.DesktopHomeSnapshot
import app.desktop.DesktopSlotItem
import app.desktop.DesktopTemplateMeta
import app.desktop.DesktopTopBarConfig
import app.desktop.DesktopTopToolConfig
import app.desktop.DesktopWidgetInstance
import app.desktop.KtvModule
import app.home.recommend.HotelRecommendStrategy
import app.home.recommend.RecommendSlotRegistry
import app.install.AppDownloadCoordinator
import app.install.requireUrl
import app.numeric.normalizeColor
import app.remoteimage.RemoteImageLoader
import app.wallpaper.WallpaperUtils
import com.sydavex.launcher.core.log.Logger
import com.sydavex.launcher.core.network.ApiException
import com.sydavex.launcher.domain.PageTurnStyles
import com.sydavex.launcher.domain.SubScreenModes
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Locale

/**
 * Blocking client for the home-screen endpoint. It keeps the application context for preferences
 * and cache lookups, and builds every request URL from baseUrl with trailing slashes removed.
 */
class HomeScreenRepository(
    context: Context,
    private val httpClient: OkHttpClient,
    private val baseUrl: String,
) {
    /**
     * The application context is kept rather than the one passed in, so the repository holds no
     * reference to a shorter-lived component context.
     */
    private val appContext = context.applicationContext
    /**
     * Every cached asset is looked up in this one directory, with names of the form
     * prefix_hash_vVersion.extension. The directory is created on first use inside
     * resolveAssetPath, not here.
     */
    private val assetsDir = File(appContext.filesDir, "desktop/assets")

    /**
     * Result of parseSlotAppInfo. A blank string or a versionCode of 0 means no source supplied
     * that value, so callers test isNotBlank or compare against 0 before they use a field.
     */
    data class ParsedSlotAppInfo(
        val packageName: String,
        val downloadUrl: String,
        val versionCode: Long,
        val versionName: String,
        val appTitle: String,
    )

    /**
     * Performs a synchronous OkHttp call, so it must run off the main thread. knownVersion and
     * knownCatalogVersion let the server answer notModified, and they also serve as the returned
     * versions when the payload omits them. Envelope, encoding and JSON errors propagate to the
     * caller, and the response is closed either way.
     */
    @Throws(ApiException::class, UnsupportedEncodingException::class, JSONException::class)
    fun fetchHomeScreen(
        knownVersion: Long,
        knownCatalogVersion: Long,
        activeTemplateId: String?,
    ): DesktopHomeSnapshot {
        // The channel comes from the install-attribution preferences. A missing value, or one that
        // is blank after trimming, becomes "default". For example, "  " trims to "" and is sent as
        // "default".
        val prefs = appContext.getSharedPreferences("xile_install_attribution", Context.MODE_PRIVATE)
        val channelCode = prefs.getString("install_channel", null)?.trim()?.takeIf { it.isNotEmpty() } ?: "default"
        // The channel is URL-encoded as UTF-8 so spaces and reserved characters survive the query
        // string. For example, "a b" is sent as "a+b".
        val encodedChannel = URLEncoder.encode(channelCode, "UTF-8")
        val base = baseUrl.trimEnd('/')
        // The templateId parameter is added only for a non-blank id and always goes last. A null
        // or blank id leaves the query ending in slim=1.
        val tid = if (activeTemplateId.isNullOrBlank()) "" else "&templateId=" + URLEncoder.encode(activeTemplateId, "UTF-8")
        val url = "$base/api/v1/client/desktop/home-screen?channel=$encodedChannel&version=$knownVersion&catalogVersion=$knownCatalogVersion&slim=1$tid"
        // The template id also goes in Client-Theme, which ClientHeaderInterceptor keeps.
        val req = Request.Builder().url(url).get().apply {
            if (!activeTemplateId.isNullOrBlank()) {
                header("Client-Theme", activeTemplateId)
            }
        }.build()
        // use closes the response on the early notModified return, on the normal return and when
        // parsing throws. The envelope parser has to succeed before any field is read.
        httpClient.newCall(req).execute().use { response ->
            val root = ApiEnvelopeParser.parseEnvelope(response).requireData(response.code)
            // When the payload omits version fields, the caller's versions are echoed back. These
            // values are also the version suffix for every cached asset name below.
            val version = root.optLong("version", knownVersion)
            val catalogVersion = root.optLong("catalogVersion", knownCatalogVersion)
            val notModified = root.optBoolean("notModified", false)
            // Short-circuits before any parsing or asset lookup. Only versions and the two ids are
            // returned, and the ids come straight from optString with no "minimal"/"default"
            // fallback, so they can be empty.
            if (notModified) {
                return DesktopHomeSnapshot(
                    version,
                    catalogVersion,
                    root.optString("activeTemplateId"),
                    root.optString("activePaletteId"),
                )
            }

            // A missing or blank template id becomes "minimal" and a missing or blank palette
            // becomes "default". activeTemplate also decides which catalog entry gets local asset
            // paths below.
            val activeTemplate = root.optString("activeTemplateId", "minimal").ifBlank { "minimal" }
            val paletteId = root.optString("activePaletteId", "default").ifBlank { "default" }
            // Blank ids are dropped, and order and duplicates are kept. A missing array yields an
            // empty list rather than null.
            val availableIds = root.optJSONArray("availableTemplateIds")
                ?.let { array ->
                    buildList<String> {
                        for (i in 0 until array.length()) {
                            val id = array.optString(i)
                            if (id.isNotBlank()) add(id)
                        }
                    }
                }
                ?: emptyList()
            // Catalog entries that are not objects, or whose trimmed templateId is blank, are
            // skipped silently.
            val catalogArray = root.optJSONArray("templateCatalog")
            val templateCatalog = buildList {
                if (catalogArray != null) {
                    for (i in 0 until catalogArray.length()) {
                        val item = catalogArray.optJSONObject(i) ?: continue
                        val templateId = item.optString("templateId").trim()
                        if (templateId.isBlank()) continue
                        val defaultSkin = item.optJSONObject("defaultSkin") ?: JSONObject()
                        val defaultWidgets = item.optJSONArray("defaultWidgets")
                        // Only the active template's catalog entry has its background and widget
                        // images resolved. The other templates keep their remote URLs only.
                        val isActiveCatalogItem = templateId == activeTemplate
                        val bg = defaultSkin.optJSONObject("background")
                        val catalogBgImage = bg?.optString("image")?.trim().orEmpty()
                        if (isActiveCatalogItem && catalogBgImage.isNotBlank()) {
                            // Video backgrounds get no local path. bg.put mutates the skin JSON in
                            // place, so localImagePath ends up inside the defaultSkinJson string
                            // built further down.
                            if (!WallpaperUtils.isVideoUrl(catalogBgImage) && bg != null) {
                                bg.put(
                                    "localImagePath",
                                    resolveAssetPath(catalogBgImage, "catalog_${templateId}_background", catalogVersion),
                                )
                            }
                        }
                        if (isActiveCatalogItem && defaultWidgets != null) {
                            for (j in 0 until defaultWidgets.length()) {
                                val widget = defaultWidgets.optJSONObject(j) ?: continue
                                // A missing config object is created and attached to the widget.
                                // This lets the put calls below end up in defaultWidgetsJson.
                                val config = widget.optJSONObject("config") ?: JSONObject().also { widget.put("config", it) }
                                // A widget without an instanceId gets a positional one. For
                                // example, the third widget of template "t1" becomes
                                // "catalog_t1_2". The id feeds the cache-file prefix.
                                val instanceId = widget.optString("instanceId", "catalog_${templateId}_$j")
                                val img = config.optString("image").trim()
                                val catalogBg = config.optString("backgroundImage").trim()
                                val catalogIcon = config.optString("icon").trim()
                                // image wins over icon for localImagePath, and the icon is used
                                // only when image is blank. The background image is resolved
                                // independently into localBgPath.
                                if (img.isNotBlank()) {
                                    config.put(
                                        "localImagePath",
                                        resolveAssetPath(img, "catalog_${templateId}_${instanceId}_img", catalogVersion),
                                    )
                                } else if (catalogIcon.isNotBlank()) {
                                    config.put(
                                        "localImagePath",
                                        resolveAssetPath(catalogIcon, "catalog_${templateId}_${instanceId}_icon", catalogVersion),
                                    )
                                }
                                if (catalogBg.isNotBlank()) {
                                    config.put(
                                        "localBgPath",
                                        resolveAssetPath(catalogBg, "catalog_${templateId}_${instanceId}_bg", catalogVersion),
                                    )
                                }
                            }
                        }
                        // Sub-objects are stored as JSON strings, defaulting to "{}" or "[]". The
                        // name falls back to the templateId, and the cover accepts either
                        // "coverImage" or "cover_image".
                        add(
                            DesktopTemplateMeta(
                                templateId = templateId,
                                name = item.optString("name").ifBlank { templateId },
                                description = item.optString("description"),
                                category = item.optString("category", "standard").ifBlank { "standard" },
                                layoutType = item.optString("layoutType", "classic").ifBlank { "classic" },
                                layoutParamsJson = item.optJSONObject("layoutParams")?.toString() ?: "{}",
                                status = item.optString("status", "published"),
                                coverImage = item.optString("coverImage").ifBlank {
                                    item.optString("cover_image")
                                }.trim(),
                                canvasJson = item.optJSONObject("canvas")?.toString() ?: "{}",
                                defaultWidgetsJson = defaultWidgets?.toString() ?: "[]",
                                defaultSkinJson = defaultSkin.toString(),
                            ),
                        )
                    }
                }
            }

            // Background settings prefer the nested bgConfig object. On a present bgConfig,
            // optString returns "" rather than null for a missing key, so the later alternatives
            // in each chain are reached only when bgConfig itself is absent.
            val bgConfig = root.optJSONObject("bgConfig")
            val bgImage = (bgConfig?.optString("bgImage") ?: bgConfig?.optString("bgImg") ?: root.optString("bgImg", "")).trim()
            // With no explicit type, the default depends on whether an image URL exists: "image"
            // if one does, otherwise "color".
            val rawBgType = bgConfig?.optString("bgType") ?: root.optString("bgType", if (bgImage.isNotBlank()) "image" else "color")
            // Numeric codes "1" and "2" map to image and color. Any unknown value falls back on
            // the image URL. For example, "3" with bgImage "a.jpg" gives "image", and "3" with no
            // image gives "color".
            var bgType = when (rawBgType) {
                "1", "image" -> "image"
                "2", "color" -> "color"
                "gradient" -> "gradient"
                "video" -> "video"
                else -> if (bgImage.isBlank()) "color" else "image"
            }
            // An image-typed background whose URL WallpaperUtils recognises as video is promoted
            // to "video". Gradient and color types are never changed here.
            if (bgType == "image" || bgType == "video") {
                if (WallpaperUtils.isVideoUrl(bgImage)) {
                    bgType = "video"
                }
            }
            // The colour is normalised before use. When neither bgConfig nor root gives one,
            // "#454545" is used, and isCustomBg below compares against that same literal.
            val bgColor = normalizeColor(bgConfig?.optString("bgColor") ?: root.optString("bgColor", "#454545"))
            // The gradient defaults apply only when bgConfig is absent or lacks the keys; the root
            // object is not consulted for gradients.
            val gradientStart = bgConfig?.optString("gradientStart", "#1E3A5F") ?: "#1E3A5F"
            val gradientEnd = bgConfig?.optString("gradientEnd", "#0F172A") ?: "#0F172A"
            val gradientAngle = bgConfig?.optInt("gradientAngle", 135) ?: 135
            val applyToAll = bgConfig?.optBoolean("applyToAll", false) ?: root.optBoolean("applyToAll", false)
            val bgPathResolved = bgImage
            // A background counts as video either by type or by URL, and either way it never gets
            // a cached still image.
            val bgIsVideo = bgType == "video" || WallpaperUtils.isVideoUrl(bgPathResolved)
            // The background is cached under the fixed prefix "bg" plus the payload version, so a
            // new version looks for a new file name.
            val bgLocal = if (bgImage.isNotBlank() && !bgIsVideo) resolveAssetPath(bgImage, "bg", version) else ""
            // "2" or "color" selects a solid secondary background. Anything else, including an
            // empty value, means "blur".
            val subBgMode = bgConfig?.optString("subBgType") ?: root.optString("subBgType", "blur")
            val subBgType = when (subBgMode) {
                "2", "color" -> "color"
                else -> "blur"
            }
            // A sub-screen colour is kept only in color mode. A blank value stays blank rather
            // than being normalised, so it is "" in blur mode and whenever no colour was sent.
            val subBgColor = if (subBgType == "color") {
                val rawColor = (bgConfig?.optString("subBgColor") ?: root.optString("subBgColor", "")).trim()
                if (rawColor.isNotBlank()) normalizeColor(rawColor) else ""
            } else {
                ""
            }
            // A background without its own templateId is attributed to the active template.
            val bgTemplateId = (bgConfig?.optString("templateId") ?: "").trim().ifBlank { activeTemplate }
            // The background counts as custom when it is flagged, has any image, is a gradient, or
            // is a color other than the default. For example, color "#454545" with no flag and no
            // image gives false.
            val isCustomBg = (bgConfig?.optBoolean("isCustomBg") ?: false) ||
                bgImage.isNotBlank() ||
                bgType == "gradient" ||
                (bgType == "color" && bgColor != "#454545")
            val bgConfigDto = DesktopBgConfig(
                bgType = bgType,
                bgColor = bgColor,
                bgImage = bgImage,
                gradientStart = gradientStart,
                gradientEnd = gradientEnd,
                gradientAngle = gradientAngle,
                localImagePath = bgLocal,
                applyToAll = applyToAll,
                templateId = bgTemplateId,
                subBgType = subBgType,
                subBgColor = subBgColor,
                isCustomBg = isCustomBg,
            )

            // The brand logo is cached under the fixed prefix "logo". With no logo URL, the parsed
            // config is returned untouched, so localLogoPath keeps whatever the parser set.
            val brandConfig = DesktopConfigParser.parseBrandConfig(root)
            val brandConfigResolved = if (brandConfig.logoUrl.isNotBlank()) {
                brandConfig.copy(localLogoPath = resolveAssetPath(brandConfig.logoUrl, "logo", version))
            } else {
                brandConfig
            }

            // Top-bar settings are read from "topbarConfig" first and then from "topbar". With
            // neither present, weather and time are shown in "HH:mm".
            val topbarObject = DesktopConfigParser.getJsonObject(root, "topbarConfig")
                ?: DesktopConfigParser.getJsonObject(root, "topbar")
            val showWeather = topbarObject?.optBoolean("showWeather", true) ?: true
            val showTime = topbarObject?.optBoolean("showTime", true) ?: true
            val timeFormat = topbarObject?.optString("timeFormat", "HH:mm") ?: "HH:mm"
            val toolsArray = topbarObject?.optJSONArray("tools")
            val topTools = ArrayList<DesktopTopToolConfig>().apply {
                if (toolsArray != null) {
                    for (i in 0 until toolsArray.length()) {
                        val tool = toolsArray.optJSONObject(i) ?: continue
                        val toolId = tool.optString("id")
                        // The icon is taken from appIcon, then icon, then image. An SVG result is
                        // swapped for originalAppIcon when that is set and not itself SVG. For
                        // example, "x.svg?v=1" with an original of "x.png" gives "x.png".
                        val iconUrl = tool.optString("appIcon")
                            .ifBlank { tool.optString("icon") }
                            .ifBlank { tool.optString("image") }
                            .trim()
                            .let { url ->
                                val originalIconUrl = tool.optString("originalAppIcon").trim()
                                if (isSvgUrl(url) && originalIconUrl.isNotBlank() && !isSvgUrl(originalIconUrl)) {
                                    originalIconUrl
                                } else {
                                    url
                                }
                            }
                        // The cache prefix uses the tool id, so tools with the same id and URL
                        // share one cached file.
                        val localIconPath = if (iconUrl.isNotBlank()) resolveAssetPath(iconUrl, "topbar_$toolId", version) else ""
                        add(
                            DesktopTopToolConfig(
                                id = toolId,
                                label = tool.optString("label"),
                                topToolKey = tool.optString("topToolKey"),
                                visible = tool.optBoolean("visible", true),
                                packageName = tool.optString("packageName"),
                                icon = tool.optString("icon").trim(),
                                appIcon = iconUrl,
                                localIconPath = localIconPath,
                                downloadUrl = tool.optString("downloadUrl").trim(),
                                versionCode = tool.optLong("versionCode", 0L),
                            ),
                        )
                        // Tools are registered with the download coordinator only when both a
                        // package name and a download URL are present. Slots below register on a
                        // package name alone.
                        if (tool.optString("packageName").trim().isNotBlank() && tool.optString("downloadUrl").trim().isNotBlank()) {
                            AppDownloadCoordinator.upsertRemoteInfoDefaults(
                                packageName = tool.optString("packageName").trim(),
                                versionCode = tool.optLong("versionCode", 0L),
                                downloadUrl = tool.optString("downloadUrl").trim(),
                                title = tool.optString("label"),
                                forceUpdate = false,
                                onlyWifi = false,
                            )
                        }
                    }
                }
            }
            val topbarConfig = DesktopTopBarConfig(
                showWeather = showWeather,
                showTime = showTime,
                timeFormat = timeFormat,
                tools = topTools,
            )

            // A missing slotsData object gives an empty map. slotData is filled first from here
            // and is then only added to by promoteList and appList.
            val slotsJson = root.optJSONObject("slotsData") ?: JSONObject()
            val slotData = HashMap<String, DesktopSlotItem>()
            val ktvRooms = mutableListOf<KtvModule>()
            val iterator = run {
                val slotKeysIterator = slotsJson.keys()
                slotKeysIterator
            }
            while (iterator.hasNext()) {
                val key = iterator.next()
                // Slot values that are not JSON objects are skipped without an entry.
                val slot = slotsJson.optJSONObject(key) ?: continue
                val action = slot.optJSONObject("action")
                // App fields come from the slot first and from its action object second, as
                // parseSlotAppInfo resolves each field independently.
                val appInfo = parseSlotAppInfo(slot, action)
                val packageName = appInfo.packageName
                val downloadUrl = appInfo.downloadUrl
                val versionCode = appInfo.versionCode
                val versionName = appInfo.versionName
                val imageUrl = slot.optString("image").trim()
                val bgUrl = slot.optString("backgroundImage").trim()
                val iconUrl = slot.optString("icon").trim()
                // The slot's own jumpType wins, and action.type is used only when that is blank.
                // If both are blank the stored value becomes "none".
                val resolvedJumpType = slot.optString("jumpType").trim().ifBlank { action?.optString("type")?.trim().orEmpty() }
                val localIconPath = if (iconUrl.isNotBlank()) resolveAssetPath(iconUrl, "slot_${key}_icon", version) else ""
                // An image URL gives its own cached file. For dynamic recommend keys without an
                // image, the icon's cached path stands in as the image. For every other key the
                // path is "".
                val localImagePath = when {
                    imageUrl.isNotBlank() -> resolveAssetPath(imageUrl, "slot_${key}_img", version)
                    RecommendSlotRegistry.isDynamicKey(key) -> localIconPath
                    else -> ""
                }
                val localBgPath = if (bgUrl.isNotBlank()) resolveAssetPath(bgUrl, "slot_${key}_bg", version) else ""
                // Each carousel slide parses its own app info with no secondary source. Its id
                // defaults to slide_i, its jumpType to "app", and its targetApp to the parsed app
                // title.
                val carouselArray = slot.optJSONArray("carouselItems")
                val carouselItems = ArrayList<CarouselSlideItem>().apply {
                    if (carouselArray != null) {
                        for (i in 0 until carouselArray.length()) {
                            val item = carouselArray.optJSONObject(i) ?: continue
                            val itemApp = parseSlotAppInfo(item, null)
                            val itemImageUrl = item.optString("image").trim()
                            val itemLocalImagePath = if (itemImageUrl.isNotBlank()) {
                                resolveAssetPath(itemImageUrl, "slot_${key}_carousel_$i", version)
                            } else {
                                ""
                            }
                            add(
                                CarouselSlideItem(
                                    id = item.optString("id", "slide_$i"),
                                    image = itemImageUrl,
                                    localImagePath = itemLocalImagePath,
                                    title = item.optString("title").trim(),
                                    subtitle = item.optString("subtitle").trim(),
                                    actionButtonText = item.optString("actionButtonText"),
                                    actionButtonIcon = item.optString("actionButtonIcon", ""),
                                    jumpType = item.optString("jumpType", "app"),
                                    targetApp = item.optString("targetApp").ifBlank {
                                        itemApp.appTitle
                                    },
                                    packageName = itemApp.packageName,
                                    downloadUrl = itemApp.downloadUrl,
                                    versionCode = itemApp.versionCode,
                                    icon = item.optString("icon").trim(),
                                    versionName = itemApp.versionName,
                                ),
                            )
                        }
                    }
                }
                // "single_image_multi_app" is folded into "single_app", ignoring case. Every other
                // mode passes through unchanged.
                val displayMode = slot.optString("displayMode").trim().let { mode ->
                    val normalizedMode = if (mode.equals("single_image_multi_app", ignoreCase = true)) "single_app" else mode
                    normalizedMode
                }
                val isSingleApp = displayMode.equals("single_app", ignoreCase = true)
                // A slot is a carousel only when it has more than one slide and is not single_app,
                // and in addition it is either explicitly "carousel", flagged isCarousel, or has
                // no isCarousel key and a blank mode. For example, a blank mode with no flag and
                // three slides gives true, and the same slot with one slide gives false.
                val shouldTreatAsCarousel =
                    (displayMode.equals("carousel", ignoreCase = true) || slot.optBoolean("isCarousel", false) || (!slot.has("isCarousel") && displayMode.isBlank())) &&
                        !isSingleApp &&
                        carouselItems.size > 1
                // A blank mode is stored as "single_app" even when the slot is treated as a
                // carousel. The isCarousel flag carries that distinction.
                val finalDisplayMode = displayMode.ifBlank { "single_app" }
                // Missing app fields are all taken from the first carousel item that names a package.
                val primaryCarouselItem = carouselItems.firstOrNull { it.packageName.isNotBlank() }
                val resolvedMainPackage = packageName.ifBlank { primaryCarouselItem?.packageName.orEmpty() }
                val resolvedMainDownloadUrl = downloadUrl.ifBlank { primaryCarouselItem?.downloadUrl.orEmpty() }
                val resolvedMainVersionName = versionName.ifBlank { primaryCarouselItem?.versionName.orEmpty() }
                // The slot's own versionCode is kept only when it is positive. Otherwise the first
                // packaged slide's code is used, or 0 when there is none.
                val resolvedMainVersionCode = if (versionCode > 0L) versionCode else primaryCarouselItem?.versionCode ?: 0L
                val finalPkg = resolvedMainPackage
                val finalDesc = resolvedMainDownloadUrl
                val finalVersionName = resolvedMainVersionName
                val finalVersionCode = resolvedMainVersionCode
                // The display name comes from targetApp and falls back to the title
                // parseSlotAppInfo found.
                val targetAppName = slot.optString("targetApp").ifBlank { appInfo.appTitle }
                val allAppsAction = slot.optString("allAppsAction").trim()
                // The weather layout is taken from weatherLayoutId. Failing that, weatherFlip true
                // gives "flip_clock" and otherwise weatherStyleId is used, with "light_card" as
                // the last resort.
                val weatherLayoutId = slot.optString("weatherLayoutId")
                    .ifBlank {
                        if (slot.optBoolean("weatherFlip", false)) "flip_clock" else slot.optString("weatherStyleId")
                    }
                    .ifBlank { "light_card" }
                val weatherColorId = slot.optString("weatherColorId", "sky_blue").ifBlank { "sky_blue" }
                val weatherCity = slot.optString("weatherCity")
                val weatherCardWidth = slot.optString("weatherCardWidth", "60%").ifBlank { "60%" }
                // The alignment accepts the legacy key "weatherAlign", defaulting to "left".
                val weatherSlotAlign = slot.optString("weatherSlotAlign").ifBlank { slot.optString("weatherAlign", "left") }
                val hotelWelcomeTitle = slot.optString("hotelWelcomeTitle", "")
                val hotelRoomSubtitle = slot.optString("hotelRoomSubtitle", "")
                val hotelWifiSsid = slot.optString("hotelWifiSsid", "")
                val hotelWifiPassword = slot.optString("hotelWifiPassword", "")
                val hotelFrontDeskPhone = slot.optString("hotelFrontDeskPhone", "")
                val hotelCardAlign = slot.optString("hotelCardAlign", "left")
                val hotelCardStyle = slot.optString("hotelCardStyle", "luxury_gold")
                // This write replaces any earlier value for the key, but slotsData keys are
                // unique, and later sources only fill keys that are still missing. Where the
                // showIcon, showTitle and showSubtitle keys are absent, those flags follow whether
                // the matching content is non-blank.
                slotData[key] = DesktopSlotItem(
                    id = key,
                    type = slot.optString("type", "card"),
                    displayMode = finalDisplayMode,
                    isCarousel = shouldTreatAsCarousel,
                    carouselInterval = slot.optInt("carouselInterval", 0),
                    carouselItems = carouselItems,
                    title = slot.optString("title").trim(),
                    subtitle = slot.optString("subtitle").trim(),
                    actionButtonText = slot.optString("actionButtonText", ""),
                    actionButtonIcon = slot.optString("actionButtonIcon", ""),
                    showInfo = slot.optBoolean("showInfo", true),
                    showShortcutName = slot.optBoolean("showShortcutName", true),
                    image = imageUrl,
                    localImagePath = localImagePath,
                    backgroundImage = bgUrl,
                    localBgPath = localBgPath,
                    icon = iconUrl,
                    localIconPath = localIconPath,
                    showIcon = if (slot.has("showIcon")) slot.optBoolean("showIcon") else iconUrl.isNotBlank(),
                    showTitle = if (slot.has("showTitle")) slot.optBoolean("showTitle") else slot.optString("title").trim().isNotBlank(),
                    showSubtitle = if (slot.has("showSubtitle")) slot.optBoolean("showSubtitle") else slot.optString("subtitle").trim().isNotBlank(),
                    jumpType = resolvedJumpType.ifBlank { "none" },
                    targetApp = targetAppName,
                    packageName = finalPkg,
                    downloadUrl = finalDesc,
                    versionCode = finalVersionCode,
                    isDefaultFocus = slot.optBoolean("isDefaultFocus", false),
                    isLocked = slot.optBoolean("isLocked", false),
                    cmsLocked = slot.optBoolean("cmsLocked", false),
                    allAppsAction = allAppsAction,
                    weatherLayoutId = weatherLayoutId,
                    weatherColorId = weatherColorId,
                    weatherCity = weatherCity,
                    weatherShowWeather = slot.optBoolean("weatherShowWeather", true),
                    weatherShowClock = slot.optBoolean("weatherShowClock", true),
                    weatherShowDate = slot.optBoolean("weatherShowDate", true),
                    weatherShowLocation = slot.optBoolean("weatherShowLocation", true),
                    weatherCardWidth = weatherCardWidth,
                    weatherSlotAlign = weatherSlotAlign,
                    hotelWelcomeTitle = hotelWelcomeTitle,
                    hotelRoomSubtitle = hotelRoomSubtitle,
                    hotelWifiSsid = hotelWifiSsid,
                    hotelWifiPassword = hotelWifiPassword,
                    hotelFrontDeskPhone = hotelFrontDeskPhone,
                    hotelCardAlign = hotelCardAlign,
                    hotelCardStyle = hotelCardStyle,
                    versionName = finalVersionName,
                )
                // Download registration falls back to the first packaged slide, and only for fields
                // the slot left blank. The stored slot above draws its fallbacks from that same
                // slide.
                val carouselMain = primaryCarouselItem
                val effectivePkg = packageName.ifBlank { carouselMain?.packageName.orEmpty().trim() }
                val effectiveDesc = downloadUrl.ifBlank { carouselMain?.downloadUrl.orEmpty().trim() }
                // The registered title is taken from the slot title, then the parsed app title,
                // then that slide's title.
                val effectiveTitle = if (slot.optString("title").trim().isNotBlank()) {
                    slot.optString("title").trim()
                } else {
                    appInfo.appTitle.ifBlank { carouselMain?.title.orEmpty().trim() }
                }
                val effectiveCode = if (versionCode > 0L) versionCode else carouselMain?.versionCode ?: 0L
                val effectiveName = if (versionName.isNotBlank()) versionName else carouselMain?.versionName.orEmpty().trim()
                // A slot is registered once a package name is known, even if the download URL is
                // blank. forceUpdate and onlyWifi are always false here.
                if (effectivePkg.isNotBlank()) {
                    AppDownloadCoordinator.upsertRemoteInfoDefaults(
                        packageName = effectivePkg,
                        versionCode = effectiveCode,
                        downloadUrl = effectiveDesc,
                        title = effectiveTitle,
                        forceUpdate = false,
                        onlyWifi = false,
                        versionName = effectiveName,
                    )
                }
                // matches requires the whole key to be "home_ktv_" followed by digits, so keys
                // such as "home_ktv_1_bg" are not rooms.
                if (homeKtvPattern.matches(key)) {
                    key.substringAfterLast('_').toIntOrNull()
                    // A room uses only the slot's own package name with no carousel fallback. For
                    // images it prefers the cached local path and falls back to the remote URL.
                    ktvRooms += KtvModule(
                        id = key,
                        title = slot.optString("title").trim().ifBlank { appInfo.appTitle },
                        packageName = packageName,
                        cardPath = localImagePath.ifBlank { imageUrl },
                        backgroundPath = localBgPath.ifBlank { bgUrl },
                    )
                }
            }

            // Promote entries with sortNum 1 to 4 fill four fixed slot keys, and other values are
            // ignored. A key that is already set, by slotsData or by an earlier promote entry with
            // the same sortNum, is left alone.
            val promoteArray = root.optJSONArray("promoteList")
            if (promoteArray != null) {
                for (i in 0 until promoteArray.length()) {
                    val promote = promoteArray.optJSONObject(i) ?: continue
                    when (promote.optInt("sortNum", 0)) {
                        1 -> "home_hero"
                        2 -> "home_recommend_top"
                        3 -> "home_recommend_left"
                        4 -> "home_recommend_right"
                        else -> null
                    }?.let { slotKey ->
                        if (!slotData.containsKey(slotKey)) {
                            val appInfo = parseSlotAppInfo(promote, null)
                            val title = promote.optString("title").trim()
                            val subtitle = promote.optString("subtitle").trim()
                            // The poster comes from posterImg, or from jumpImg when that is blank.
                            // It becomes both imageUrl and the cached image.
                            val posterImage = promote.optString("posterImg").ifBlank {
                                promote.optString("jumpImg")
                            }.trim()
                            val iconUrl = promote.optString("icon").trim()
                            // Numeric jump codes: 2 is "pic", 3 is "all_apps", and any other
                            // value, including a missing one, is "app".
                            val jumpType = when (promote.optInt("jumpType", 1)) {
                                2 -> "pic"
                                3 -> "all_apps"
                                else -> "app"
                            }
                            // Only hasLock == 1 locks the slot. A missing key or any other number
                            // leaves it unlocked.
                            val isLocked = promote.optInt("hasLock", 0) == 1
                            val localIconPath = if (iconUrl.isNotBlank()) resolveAssetPath(iconUrl, "slot_${slotKey}_icon", version) else ""
                            val localImagePath = if (posterImage.isNotBlank()) resolveAssetPath(posterImage, "slot_${slotKey}_img", version) else ""
                            slotData[slotKey] = DesktopSlotItem(
                                id = slotKey,
                                type = "card",
                                displayMode = "single_app",
                                title = title,
                                subtitle = subtitle,
                                image = posterImage,
                                localImagePath = localImagePath,
                                icon = iconUrl,
                                localIconPath = localIconPath,
                                showIcon = iconUrl.isNotBlank(),
                                showTitle = title.isNotBlank(),
                                showSubtitle = subtitle.isNotBlank(),
                                jumpType = jumpType,
                                targetApp = title.ifBlank { appInfo.appTitle },
                                packageName = appInfo.packageName,
                                downloadUrl = appInfo.downloadUrl,
                                versionCode = appInfo.versionCode,
                                isDefaultFocus = false,
                                isLocked = isLocked,
                                cmsLocked = false,
                                versionName = appInfo.versionName,
                            )
                            if (appInfo.packageName.isNotBlank()) {
                                AppDownloadCoordinator.upsertRemoteInfoDefaults(
                                    packageName = appInfo.packageName,
                                    versionCode = appInfo.versionCode,
                                    downloadUrl = appInfo.downloadUrl,
                                    title = title,
                                    forceUpdate = false,
                                    onlyWifi = false,
                                    versionName = appInfo.versionName,
                                )
                            }
                        }
                    }
                }
            }

            // Each appList entry at index i fills two keys, home_slot_i and shortcut_i, with
            // identical content. Neither key replaces an entry that already exists.
            val appListArray = root.optJSONArray("appList")
            if (appListArray != null) {
                for (i in 0 until appListArray.length()) {
                    val app = appListArray.optJSONObject(i) ?: continue
                    val slotId = "home_slot_$i"
                    val shortcutId = "shortcut_$i"
                    val appInfo = parseSlotAppInfo(app, null)
                    // The title uses "name" first and the parsed app title second. It also becomes
                    // targetApp.
                    val title = app.optString("name").ifBlank { appInfo.appTitle }
                    val iconUrl = app.optString("icon").trim()
                    val jumpType = when (app.optInt("jumpType", 1)) {
                        2 -> "pic"
                        3 -> "all_apps"
                        else -> "app"
                    }
                    val isLocked = app.optInt("hasLock", 0) == 1
                    // The icon is cached under the home_slot id, so the shortcut copy reuses the
                    // same local file rather than getting its own.
                    val item = DesktopSlotItem(
                        id = slotId,
                        type = "app",
                        displayMode = "single_app",
                        title = title,
                        icon = iconUrl,
                        localIconPath = if (iconUrl.isNotBlank()) resolveAssetPath(iconUrl, "slot_${slotId}_icon", version) else "",
                        jumpType = jumpType,
                        targetApp = title,
                        packageName = appInfo.packageName,
                        downloadUrl = appInfo.downloadUrl,
                        versionCode = appInfo.versionCode,
                        isDefaultFocus = false,
                        isLocked = isLocked,
                        versionName = appInfo.versionName,
                    )
                    if (!slotData.containsKey(slotId)) slotData[slotId] = item
                    // The copy differs only in id, so the two entries share the same icon and
                    // app fields.
                    if (!slotData.containsKey(shortcutId)) slotData[shortcutId] = item.copy(id = shortcutId)
                    // Registration happens whenever a package exists, even if both map entries
                    // were already occupied and this item was not stored.
                    if (appInfo.packageName.isNotBlank()) {
                        AppDownloadCoordinator.upsertRemoteInfoDefaults(
                            packageName = appInfo.packageName,
                            versionCode = appInfo.versionCode,
                            downloadUrl = appInfo.downloadUrl,
                            title = title,
                            forceUpdate = false,
                            onlyWifi = false,
                            versionName = appInfo.versionName,
                        )
                    }
                }
            }

            // Rooms sort by their numeric suffix, so home_ktv_10 comes after home_ktv_2. A null
            // suffix, which the pattern allows only on Int overflow, sorts first.
            ktvRooms.sortBy { it.id.substringAfterLast('_').toIntOrNull() }
            val subScreenModeRaw = root.optString("subScreenMode", "").trim()
            val subScreenMode = SubScreenModes.normalize(subScreenModeRaw)
            // The page-animation flag defaults to true. The final enablePageAnimation in the
            // snapshot is derived from both the normalised style and this flag through
            // PageTurnStyles.isAnimated.
            val enablePAFlag = root.optBoolean("enablePageAnimation", true)
            val pageAnimationStyleRaw = root.optString("pageAnimationStyle", "")
            val pageAnimationStyle = PageTurnStyles.normalize(pageAnimationStyleRaw, enablePAFlag)
            // The configuration summary is built only when the logger accepts this level, so the
            // string is not assembled otherwise.
            if (Logger.isLoggable(2)) {
                Logger.v("DesktopHome", "home-screen v=$version pageAnimationStyle=$pageAnimationStyle enablePageAnimation=$enablePAFlag subScreenMode=$subScreenMode")
            }

            // ── 动态画布字段解析 ──────────────────────────────────────────────
            val isDynamicCanvas = root.optBoolean("isDynamicCanvas", false) ||
                root.optString("layoutType") == "dynamic_canvas"
            // A missing canvas object gives a null schema. Otherwise each absent field takes its
            // listed default, for example width 1920 and height 1080.
            val canvasObj = root.optJSONObject("canvas")
            val canvasSchema = canvasObj?.let { c ->
                DesktopCanvasSchema(
                    canvasType = c.optString("canvasType", "grid"),
                    width = c.optInt("width", 1920),
                    height = c.optInt("height", 1080),
                    columns = c.optInt("columns", 24),
                    rows = c.optInt("rows", 12),
                    gap = c.optInt("gap", 16),
                    paddingX = c.optInt("paddingX", 40),
                    paddingY = c.optInt("paddingY", 24),
                    topBarHeight = c.optInt("topBarHeight", 68),
                    bottomBarHeight = c.optInt("bottomBarHeight", 140),
                )
            }
            // Each widget becomes a DesktopWidgetInstance. A slot entry is then either merged for
            // hotel fields or created from the widget's config.
            val widgetsArray = root.optJSONArray("widgets")
            val widgets = ArrayList<DesktopWidgetInstance>().apply {
                if (widgetsArray != null) {
                    for (i in 0 until widgetsArray.length()) {
                        val widgetJson = widgetsArray.optJSONObject(i) ?: continue
                        // A widget without an instanceId is named by position, for example
                        // "widget_3". That id is also the slot key and cache prefix.
                        val instanceId = widgetJson.optString("instanceId").ifBlank { "widget_$i" }
                        val widgetType = widgetJson.optString("widgetType", "poster")
                        val cfgJson = widgetJson.optJSONObject("config")
                        // config values are copied as-is, so nested objects stay JSONObject or
                        // JSONArray. An explicit JSON null arrives as JSONObject.NULL, which fails
                        // the as? casts below and falls back to the defaults.
                        val cfgMap = HashMap<String, Any?>().apply {
                            cfgJson?.keys()?.forEach { k -> put(k, cfgJson.opt(k)) }
                        }
                        val instance = DesktopWidgetInstance(
                            instanceId,
                            widgetType,
                            widgetJson.optInt("x", 0),
                            widgetJson.optInt("y", 0),
                            widgetJson.optInt("w", 100),
                            widgetJson.optInt("h", 100),
                            widgetJson.optInt("zIndex", 1),
                            cfgMap,
                        )
                        add(instance)
                        // This finds the first fallback key from RecommendSlotRegistry, other than
                        // the instanceId itself, that already has a slot.
                        val primaryFallbackKey = RecommendSlotRegistry.getFallbackKeys(instanceId)
                            .firstOrNull { it != instanceId && slotData.containsKey(it) }
                        // When the widget's own key or a fallback key already has a slot, the
                        // widget never builds a full slot. At most, its hotel fields are merged
                        // in.
                        if (slotData.containsKey(instanceId) || primaryFallbackKey != null) {
                            val hotelW2 = cfgMap["hotelWelcomeTitle"] as? String ?: ""
                            val hotelR2 = cfgMap["hotelRoomSubtitle"] as? String ?: ""
                            val hotelS2 = cfgMap["hotelWifiSsid"] as? String ?: ""
                            val hotelPw2 = cfgMap["hotelWifiPassword"] as? String ?: ""
                            val hotelFd2 = cfgMap["hotelFrontDeskPhone"] as? String ?: ""
                            val hotelAl2 = cfgMap["hotelCardAlign"] as? String ?: ""
                            val hotelSt2 = cfgMap["hotelCardStyle"] as? String ?: ""
                            // A merge is attempted only when the title, room subtitle, SSID or
                            // front-desk phone is non-blank. A password, alignment or style on its
                            // own does not trigger one.
                            if (hotelW2.isNotBlank() || hotelR2.isNotBlank() || hotelS2.isNotBlank() || hotelFd2.isNotBlank()) {
                                // The widget's own key is preferred, and the fallback key is used
                                // only when the instanceId has no slot.
                                val effectiveKey = if (slotData.containsKey(instanceId)) instanceId else primaryFallbackKey
                                val effectiveExisting = effectiveKey?.let { slotData[it] }
                                // Hotel fields are merged only into items HotelRecommendStrategy
                                // considers placeholders. Blank widget values keep the existing
                                // item's values.
                                if (effectiveKey != null && effectiveExisting != null && HotelRecommendStrategy.isPlaceholder(effectiveExisting)) {
                                    val merged = effectiveExisting.copy(
                                        hotelWelcomeTitle = hotelW2.ifBlank { effectiveExisting.hotelWelcomeTitle },
                                        hotelRoomSubtitle = hotelR2.ifBlank { effectiveExisting.hotelRoomSubtitle },
                                        hotelWifiSsid = hotelS2.ifBlank { effectiveExisting.hotelWifiSsid },
                                        hotelWifiPassword = hotelPw2.ifBlank { effectiveExisting.hotelWifiPassword },
                                        hotelFrontDeskPhone = hotelFd2.ifBlank { effectiveExisting.hotelFrontDeskPhone },
                                        hotelCardAlign = hotelAl2.ifBlank { effectiveExisting.hotelCardAlign },
                                        hotelCardStyle = hotelSt2.ifBlank { effectiveExisting.hotelCardStyle },
                                    )
                                    slotData[effectiveKey] = merged
                                    // When the merge went into a fallback key, a copy is also
                                    // stored under the instanceId with the widget's type, so both
                                    // keys resolve to the merged content.
                                    if (!slotData.containsKey(instanceId)) {
                                        slotData[instanceId] = merged.copy(
                                            id = instanceId,
                                            type = widgetType,
                                        )
                                    }
                                } else {
                                    // For a non-placeholder target, nothing changes when the
                                    // instanceId already has a slot. Otherwise a bare item with
                                    // only hotel fields is created, with alignment "left" and
                                    // style "luxury_gold" as defaults.
                                    if (!slotData.containsKey(instanceId)) {
                                        slotData[instanceId] = DesktopSlotItem(
                                            id = instanceId,
                                            type = widgetType,
                                            hotelWelcomeTitle = hotelW2,
                                            hotelRoomSubtitle = hotelR2,
                                            hotelWifiSsid = hotelS2,
                                            hotelWifiPassword = hotelPw2,
                                            hotelFrontDeskPhone = hotelFd2,
                                            hotelCardAlign = hotelAl2.ifBlank { "left" },
                                            hotelCardStyle = hotelSt2.ifBlank { "luxury_gold" },
                                        )
                                    }
                                }
                            }
                        } else {
                            // This branch runs only when neither the instanceId nor any fallback
                            // key has a slot, so the write below never replaces an entry. Image,
                            // background and icon come from the widget instance through
                            // requireUrl.
                            val imgUrl = instance.image.requireUrl()
                            val bgUrl2 = instance.backgroundImage.requireUrl()
                            val iconUrl2 = instance.icon.requireUrl()
                            val localIconW = if (iconUrl2.isNotBlank()) resolveAssetPath(iconUrl2, "slot_${instanceId}_icon", version) else ""
                            // This is the same rule as for slots: an explicit image, else the icon
                            // path for dynamic recommend keys, else "".
                            val localImagePath = if (imgUrl.isNotBlank()) {
                                resolveAssetPath(imgUrl, "slot_${instanceId}_img", version)
                            } else if (RecommendSlotRegistry.isDynamicKey(instanceId)) {
                                localIconW
                            } else {
                                ""
                            }
                            val localBgW = if (bgUrl2.isNotBlank()) resolveAssetPath(bgUrl2, "slot_${instanceId}_bg", version) else ""
                            // Numbers are read through Number, so 5 and 5.0 both give 5. The
                            // download URL accepts "downloadUrl" first and then "apkUrl". A blank
                            // weatherLayoutId becomes "flip_clock" only when weatherFlip is
                            // exactly true, and otherwise "light_card".
                            slotData[instanceId] = DesktopSlotItem(
                                id = instanceId,
                                type = widgetType,
                                title = instance.title,
                                image = imgUrl,
                                localImagePath = localImagePath,
                                backgroundImage = bgUrl2,
                                localBgPath = localBgW,
                                icon = iconUrl2,
                                localIconPath = localIconW,
                                showIcon = iconUrl2.isNotBlank(),
                                showTitle = instance.title.isNotBlank(),
                                showSubtitle = instance.subtitle.isNotBlank(),
                                jumpType = instance.jumpType,
                                targetApp = instance.targetApp,
                                packageName = instance.packageName,
                                downloadUrl = (
                                    (cfgMap["downloadUrl"] as? String)
                                        ?: (cfgMap["apkUrl"] as? String)
                                        ?: ""
                                    ).requireUrl(),
                                subtitle = instance.subtitle,
                                actionButtonText = instance.actionButtonText,
                                actionButtonIcon = instance.actionButtonIcon,
                                showInfo = (cfgMap["showInfo"] as? Boolean) ?: true,
                                showShortcutName = (cfgMap["showShortcutName"] as? Boolean) ?: true,
                                carouselInterval = (cfgMap["carouselInterval"] as? Number)?.toInt() ?: 0,
                                versionCode = (cfgMap["versionCode"] as? Number)?.toLong() ?: 0L,
                                isDefaultFocus = false,
                                isLocked = (cfgMap["isLocked"] as? Boolean) ?: false,
                                cmsLocked = (cfgMap["cmsLocked"] as? Boolean) ?: false,
                                weatherLayoutId = (cfgMap["weatherLayoutId"] as? String)?.takeIf { it.isNotBlank() }
                                    ?: if (cfgMap["weatherFlip"] == true) "flip_clock" else "light_card",
                                weatherColorId = cfgMap["weatherColorId"] as? String ?: "sky_blue",
                                weatherCity = cfgMap["weatherCity"] as? String ?: "",
                                weatherShowWeather = cfgMap["weatherShowWeather"] as? Boolean ?: true,
                                weatherShowClock = cfgMap["weatherShowClock"] as? Boolean ?: true,
                                weatherShowDate = cfgMap["weatherShowDate"] as? Boolean ?: true,
                                weatherShowLocation = cfgMap["weatherShowLocation"] as? Boolean ?: true,
                                weatherCardWidth = cfgMap["weatherCardWidth"] as? String ?: "60%",
                                weatherSlotAlign = cfgMap["weatherSlotAlign"] as? String ?: cfgMap["weatherAlign"] as? String ?: "left",
                                hotelWelcomeTitle = cfgMap["hotelWelcomeTitle"] as? String ?: "",
                                hotelRoomSubtitle = cfgMap["hotelRoomSubtitle"] as? String ?: "",
                                hotelWifiSsid = cfgMap["hotelWifiSsid"] as? String ?: "",
                                hotelWifiPassword = cfgMap["hotelWifiPassword"] as? String ?: "",
                                hotelFrontDeskPhone = cfgMap["hotelFrontDeskPhone"] as? String ?: "",
                                hotelCardAlign = cfgMap["hotelCardAlign"] as? String ?: "left",
                                hotelCardStyle = cfgMap["hotelCardStyle"] as? String ?: "luxury_gold",
                            )
                        }
                    }
                }
            }

            // The snapshot's isDynamicCanvas is true either for a dynamic-canvas payload or for a
            // "custom" category that has at least one widget. A custom category without widgets
            // gives false.
            val categoryStr = root.optString("category", "")
            val isCustomLayout = isDynamicCanvas ||
                (
                    categoryStr.equals("custom", ignoreCase = true) && widgets.isNotEmpty()
                    )
            // The root layoutType defaults to "" here, unlike the catalog's "classic". The three
            // JSON sections below are passed through as strings defaulting to "{}".
            val layoutType = root.optString("layoutType", "")
            val layoutParamsJson = root.optJSONObject("layoutParams")?.toString() ?: "{}"
            val widgetBindingsJson = root.optJSONObject("widgetBindings")?.toString() ?: "{}"
            val skinConfigJson = root.optJSONObject("skinConfig")?.toString() ?: "{}"

            // The full snapshot always reports notModified false. slotData is the single map all
            // four slot sources wrote into.
            return DesktopHomeSnapshot(
                version = version,
                catalogVersion = catalogVersion,
                activeTemplateId = activeTemplate,
                notModified = false,
                availableTemplateIds = availableIds,
                templateCatalog = templateCatalog,
                activePaletteId = paletteId,
                layoutType = layoutType,
                layoutParamsJson = layoutParamsJson,
                widgetBindingsJson = widgetBindingsJson,
                skinConfigJson = skinConfigJson,
                subScreenMode = subScreenMode,
                pageAnimationEnabled = PageTurnStyles.isAnimated(pageAnimationStyle, enablePAFlag),
                pageAnimationStyle = pageAnimationStyle,
                bgConfig = bgConfigDto,
                brandConfig = brandConfigResolved,
                topbarConfig = topbarConfig,
                slots = slotData,
                ktvModules = ktvRooms,
                isDynamicCanvas = isCustomLayout,
                canvas = canvasSchema,
                widgets = widgets,
            )
        }
    }


    /**
     * Returns a local file path for a remote image, the trimmed input for values that do not
     * resolve to http or https, or "" when nothing is cached. It only looks up files and never
     * writes the versioned file itself.
     */
    fun resolveAssetPath(url: String, prefix: String, version: Long): String {
        val safeUrl = url.trim()
        // A blank URL short-circuits to "" before the directory is touched.
        if (safeUrl.isBlank()) return ""
        // UrlResolver makes relative URLs absolute for the scheme check. A value it does not turn
        // into http or https is returned as given, for example a local path.
        val resolvedUrl = UrlResolver.toAbsoluteUrl(safeUrl)
        if (!resolvedUrl.startsWith("http://") && !resolvedUrl.startsWith("https://")) return safeUrl
        if (!assetsDir.exists()) assetsDir.mkdirs()
        // The extension is taken from the original URL's path with the query removed, and capped
        // to its last five characters. For example, ".../banner.jpeg?v=2" gives "jpeg".
        val extension = safeUrl.substringBefore('?').substringAfterLast('.', "img").takeLast(5).ifBlank { "img" }
        // The identity is the signed URL's hashCode, masked to an unsigned 32-bit value and
        // written in hex. For example, a hash of -1 becomes "ffffffff".
        val signedUrl = UrlResolver.resolveSignedUrl(safeUrl)
        val urlIdentity = signedUrl.hashCode().toLong().and(0xffffffffL).toString(16)
        // For example, prefix "logo", identity "1a2b3c", version 7 and extension "png" give the
        // name logo_1a2b3c_v7.png.
        val localFile = File(assetsDir, "${prefix}_${urlIdentity}_v$version.$extension")
        // A non-empty file for this exact version is returned at once. An empty file counts as
        // missing.
        if (localFile.isFile && localFile.length() > 0L) {
            return localFile.absolutePath
        } else {
            // Next, RemoteImageLoader is asked for its own local copy of the original URL, and a
            // non-blank answer is returned directly. The versioned file is then checked once more.
            RemoteImageLoader.getLocalPath(appContext, safeUrl)?.takeIf { it.isNotBlank() }?.let { return it }
            if (localFile.isFile && localFile.length() > 0L) {
                return localFile.absolutePath
            }
            // Fall back to the newest cached file of any version for the same key and URL.
            val filePrefix = "${prefix}_${urlIdentity}_"
            // Files ending in .tmp and empty files are ignored. Because the version part is not in
            // the prefix, a file cached under an older version of the same prefix and URL can be
            // returned.
            val latestCachedFile = assetsDir.listFiles()
                ?.asSequence()
                ?.filter { candidate ->
                    candidate.isFile &&
                        candidate.length() > 0L &&
                        candidate.name.startsWith(filePrefix) &&
                        !candidate.name.endsWith(".tmp")
                }
                ?.maxByOrNull { it.lastModified() }
            latestCachedFile?.let { candidate ->
                return candidate.absolutePath
            }
        }
        // "" means no local copy exists yet. Callers store that and keep the remote URL alongside
        // it.
        return ""
    }

    companion object {
        /**
         * Used with matches, so the whole key must be "home_ktv_" followed by one or more digits.
         */
        private val homeKtvPattern = Regex("home_ktv_\\d+")

        /**
         * The query and fragment are stripped before the check, which ignores case. For example,
         * "Icon.SVG?x#y" counts as SVG.
         */
        private fun isSvgUrl(url: String): Boolean {
            val path = url.substringBefore('?').substringBefore('#').trim().lowercase(Locale.ROOT)
            return path.endsWith(".svg")
        }

        /**
         * Each field is resolved on its own, in the order primary, then secondary, then jumpValue,
         * so one source can supply the package while another supplies the URL. A field no source
         * supplies comes back blank, or 0 for versionCode.
         */
        private fun parseSlotAppInfo(primary: JSONObject, secondary: JSONObject?): ParsedSlotAppInfo {
            // jumpValue may also arrive as a JSON object encoded in a string.
            val jumpValue = primary.optJSONObject("jumpValue") ?: secondary?.optJSONObject("jumpValue") ?: run {
                // The string form is parsed only when it looks like an object, starting with "{"
                // and ending with "}". Any parse failure yields null instead of propagating.
                val rawJumpValue = primary.optString("jumpValue").trim()
                    .ifBlank { secondary?.optString("jumpValue")?.trim().orEmpty() }
                if (rawJumpValue.startsWith("{") && rawJumpValue.endsWith("}")) {
                    try {
                        JSONObject(rawJumpValue)
                    } catch (e: Throwable) {
                        null
                    }
                } else {
                    null
                }
            }
            // The package name is trimmed at every step, so a whitespace-only value counts as
            // missing and falls through.
            val packageName = primary.optString("packageName").trim()
                .ifBlank { secondary?.optString("packageName")?.trim().orEmpty() }
                .ifBlank { jumpValue?.optString("packageName")?.trim().orEmpty() }
            // Within primary and secondary, downloadUrl is tried before apkUrl. Within jumpValue
            // the order is reversed, with apkUrl first.
            val downloadUrl = primary.optString("downloadUrl").trim()
                .ifBlank { primary.optString("apkUrl").trim() }
                .ifBlank { secondary?.optString("downloadUrl")?.trim().orEmpty() }
                .ifBlank { secondary?.optString("apkUrl")?.trim().orEmpty() }
                .ifBlank { jumpValue?.optString("apkUrl")?.trim().orEmpty() }
                .ifBlank { jumpValue?.optString("downloadUrl")?.trim().orEmpty() }
                .trim()
            // The raw string form is kept because a dotted value belongs to versionName and only a
            // plain integer string can still become versionCode.
            val versionCodeRaw = primary.optString("versionCode").trim()
                .ifBlank { secondary?.optString("versionCode")?.trim().orEmpty() }
                .ifBlank { jumpValue?.optString("versionCode")?.trim().orEmpty() }
            // 0 counts as missing at every step. For example, a versionCode of "1.2.0" gives no
            // number from any source, so versionCode stays 0 and "1.2.0" becomes the versionName
            // instead.
            val versionCode = primary.optLong("versionCode", 0L)
                .takeIf { it != 0L }
                ?: secondary?.optLong("versionCode", 0L)?.takeIf { it != 0L }
                ?: jumpValue?.optLong("versionCode", 0L)?.takeIf { it != 0L }
                ?: versionCodeRaw.takeIf { it.isNotBlank() && !it.contains(".") }?.toLongOrNull()
                ?: 0L
            // Each source tries versionName before version. As a last resort, a dotted raw
            // versionCode is used.
            val versionName = primary.optString("versionName").trim()
                .ifBlank { primary.optString("version").trim() }
                .ifBlank { secondary?.optString("versionName")?.trim().orEmpty() }
                .ifBlank { secondary?.optString("version")?.trim().orEmpty() }
                .ifBlank { jumpValue?.optString("versionName")?.trim().orEmpty() }
                .ifBlank { jumpValue?.optString("version")?.trim().orEmpty() }
                .ifBlank { versionCodeRaw.takeIf { it.contains(".") }.orEmpty() }
            // The title comes from primary title, then primary targetApp, then secondary title,
            // then jumpValue name, then jumpValue title. secondary's targetApp is not consulted.
            val appTitle = primary.optString("title").trim()
                .ifBlank { primary.optString("targetApp").trim() }
                .ifBlank { secondary?.optString("title")?.trim().orEmpty() }
                .ifBlank { jumpValue?.optString("name")?.trim().orEmpty() }
                .ifBlank { jumpValue?.optString("title")?.trim().orEmpty() }
            return ParsedSlotAppInfo(
                packageName = packageName,
                downloadUrl = downloadUrl,
                versionCode = versionCode,
                versionName = versionName,
                appTitle = appTitle,
            )
        }

        /**
         * Builds template metadata from the first present array among "themes", "templates" and
         * "templateCatalog". It returns the templates together with the set of available ids.
         */
        internal fun parseTemplates(root: JSONObject, defaultOnly: Boolean): Pair<List<DesktopTemplateMeta>, Set<String>> {
            val jsonArray = root.optJSONArray("themes") ?: root.optJSONArray("templates") ?: root.optJSONArray("templateCatalog")
            val availableIds = buildSet {
                val idsArray = root.optJSONArray("availableTemplateIds")
                if (idsArray != null) {
                    for (index in 0 until idsArray.length()) {
                        val templateId = idsArray.optString(index)
                        if (templateId.isNotBlank()) add(templateId)
                    }
                }
            }
            val templates = buildList {
                if (jsonArray != null) {
                    for (index in 0 until jsonArray.length()) {
                        val templateJson = jsonArray.optJSONObject(index) ?: continue
                        val templateId = templateJson.optString("templateId").trim()
                        if (templateId.isBlank()) continue
                        val templateName = templateJson.optString("name").ifBlank { templateId }
                        val templateCover = templateJson.optString("coverImage").ifBlank { templateJson.optString("cover_image") }.trim()
                        // defaultOnly keeps just the id, name, category, cover and default skin.
                        // Everything else takes fixed values such as "classic", "published" and
                        // empty JSON.
                        if (defaultOnly) {
                            val skinJson = templateJson.optJSONObject("defaultSkin") ?: JSONObject()
                            val category = templateJson.optString("category", "standard").ifBlank { "standard" }
                            val skinJsonStr = skinJson.toString()
                            add(
                                DesktopTemplateMeta(
                                    templateId = templateId,
                                    name = templateName,
                                    description = "",
                                    category = category,
                                    layoutType = "classic",
                                    layoutParamsJson = "{}",
                                    status = "published",
                                    coverImage = templateCover,
                                    canvasJson = "{}",
                                    defaultWidgetsJson = "[]",
                                    defaultSkinJson = skinJsonStr,
                                ),
                            )
                        } else {
                            // The full form mirrors the catalog parsing in fetchHomeScreen but
                            // does not resolve any local asset paths.
                            val description = templateJson.optString("description")
                            val category = templateJson.optString("category", "standard").ifBlank { "standard" }
                            val layoutType = templateJson.optString("layoutType", "classic").ifBlank { "classic" }
                            val layoutParams = templateJson.optJSONObject("layoutParams")
                            val status = templateJson.optString("status", "published")
                            val canvasSchema = templateJson.optJSONObject("canvas")
                            val defaultWidgets = templateJson.optJSONArray("defaultWidgets")
                            val defaultSkin = templateJson.optJSONObject("defaultSkin") ?: JSONObject()
                            val layoutParamsJson = layoutParams?.toString() ?: "{}"
                            val canvasSchemaJson = canvasSchema?.toString() ?: "{}"
                            val defaultWidgetsJson = defaultWidgets?.toString() ?: "[]"
                            val defaultSkinJson = defaultSkin.toString()
                            add(
                                DesktopTemplateMeta(
                                    templateId = templateId,
                                    name = templateName,
                                    description = description,
                                    category = category,
                                    layoutType = layoutType,
                                    layoutParamsJson = layoutParamsJson,
                                    status = status,
                                    coverImage = templateCover,
                                    canvasJson = canvasSchemaJson,
                                    defaultWidgetsJson = defaultWidgetsJson,
                                    defaultSkinJson = defaultSkinJson,
                                ),
                            )
                        }
                    }
                }
            }
            // When the payload lists no available ids, every parsed template's id counts as
            // available. For example, templates "a" and "b" with no availableTemplateIds give the
            // set {a, b}.
            val finalAvailableIds = if (availableIds.isEmpty()) templates.map { it.templateId }.toSet() else availableIds
            return templates to finalAvailableIds
        }
    }
}
