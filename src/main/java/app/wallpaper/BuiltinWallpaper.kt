/*
 * Holds a built-in wallpaper's id, start and end colours, and name.
 */
package app.wallpaper

data class BuiltinWallpaper(
    val wallpaperId: String,
    val startColor: Int,
    val endColor: Int,
    val name: String,
)
