/*
 * Builds the desktop configuration the app falls back to, keeping known slot entries from an
 * existing state and resetting most other settings to fixed minimal values. defaultConfig is
 * sanitizeConfig with no source, so both paths share the same rules.
 */
package app.desktop;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import app.io.MediaUtilKtKt;

public final class DefaultLayouts {

    /**
     * Five fixed top-bar tools, each flagged true; every sanitized config receives this same list.
     */
    public static final List<DesktopTopToolConfig> DEFAULT_TOP_ITEMS = CollectionsKt.listOf(new DesktopTopToolConfig[]{new DesktopTopToolConfig("top_boost", "加速", "BOOST", true, "", "", "", "", "", 0), new DesktopTopToolConfig("top_folder", "文件管理", "FILE_MANAGER", true, "", "", "", "", "", 0), new DesktopTopToolConfig("top_wallpaper", "壁纸", "WALLPAPER", true, "", "", "", "", "", 0), new DesktopTopToolConfig("top_wifi", "网络", "NETWORK", true, "", "", "", "", "", 0), new DesktopTopToolConfig("top_settings", "设置", "SETTINGS", true, "", "", "", "", "", 0)});

    public static final DesktopState defaultConfig() {
        return sanitizeConfig(null);
    }

    public static final DesktopState sanitizeConfig(DesktopState source) {
        String sourceTimeFormat;
        // A null source or null slots makes an empty map the one to filter.
        Map<String, DesktopSlotItem> slots = source != null ? source.getSlots() : null;
        if (slots == null) {
            slots = MapsKt.emptyMap();
        }
        // Only shortcut, home slot, recommend-top and weather-clock entries are kept
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        for (Map.Entry<String, DesktopSlotItem> entry : slots.entrySet()) {
            String key = entry.getKey();
            if (StringsKt.startsWith(key, "shortcut_", false) || StringsKt.startsWith(key, "home_slot_", false) || key.equals("home_recommend_top") || key.equals("home_weather_clock")) {
                linkedHashMap.put(entry.getKey(), entry.getValue());
            }
        }
        // When no entry survives filtering, slots come from
        // buildHomeTemplateSlots("minimal").
        if (linkedHashMap.isEmpty()) {
            linkedHashMap = MediaUtilKtKt.buildHomeTemplateSlots("minimal");
        }
        // Brand config, version, time format and weather carry over from source when present;
        // background, mode strings and top-bar items are always reset.
        DesktopBrandConfig desktopBrandConfig = source != null ? source.getBrandConfig() : null;
        if (desktopBrandConfig == null) {
            desktopBrandConfig = new DesktopBrandConfig();
        }
        long version = source != null ? source.getVersion() : 0L;
        DesktopBgConfig desktopBgConfig = new DesktopBgConfig("image", "#20304C", "", "#1E3A5F", "#0F172A", 135, "", false, "minimal", "blur", "", false);
        DesktopTopBarConfig desktopTopBarConfig = source != null ? source.getTopbarConfig() : null;
        // Falls back to "HH:mm" when the source has no top bar or no format.
        String timeFormat = (desktopTopBarConfig == null || (sourceTimeFormat = desktopTopBarConfig.getTimeFormat()) == null) ? "HH:mm" : sourceTimeFormat;
        List list = DEFAULT_TOP_ITEMS;
        // The two top-bar flags are fixed at false and true regardless of source.
        DesktopTopBarConfig topBarConfig = new DesktopTopBarConfig(false, true, timeFormat, list);
        return new DesktopState(version, "minimal", "default", "minimal", "{}", "{}", "{}", "secondary_screen", true, "push", desktopBgConfig, desktopBrandConfig, topBarConfig, linkedHashMap, EmptyList.INSTANCE, new DesktopMarqueeSnapshot(), source != null ? source.getWeather() : null, false, null, EmptyList.INSTANCE);
    }
}
