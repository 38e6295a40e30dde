/*
 * Maps stored theme keys, alias keys and layout-type strings to one of a fixed set of launcher
 * theme specs, each pairing a background colour, a recommendation layout object, dock and clock
 * settings and a category key. Every lookup first passes the key through resolveAlias, then tries
 * themesById, and only when that misses falls back to a layout-type mapping, which resolveTheme
 * and resolveThemeId each hold in their own `when`. resolveTheme also applies per-layout JSON
 * overrides to the dock count, and getShortcutBarCount either reads a dynamic canvas's widgets or
 * defers to resolveTheme. All state is immutable and built once when the object is first touched,
 * so calls can come in any order.
 */
package app.launcher.theme

import android.graphics.Color
import app.desktop.DesktopState
import app.home.recommend.AmbientWeatherLayout
import app.home.recommend.AppsRecommendationRules
import app.home.recommend.BottomRecommendLayout
import app.home.recommend.DefaultLayoutProvider
import app.home.recommend.DualPortraitLayouts
import app.home.recommend.FocusCarouselLayout
import app.home.recommend.HexLayoutConfig
import app.home.recommend.HomeCardLayouts
import app.home.recommend.HomeGridSection
import app.home.recommend.HomeHeroRecommendation
import app.home.recommend.HomeOpsBinder
import app.home.recommend.HomeSlotLayout
import app.home.recommend.HomeSlotResolver
import app.home.recommend.HomeSlotRow
import app.home.recommend.HotelRecommendStrategy
import app.home.recommend.KidsHomeTheme
import app.home.recommend.MinimalLayoutSpec
import app.home.recommend.PortraitRecommendationRules
import app.home.recommend.TouchCompanionPreset
import app.home.recommend.TriplePortraitRecommendation
import app.home.recommend.WeatherRecommendation
import app.home.recommend.WhiteboardPreset
import app.launcher.DesktopConfigStore
import com.sydavex.launcher.ui.theme.recommendation.KtvRecommendationLayout
import com.sydavex.launcher.ui.theme.recommendation.RecommendationSpec
import org.json.JSONObject

/**
 * Unified theme registry for the Launcher surface.
 *
 * This object is the canonical source of truth for:
 * - known themeId -> LauncherThemeSpec
 * - key aliases -> canonical themeId
 * - layoutType fallback mapping when themeId is unavailable
 */
object ThemePresets {
    /**
     * Ordered category list; each theme's categoryKey names one of these keys, while "custom" has
     * no theme in the list below. The leading integer is passed through unchanged and is not read
     * anywhere in this object.
     */
    val categories = listOf(
        ThemeCategory(5, "standard", "\u7ecf\u5178\u7cbe\u9009"),
        ThemeCategory(5, "poster", "\u5f71\u89c6\u6d77\u62a5"),
        ThemeCategory(5, "matrix", "\u7075\u52a8\u591a\u5361"),
        ThemeCategory(4, "scene", "\u884c\u4e1a\u573a\u666f"),
        ThemeCategory(4, "weather", "\u6c14\u8c61\u65f6\u949f"),
        ThemeCategory(4, "touchscreen", "\u968f\u5fc3\u89e6\u5c4f"),
        ThemeCategory(0, "custom", "\u81ea\u5236\u753b\u5e03")
    )

