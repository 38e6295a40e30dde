package app.desktop

/**
 * Canvas layout schema: size, grid and bar heights.
 */
data class DesktopCanvasSchema(
    val canvasType: String = "grid",
    val width: Int = 1920,
    val height: Int = 1080,
    val columns: Int = 24,
    val rows: Int = 12,
    val gap: Int = 16,
    val paddingX: Int = 40,
    val paddingY: Int = 24,
    val topBarHeight: Int = 68,
    val bottomBarHeight: Int = 140
)
