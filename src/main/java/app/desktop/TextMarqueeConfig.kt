/*
 * Immutable settings value for a text display, covering content, style, prefix, position,
 * direction, speed, font size, colours, loop count and scope; every field has a default, so a
 * no-argument instance starts with enabled set to false and empty content.
 */
package app.desktop

data class TextMarqueeConfig(
    val enabled: Boolean = false,
    val content: String = "",
    val styleTheme: String = "frosted_crystal",
    val showPrefix: Boolean = false,
    val prefixStyle: String = "none",
    val prefixText: String = "",
    val position: String = "top",
    val direction: String = "left",
    val speed: Int = 24,
    val fontSize: Float = 40f,
    val textColor: String = "#CCFFFFFF",
    val bgColor: String = "",
    val loopCount: Int = 0,
    val displayScope: String = "desktop"
)
