package app.screensaver

/**
 * One screensaver entry, either built in or parsed from the cached remote JSON.
 */
data class RemoteScreensaverItem(
    val id: String,
    val title: String,
    val url: String,
    val previewUrl: String,
    val type: String,      // e.g. official
    val mediaType: String, // image / video
    val enabled: Boolean
)