    /** Canonical theme definitions keyed by themeId. */
    val themes: List<LauncherThemeSpec> = listOf(
        LauncherThemeSpec(
            themeId = "deep_blue",
            themeName = "经典主题",
            backgroundColor = Color.parseColor("#454545"),
            recommendLayout = HomeCardLayouts,
            heroSlotId = "home_hero",
            categoryKey = "standard"
        ),
        LauncherThemeSpec(
            themeId = "focus_carousel",
            themeName = "焦点视界",
            backgroundColor = Color.rgb(20, 24, 33),
            recommendLayout = FocusCarouselLayout,
            shortcutCount = 5,
            enableDock = false,
            heroSlotId = "home_focus_0",
            categoryKey = "standard"
        ),
        LauncherThemeSpec(
            themeId = "minimal",
            themeName = "极简主题",
            backgroundColor = Color.rgb(32, 48, 76),
            recommendLayout = HomeSlotResolver,
            shortcutCount = 7,
            enableDock = true,
            heroSlotId = "home_slot_0",
            categoryKey = "standard"
        ),
        LauncherThemeSpec(
            themeId = "minimal_apps",
            themeName = "极简应用",
            backgroundColor = Color.rgb(32, 48, 76),
            recommendLayout = MinimalLayoutSpec,
            shortcutCount = 0,
            enableDock = true,
            heroSlotId = "minimal_top_0",
            categoryKey = "standard"
        ),
        LauncherThemeSpec(
            themeId = "dual_cards",
            themeName = "双视主题",
            backgroundColor = Color.rgb(29, 43, 68),
            recommendLayout = HomeHeroRecommendation,
            categoryKey = "standard"
        ),
        LauncherThemeSpec(
            themeId = "grid",
            themeName = "栅格主题",
            backgroundColor = Color.rgb(22, 30, 46),
            recommendLayout = HomeGridSection,
            shortcutCount = 0,
            heroSlotId = "home_grid_0",
            categoryKey = "poster"
        ),
        LauncherThemeSpec(
            themeId = "penta_portrait_cards",
            themeName = "五联竖卡",
            backgroundColor = Color.rgb(29, 43, 68),
            recommendLayout = PortraitRecommendationRules,
            categoryKey = "poster"
        ),
        LauncherThemeSpec(
            themeId = "quad_portrait_cards",
            themeName = "四竖卡主题",
            backgroundColor = Color.rgb(29, 43, 68),
            recommendLayout = HomeSlotLayout,
            categoryKey = "poster"
        ),
        LauncherThemeSpec(
            themeId = "triple_portrait_cards",
            themeName = "三竖卡主题",
            backgroundColor = Color.rgb(29, 43, 68),
            recommendLayout = TriplePortraitRecommendation,
            categoryKey = "poster"
        ),
        LauncherThemeSpec(
            themeId = "dual_portrait_cards",
            themeName = "双视竖卡",
            backgroundColor = Color.rgb(29, 43, 68),
            recommendLayout = DualPortraitLayouts,
            categoryKey = "poster"
        ),
        LauncherThemeSpec(
            themeId = "lingdong",
            themeName = "灵动主题",
            backgroundColor = Color.rgb(28, 44, 72),
            recommendLayout = HomeSlotRow,
            shortcutCount = 0,
            enableDock = true,
            heroSlotId = "home_slot_0",
            showClock = true,
            categoryKey = "matrix"
        ),
        LauncherThemeSpec(
            themeId = "hex_cards",
            themeName = "六宫方阵",
            backgroundColor = Color.rgb(22, 33, 50),
            recommendLayout = HexLayoutConfig,
            heroSlotId = "home_hex_0",
            categoryKey = "matrix"
        ),
        LauncherThemeSpec(
            themeId = "app_matrix",
            themeName = "应用直达",
            backgroundColor = Color.rgb(30, 41, 59),
            recommendLayout = HomeOpsBinder,
            shortcutCount = 0,
            heroSlotId = "home_op_0",
            categoryKey = "matrix"
        ),
        LauncherThemeSpec(
            themeId = "midnight",
            themeName = "四格主题",
            backgroundColor = Color.rgb(20, 24, 34),
            recommendLayout = DefaultLayoutProvider,
            categoryKey = "matrix"
        ),
        LauncherThemeSpec(
            themeId = "hotel_service",
            themeName = "客房服务",
            backgroundColor = Color.rgb(43, 38, 37),
            recommendLayout = HotelRecommendStrategy,
            heroSlotId = "home_hero",
            categoryKey = "scene"
        ),
        LauncherThemeSpec(
            themeId = "ktv_immersive",
            themeName = "KTV娱乐",
            backgroundColor = Color.rgb(10, 8, 30),
            recommendLayout = KtvRecommendationLayout,
            shortcutCount = 0,
            heroSlotId = "home_ktv_0",
            categoryKey = "scene"
        ),
        LauncherThemeSpec(
            themeId = "kids_toy",
            themeName = "儿童乐园",
            backgroundColor = Color.rgb(59, 143, 221),
            recommendLayout = KidsHomeTheme,
            categoryKey = "scene"
        ),
        LauncherThemeSpec(
            themeId = "art_gallery",
            themeName = "智慧画框",
            backgroundColor = Color.rgb(32, 26, 22),
            recommendLayout = RecommendationSpec,
            categoryKey = "scene"
        ),
        LauncherThemeSpec(
            themeId = "deep_blue_weather",
            themeName = "气象天气",
            backgroundColor = Color.rgb(37, 53, 83),
            recommendLayout = AmbientWeatherLayout,
            enableDock = true,
            categoryKey = "weather"
        ),
        LauncherThemeSpec(
            themeId = "warm_bright_weather",
            themeName = "时钟主题",
            backgroundColor = Color.rgb(83, 108, 143),
            recommendLayout = BottomRecommendLayout,
            enableDock = true,
            categoryKey = "weather"
        ),
        LauncherThemeSpec(
            themeId = "warm_bright_weather_apps",
            themeName = "日历主题",
            backgroundColor = Color.rgb(83, 108, 143),
            recommendLayout = WeatherRecommendation,
            enableDock = true,
            categoryKey = "weather"
        ),
        LauncherThemeSpec(
            themeId = "calendar_banner_apps",
            themeName = "日历运营",
            backgroundColor = Color.rgb(83, 108, 143),
            recommendLayout = AppsRecommendationRules,
            categoryKey = "weather"
        ),
        LauncherThemeSpec(
            themeId = "touch_companion",
            themeName = "移动闺蜜",
            backgroundColor = Color.rgb(34, 31, 59),
            recommendLayout = TouchCompanionPreset,
            heroSlotId = "home_hero",
            categoryKey = "touchscreen"
        ),
        LauncherThemeSpec(
            themeId = "touch_floating",
            themeName = "灵动触屏",
            backgroundColor = Color.rgb(28, 40, 51),
            recommendLayout = HomeSlotRow,
            shortcutCount = 0,
            enableDock = true,
            heroSlotId = "home_slot_0",
            showClock = true,
            categoryKey = "touchscreen"
        ),
        LauncherThemeSpec(
            themeId = "touch_ambient",
            themeName = "氛围时钟",
            backgroundColor = Color.rgb(42, 31, 29),
            recommendLayout = AmbientWeatherLayout,
            enableDock = true,
            categoryKey = "touchscreen"
        ),
        LauncherThemeSpec(
            themeId = "touch_whiteboard",
            themeName = "白板触控",
            backgroundColor = Color.rgb(23, 32, 42),
            recommendLayout = WhiteboardPreset,
            categoryKey = "touchscreen"
        )
    )

