/*
 * One card of a recommendation card list: its focus key, the desktop slot behind it, the installed
 * app, the title (used as the launch label) and the package's download data.
 */
package app.home.recommend

import app.desktop.DesktopSlotItem
import com.sydavex.launcher.domain.AppItem

data class HomeRecommendationSlot(
    val key: String,
    val slotItem: DesktopSlotItem?,
    val app: AppItem?,
    val title: String,
    val packageName: String?,
    val downloadUrl: String?,
    val versionCode: Long,
    val versionName: String?,
)
