/*
 * Decides whether a dynamic desktop should take its background from a recommendation slot, and
 * builds that config. buildRecommendationItem runs a chain of early exits and then relies on
 * findRecommendationData. That function falls back to fixed slot ids when the registry has no
 * match. isTruthy reads the loosely typed widget config flags.
 */
package app.home.recommend

import app.common.LocalFiles
import app.desktop.DesktopBgConfig
import app.desktop.DesktopSlotItem
import app.desktop.DesktopState
import app.desktop.DesktopWidgetInstance
import app.wallpaper.WallpaperUtils

/**
 * Numbers are true when nonzero after toInt, so 0.5 is false. Strings are true only for "true" in
 * any case or "1". Null and all other types are false.
 */
fun isTruthy(o: Any?): Boolean = when (o) {
    is Boolean -> o
    is Number -> o.toInt() != 0
    is String -> o.equals("true", ignoreCase = true) || o == "1"
    else -> false
}

/**
 * Returns true as soon as any identifying field is set. It returns false only when every field is
 * blank and the trimmed package is empty or carries the allapps prefix.
 */
fun isExcludedApp(
    pkg: String?, cls: String?, name: String?,
    localImagePath: String?, localBgPath: String?,
    backgroundImage: String?, slotType: String?,
): Boolean {
    val p = pkg?.trim() ?: ""
    if (p.isNotBlank() && !p.startsWith("com.sydavex.launcher.allapps")) return true
    if (slotType?.trim()?.lowercase() == "app") return true
    if (cls != null && cls.isNotBlank()) return true
    if (name != null && name.isNotBlank()) return true
    if (localImagePath != null && localImagePath.isNotBlank()) return true
    if (localBgPath != null && localBgPath.isNotBlank()) return true
    if (backgroundImage != null && backgroundImage.isNotBlank()) return true
    return false
}

fun buildRecommendationItem(
    desktop: DesktopState,
    widgetInstanceId: String?,
    bgValue: String?,
    lookupData: (slotId: String) -> DesktopSlotItem?,
): DesktopBgConfig? {
    // Each failed check returns null. A config therefore needs a dynamic desktop, no wallpaper of
    // its own, an existing widget with linkBackground or ktvBackground truthy, and a visible
    // weather clock.
    if (!desktop.isDynamicCanvas) return null
    // Only follows the recommendation when no wallpaper of its own is set
    val rawBg = WallpaperUtils.stripVideoPrefix(bgValue.orEmpty())
    if (!rawBg.isNullOrBlank()) return null

    val widget = desktop.widgets.firstOrNull { it.instanceId == widgetInstanceId } ?: return null
    val cfg = widget.config

    val enabled = isTruthy(cfg["linkBackground"]) || isTruthy(cfg["ktvBackground"])
    if (!enabled) return null
    if (!isWeatherClockVisible(widget, lookupData)) return null

    val slotData = findRecommendationData(widget, lookupData) ?: return null

    val localImage = slotData.localImagePath.takeUnless { it.isNullOrBlank() || !LocalFiles.isLocalFile(it) }
    val localBg = slotData.localBgPath.takeUnless { it.isNullOrBlank() || !LocalFiles.isLocalFile(it) }
    val remoteBg = slotData.backgroundImage
    val remoteImage = slotData.image

    // Priority is remote background, local background, remote image, then local image. Local paths
    // count only if non-blank and accepted by isLocalFile. Example: a blank remote background plus
    // a valid local background path picks that local path.
    val targetUrl = when {
        !remoteBg.isNullOrBlank() -> remoteBg
        localBg != null -> localBg
        !remoteImage.isNullOrBlank() -> remoteImage
        else -> localImage ?: ""
    }

    // Only a local pick fills cacheUrl, so the example above gets the path as both bgUrl and
    // cacheUrl. A remote pick leaves cacheUrl empty.
    val localCache = if (targetUrl == localBg || targetUrl == localImage) targetUrl else null
    if (targetUrl.isBlank()) return null

    val bgType = if (WallpaperUtils.isVideoUrl(targetUrl)) "video" else "image"

    // Copies the desktop's existing config so its other fields survive, and keys it by the active
    // template id.
    return desktop.bgConfig.copy(
        bgType = bgType,
        bgImage = targetUrl,
        localImagePath = localCache ?: "",
        templateId = desktop.activeTemplateId,
    )
}

fun findRecommendationData(
    widget: DesktopWidgetInstance,
    lookupData: (slotId: String) -> DesktopSlotItem?,
): DesktopSlotItem? {
    val widgetId = widget.instanceId
    // Registry entries win. Otherwise weather clocks read home_recommend_top, focus carousels read
    // home_focus_0, and other widget types get null.
    val item = RecommendSlotRegistry.resolveSlot(widgetId, lookupData)
    if (item != null) return item
    return when (widget.widgetType) {
        "weather_clock" -> lookupData("home_recommend_top")
        "focus_carousel" -> lookupData("home_focus_0")
        else -> null
    }
}

fun isWeatherClockVisible(
    widget: DesktopWidgetInstance,
    lookupData: (slotId: String) -> DesktopSlotItem?,
): Boolean {
    // Other widget types always count as visible. A weather clock counts only when hasAnyEventFlag
    // accepts its recommendation data.
    if (widget.widgetType != "weather_clock") return true
    return CardLayoutBuilder.hasAnyEventFlag(findRecommendationData(widget, lookupData))
}
