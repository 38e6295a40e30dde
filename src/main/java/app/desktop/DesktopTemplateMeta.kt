package app.desktop

/**
 * 桌面模板元数据
 */
data class DesktopTemplateMeta(
    val templateId: String,
    val name: String,
    val description: String,
    val category: String,
    val layoutType: String,
    val layoutParamsJson: String,
    val status: String,
    val coverImage: String,
    val canvasJson: String,
    val defaultWidgetsJson: String,
    val defaultSkinJson: String
)
