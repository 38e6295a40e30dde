/*
 * Holds a built-in wallpaper's id, name, and start and end colours.
 */
package app.wallpaper

data class BuiltinWallpaper(
    val id: String,
    val name: String,
    val startColor: Int,
    val endColor: Int,
)
