/*
 * Holds one desktop home configuration snapshot. It carries version counters, the active template
 * and palette ids, and layout, widget-binding and skin settings kept as raw JSON strings. It also
 * carries background, brand and top-bar configs, slot and module data, and an optional dynamic
 * canvas with its widget instances.
 */
package app.desktop

data class DesktopHomeSnapshot(
    val version: Long,
    val catalogVersion: Long,
    val activeTemplateId: String,
    val notModified: Boolean,

    val availableTemplateIds: List<String>,

    val templateCatalog: List<DesktopTemplateMeta>,

    val activePaletteId: String,
    val layoutType: String,
    val layoutParamsJson: String,
    val widgetBindingsJson: String,
    val skinConfigJson: String,
    val subScreenMode: String,
    val pageAnimationEnabled: Boolean,
    val pageAnimationStyle: String,

    val bgConfig: DesktopBgConfig,

    val brandConfig: DesktopBrandConfig,

    val topbarConfig: DesktopTopBarConfig,

    val slots: Map<String, DesktopSlotItem>,

    val ktvModules: List<KtvModule>,

    val isDynamicCanvas: Boolean,
    val canvas: DesktopCanvasSchema?,

    val widgets: List<DesktopWidgetInstance>
) {
    /**
     * Builds a snapshot marked notModified that carries only the two versions and the template and
     * palette ids. Every other field gets an empty or default value: the JSON fields become "{}",
     * subScreenMode becomes "secondary_screen", and page animation is enabled with "push" style.
     */
    constructor(
        version: Long,
        catalogVersion: Long,
        activeTemplateId: String,
        activePaletteId: String
    ) : this(
        version = version,
        catalogVersion = catalogVersion,
        activeTemplateId = activeTemplateId,
        notModified = true,
        availableTemplateIds = emptyList(),
        templateCatalog = emptyList(),
        activePaletteId = activePaletteId,
        layoutType = "",
        layoutParamsJson = "{}",
        widgetBindingsJson = "{}",
        skinConfigJson = "{}",
        subScreenMode = "secondary_screen",
        pageAnimationEnabled = true,
        pageAnimationStyle = "push",
        bgConfig = DesktopBgConfig(),
        brandConfig = DesktopBrandConfig(),
        topbarConfig = DesktopTopBarConfig(),
        slots = emptyMap(),
        ktvModules = emptyList(),
        isDynamicCanvas = false,
        canvas = null,
        widgets = emptyList()
    )
}