    /**
     * associateBy builds an insertion-ordered map, so values.first() is the "deep_blue" spec,
     * which resolveTheme relies on as its last fallback; a duplicate themeId would keep only the
     * later spec.
     */
    val themesById: Map<String, LauncherThemeSpec> = themes.associateBy { it.themeId }

    /** Key aliases mapped to canonical themeId. */
    val aliases: Map<String, String> = mapOf(
        "classic" to "deep_blue",
        "calendar" to "warm_bright_weather_apps",
        "ktv" to "ktv_immersive",
        "hotel" to "hotel_service",
        "focus" to "focus_carousel",
        "art" to "art_gallery",
        "kids" to "kids_toy",
        "weather_matrix" to "lingdong",
        "lingdong_matrix" to "lingdong",
        "poster_grid" to "grid"
    )

    /**
     * Maps null or blank input to "minimal" and an alias to its canonical id; any other key comes
     * back unchanged even if no theme has that id. For example, "ktv" gives "ktv_immersive", and
     * "tpl_x" gives "tpl_x".
     */
    fun resolveAlias(key: String?): String {
        if (key.isNullOrBlank()) return "minimal"
        return aliases[key] ?: key
    }

    /**
     * Returns how many shortcut slots the bottom bar should show: a dynamic canvas with widgets
     * decides from its own shortcut_bar widget, and every other desktop takes the dock count of
     * the resolved theme spec.
     */
    fun getShortcutBarCount(desktopState: DesktopState, fallbackKey: String?): Int {
        // A dynamic canvas with an empty widget list does not take this branch and is resolved as
        // a theme through its template id instead.
        if (desktopState.isDynamicCanvas && desktopState.widgets.isNotEmpty()) {
            val hasShortcutBar = desktopState.widgets.any { it.widgetType == "shortcut_bar" }
            if (!hasShortcutBar) return 0
            val shortcutWidget = desktopState.widgets.firstOrNull { it.widgetType == "shortcut_bar" } ?: return 0
            // Only numeric config values count; a missing or non-numeric "count" falls back to 7.
            val count = (shortcutWidget.config["count"] as? Number)?.toInt() ?: 7
            // Only a Boolean true enables the extra add slot; a string "true" or any other value
            // does not.
            val allowAdd = (shortcutWidget.config["allowAdd"] == true)
            // The add slot counts as one more entry, capped at 7: count 6 with allowAdd gives 7,
            // and count 7 with allowAdd gives 8, clamped to 7.
            return (count + if (allowAdd) 1 else 0).coerceIn(0, 7)
        }
        // A blank active template id hands the decision to the caller's fallback key, which may
        // itself be null and then resolves to "minimal".
        val activeId = if (desktopState.activeTemplateId.isNotBlank()) desktopState.activeTemplateId else fallbackKey
        return resolveTheme(activeId, desktopState.layoutType, desktopState.layoutParamsJson).shortcutCount
    }

