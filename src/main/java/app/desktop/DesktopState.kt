/*
 * Immutable snapshot of the whole desktop setup: template and palette ids, layout, widget and skin
 * settings kept as JSON strings, nested background, brand and top-bar configs, slots, modules,
 * marquee and optional weather. Every field has a default, so DesktopState() is already complete.
 */
package app.desktop

import weather.WeatherSnapshot

/**
 * Change state with copy(). isDynamicCanvas and canvas are separate fields, so the flag may be
 * true while canvas is null.
 */
data class DesktopState(
    val version: Long = 0L,
    val activeTemplateId: String = "deep_blue",
    val activePaletteId: String = "default",
    val layoutType: String = "",
    val layoutParamsJson: String = "{}",
    val widgetBindingsJson: String = "{}",
    val skinConfigJson: String = "{}",
    val subScreenMode: String = "secondary_screen",
    val pageAnimationEnabled: Boolean = true,
    val pageAnimationStyle: String = "push",
    val bgConfig: DesktopBgConfig = DesktopBgConfig(),
    val brandConfig: DesktopBrandConfig = DesktopBrandConfig(),
    val topbarConfig: DesktopTopBarConfig = DesktopTopBarConfig(),
    val slots: Map<String, DesktopSlotItem> = emptyMap(),
    val ktvModules: List<KtvModule> = emptyList(),
    val marquee: DesktopMarqueeSnapshot = DesktopMarqueeSnapshot(),
    val weather: WeatherSnapshot? = null,
    val isDynamicCanvas: Boolean = false,
    val canvas: DesktopCanvasSchema? = null,
    val widgets: List<DesktopWidgetInstance> = emptyList(),
)
