/*
 * Top-bar settings, defaulting to weather and 24-hour time, no tools.
 */
package app.desktop

data class DesktopTopBarConfig(
    val showWeather: Boolean = true,
    val showTime: Boolean = true,
    val timeFormat: String = "HH:mm",
    val tools: List<DesktopTopToolConfig> = emptyList()
)