    /**
     * True only when the key, after alias resolution, is one of the listed theme ids; an alias
     * such as "hotel" counts as known.
     */
    fun isKnownTheme(key: String?): Boolean {
        if (key.isNullOrBlank()) return false
        val canonical = resolveAlias(key)
        return themesById.containsKey(canonical)
    }

    /**
     * A known theme id or alias decides on its own, whatever the layout key says. Only unknown
     * keys on a non-dynamic desktop fall through to the layout-type lookup in resolveThemeId.
     */
    fun isFocusCarouselTheme(themeKey: String?, layoutKey: String?, isDynamic: Boolean, store: DesktopConfigStore?): Boolean {
        val resolvedKey = resolveAlias(themeKey)
        
        // 1. 已知主题直接匹配
        if (themesById.containsKey(resolvedKey)) {
            return resolvedKey == "focus_carousel"
        }
        
        // 2. 动态画布不匹配，否则按布局类型解析
        if (isDynamic) return false
        // Here the theme key is unknown, so the layout key or the store's template catalog must
        // map to "focus_carousel", for example a layout type of "focus".
        return resolveThemeId(store, themeKey, layoutKey) == "focus_carousel"
    }

    /**
     * Unlike isFocusCarouselTheme, there is no dynamic-canvas short-circuit: unknown keys always
     * go on to the layout lookup. "touch_floating" shares lingdong's layout object but is a known
     * id, so it returns false.
     */
    fun isLingdongTheme(store: DesktopConfigStore?, themeKey: String?, layoutKey: String?): Boolean {
        val resolvedKey = resolveAlias(themeKey)
        if (themesById.containsKey(resolvedKey)) {
            return resolvedKey == "lingdong"
        }
        return resolveThemeId(store, themeKey, layoutKey) == "lingdong"
    }

