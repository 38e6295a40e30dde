/*
 * Holds one remote wallpaper entry; omitted type, mediaType and enabled take defaults.
 */
package app.wallpaper

data class RemoteWallpaperItem(
    val id: String,
    val title: String,
    val url: String,
    val previewUrl: String,
    val type: String = "official",
    val mediaType: String = "image",
    val enabled: Boolean = true,
)
