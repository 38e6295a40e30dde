/*
 * Snapshot of a slot's resolved open state plus the install data that SlotBinder stores on a view
 * and rechecks when the slot is clicked.
 */
package app.install

import com.sydavex.launcher.platform.download.AppDownloadSurface
import com.sydavex.launcher.platform.download.SlotAppOpenState

data class SlotAppBinding(
    val state: SlotAppOpenState,
    val packageName: String,
    val title: String,
    val downloadUrl: String,
    val versionCode: Long,
    val surface: AppDownloadSurface,
    val slotId: String,
    val remoteVersionName: String,
)