    /**
     * Alias-aware lookup without any layout fallback; an unknown or blank key that resolves to no
     * theme yields the first listed theme, "deep_blue".
     */
    fun getThemeOrDefault(key: String?): LauncherThemeSpec {
        val canonical = resolveAlias(key)
        return themesById[canonical] ?: themes.first()
    }

    /**
     * Builds the spec to render: a direct id or alias match wins, otherwise the layout type
     * chooses a theme. The JSON params can then override the dock count, and the result is a
     * modified copy, never a shared entry from themes.
     */
    fun resolveTheme(key: String?, layoutTypeKey: String?, layoutParamsJson: String?): LauncherThemeSpec {
        val canonical = resolveAlias(key)
        val direct = themesById[canonical]
        // Null JSON is treated as "{}", and malformed JSON becomes an empty object, so a bad
        // params string only loses the overrides and never throws out of this method.
        val params = runCatching { JSONObject(layoutParamsJson ?: "{}") }.getOrDefault(JSONObject())

        // A blank layout type gives null here, which ends in themesById.values.first()
        // ("deep_blue"). A non-blank but unrecognised layout type instead lands on "minimal"
        // through the else branch.
        val resolved = direct ?: (if (layoutTypeKey.isNullOrBlank()) null else when (layoutTypeKey) {
            "classic" -> themesById["deep_blue"]
            "weather" -> themesById["deep_blue_weather"]
            "clock" -> themesById["warm_bright_weather"]
            "weather_apps", "calendar" -> themesById["warm_bright_weather_apps"]
            "minimal_apps" -> themesById["minimal_apps"]
            "classic_four" -> themesById["midnight"]
            "classic_apps" -> themesById["warm_bright_weather_apps"]
            "dual_cards" -> themesById["dual_cards"]
            "grid" -> themesById["grid"]
            "poster_grid" -> themesById["grid"]
            "art_gallery", "art" -> themesById["art_gallery"]
            "portraits" -> {
                // Portrait count defaults to 4 and is clamped to 2..5, so 1 becomes 2 and picks
                // the dual spec, while 9 becomes 5 and picks the penta spec.
                val count = params.optInt("portraitCount", 4).coerceIn(2, 5)
                // After the clamp only 4 reaches the else branch, which selects the quad portrait
                // spec.
                when (count) {
                    2 -> themesById["dual_portrait_cards"]
                    3 -> themesById["triple_portrait_cards"]
                    5 -> themesById["penta_portrait_cards"]
                    else -> themesById["quad_portrait_cards"]
                }
            }
            "hex_grid" -> themesById["hex_cards"]
            "weather_matrix" -> themesById["lingdong"]
            "lingdong_matrix" -> themesById["lingdong"]
            "calendar_apps" -> themesById["calendar_banner_apps"]
            "hotel_service", "hotel" -> themesById["hotel_service"]
            "touch_companion" -> themesById["touch_companion"]
            "ktv_immersive", "ktv" -> themesById["ktv_immersive"]
            "kids_toy", "kids" -> themesById["kids_toy"]
            "lingdong" -> themesById["lingdong"]
            "app_matrix" -> themesById["app_matrix"]
            "focus_carousel", "focus" -> themesById["focus_carousel"]
            "minimal" -> themesById["minimal"]
            "touch_whiteboard" -> themesById["touch_whiteboard"]
            else -> themesById["minimal"]
        }) ?: themesById.values.first()

        // Overrides apply only when either key is present. For example, "focus_carousel" (5
        // shortcuts) with {"dockCount":9} stays visible and is clamped to 7, and
        // {"showBottomDock":false} gives 0.
        val showBottomDock = if (params.has("showBottomDock") || params.has("dockCount")) {
            // Visibility defaults to whether the theme already has shortcuts, so {"dockCount":3}
            // on "grid" (0 shortcuts) still gives 0 unless showBottomDock is set to true.
            val defaultVisible = resolved.shortcutCount > 0
            val visible = params.optBoolean("showBottomDock", defaultVisible)
            // Despite its name, this value holds a count: dockCount defaults to the theme's own
            // shortcutCount and is clamped to 0..7.
            if (visible) params.optInt("dockCount", resolved.shortcutCount).coerceIn(0, 7) else 0
        } else resolved.shortcutCount
        // The copy takes the canonical key as its themeId, so a spec reached through the layout
        // fallback reports the caller's resolved key rather than the id of the theme it was built
        // from.
        return resolved.copy(themeId = canonical, shortcutCount = showBottomDock)
    }

