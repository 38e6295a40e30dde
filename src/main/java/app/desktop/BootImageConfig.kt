/*
 * Immutable boot image settings; the defaults give duration 5, skipping allowed and empty paths.
 */
package app.desktop

data class BootImageConfig(
    val imageUrl: String = "",
    val duration: Int = 5,
    val allowSkip: Boolean = true,
    val localImagePath: String = ""
)
