/*
 * One featured sub-screen slot that points at an app, with its icon, cover and download details.
 * slotIndex defaults to 1, not 0.
 */
package app.desktop

data class DesktopSubFeaturedSlot(
    val id: String = "",
    val slotIndex: Int = 1,
    val title: String = "",
    val appName: String = "",
    val packageName: String = "",
    val icon: String = "",
    val coverPath: String = "",
    val iconBg: String = "",
    val version: String = "",
    val downloadUrl: String = "",
    val versionCode: Long = 0L,
    val isLocked: Boolean = false,
)