    /**
     * Returns a theme id rather than a spec. A known id or alias returns at once; otherwise a
     * layout type is found and mapped, and the canonical key itself is returned when nothing
     * matches.
     */
    fun resolveThemeId(store: DesktopConfigStore?, themeKey: String?, layoutKey: String?): String {
        val canonical = resolveAlias(themeKey)
        if (themesById.containsKey(canonical)) return canonical
        // The layout key is tried first. Blank values and "dynamic_canvas" are skipped, because a
        // dynamic canvas names no fixed theme and must not be mapped.
        val resolvedLayout = layoutKey?.trim()
            ?.takeIf { it.isNotBlank() && it != "dynamic_canvas" }
            ?: store?.let {
                // The store is consulted only when the layout key gave nothing; with a null store
                // the chain ends at the return of canonical.
                val trimmedKey = themeKey?.trim() ?: ""
                // A template matches on the trimmed raw key or on its alias-resolved form, and the
                // first match in catalog order wins. For example, a template "tpl_x" with
                // layoutType "hex_grid" leads to "hex_cards".
                val templateLayout = it.getTemplateCatalog().firstOrNull { t -> t.templateId == trimmedKey || t.templateId == canonical }
                    ?.layoutType
                    ?.trim()
                    ?.takeIf { layout -> layout.isNotBlank() && layout != "dynamic_canvas" }
                // A blank key or the active template falls back to the store's current layout type
                templateLayout ?: if (trimmedKey.isBlank() || trimmedKey == it.getActiveTemplateId()) {
                    // The store's own current layout type is used only for the active template,
                    // since another template's layout cannot be inferred from the current desktop.
                    it.getLayoutType().trim().takeIf { layout -> layout.isNotBlank() && layout != "dynamic_canvas" }
                } else null
            }
            ?: return canonical
        // Mirrors the layout mapping in resolveTheme but returns ids, and an unrecognised layout
        // gives back the canonical key instead of "minimal".
        return when (resolvedLayout) {
            "classic" -> "deep_blue"
            "weather" -> "deep_blue_weather"
            "clock" -> "warm_bright_weather"
            "weather_apps", "calendar" -> "warm_bright_weather_apps"
            "minimal_apps" -> "minimal_apps"
            "classic_four" -> "midnight"
            "classic_apps" -> "warm_bright_weather_apps"
            "dual_cards" -> "dual_cards"
            "grid" -> "grid"
            "poster_grid" -> "grid"
            "art_gallery", "art" -> "art_gallery"
            "hotel_service", "hotel" -> "hotel_service"
            "ktv_immersive", "ktv" -> "ktv_immersive"
            "kids_toy", "kids" -> "kids_toy"
            "touch_companion" -> "touch_companion"
            "hex_grid" -> "hex_cards"
            "calendar_apps" -> "calendar_banner_apps"
            "weather_matrix" -> "lingdong"
            "lingdong_matrix" -> "lingdong"
            "app_matrix" -> "app_matrix"
            "lingdong" -> "lingdong"
            "focus_carousel", "focus" -> "focus_carousel"
            "minimal" -> "minimal"
            "touch_whiteboard" -> "touch_whiteboard"
            else -> canonical
        }
    }
}
