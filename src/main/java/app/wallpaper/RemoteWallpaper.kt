/*
 * Holds one remote wallpaper entry; omitted type, mediaType and enabled take defaults.
 */
package app.wallpaper

data class RemoteWallpaper(
    val wallpaperId: String,
    val title: String,
    val url: String,
    val previewUrl: String,
    val type: String = "official",
    val mediaType: String = "image",
    val enabled: Boolean = true,
) {
    val id: String get() = wallpaperId
}
