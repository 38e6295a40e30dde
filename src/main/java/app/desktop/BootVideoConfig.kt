/*
 * Immutable boot video settings; the defaults give duration 10, skipping allowed, sound on and
 * empty paths.
 */
package app.desktop

data class BootVideoConfig(
    val videoUrl: String = "",
    val duration: Int = 10,
    val allowSkip: Boolean = true,
    val muted: Boolean = false,
    val localVideoPath: String = ""
)
