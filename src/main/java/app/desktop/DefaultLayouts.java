/*
 * Builds the desktop configuration the app falls back to, keeping known slot entries from an
 * existing state and resetting most other settings to fixed minimal values. defaultConfig is
 * sanitizeConfig with no source, so both paths share the same rules.
 */
package app.desktop;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.EmptyList;
import kotlin.collections.s_2;
import kotlin.text.o_2;

import app.io.MediaUtilKt;

public final class DefaultLayouts {

    /**
     * Five fixed top-bar tools, each flagged true; every sanitized config receives this same list.
     */
    public static final List<DesktopTopToolConfig> DEFAULT_TOP_ITEMS = kotlin.collections.l_2.P(new DesktopTopToolConfig[]{new DesktopTopToolConfig("top_boost", "加速", "BOOST", true, "", "", "", "", "", 0), new DesktopTopToolConfig("top_folder", "文件管理", "FILE_MANAGER", true, "", "", "", "", "", 0), new DesktopTopToolConfig("top_wallpaper", "壁纸", "WALLPAPER", true, "", "", "", "", "", 0), new DesktopTopToolConfig("top_wifi", "网络", "NETWORK", true, "", "", "", "", "", 0), new DesktopTopToolConfig("top_settings", "设置", "SETTINGS", true, "", "", "", "", "", 0)});

    public static final DesktopState defaultConfig() {
        return sanitizeConfig(null);
    }

    public static final DesktopState sanitizeConfig(DesktopState source) {
        String str;
        // A null source or null slots makes s_2.a the map to filter.
        Map<String, DesktopSlotItem> map = source != null ? source.slots : null;
        if (map == null) {
            map = (Map) s_2.a;
        }
        // Only shortcut, home slot, recommend-top and weather-clock entries are kept
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        for (Map.Entry<String, DesktopSlotItem> entry : map.entrySet()) {
            String key = entry.getKey();
            if (o_2.k(key, "shortcut_", false) || o_2.k(key, "home_slot_", false) || key.equals("home_recommend_top") || key.equals("home_weather_clock")) {
                linkedHashMap.put(entry.getKey(), entry.getValue());
            }
        }
        // When no entry survives filtering, slots come from
        // MediaUtilKt.buildHomeLayout("minimal").
        if (linkedHashMap.isEmpty()) {
            linkedHashMap = MediaUtilKt.buildHomeLayout("minimal");
        }
        // Brand config, version, time format and weather carry over from source when present;
        // background, mode strings and top-bar items are always reset.
        DesktopBrandConfig desktopBrandConfig = source != null ? source.brandConfig : null;
        if (desktopBrandConfig == null) {
            desktopBrandConfig = new DesktopBrandConfig(0);
        }
        long jD = source != null ? source.version : 0L;
        DesktopBgConfig desktopBgConfig = new DesktopBgConfig("image", "#20304C", "", "minimal", 3704);
        DesktopTopBarConfig desktopTopBarConfig = source != null ? source.topbarConfig : null;
        // Falls back to "HH:mm" when the source has no top bar or no format.
        String str2 = (desktopTopBarConfig == null || (str = desktopTopBarConfig.timeFormat) == null) ? "HH:mm" : str;
        List list = DEFAULT_TOP_ITEMS;
        // The two top-bar flags are fixed at false and true regardless of source.
        DesktopTopBarConfig desktopTopBarConfig2 = new DesktopTopBarConfig(false, true, str2, list);
        return new DesktopState(jD, "minimal", "default", "minimal", "{}", "{}", "{}", "secondary_screen", desktopBgConfig, desktopBrandConfig, desktopTopBarConfig2, linkedHashMap, source != null ? source.weather : null, EmptyList.INSTANCE, 49920);
    }
}
