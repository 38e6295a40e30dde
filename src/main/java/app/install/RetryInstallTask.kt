/*
 * Restarts the full download-and-install flow for the same package, title, URL, version, callback,
 * surface and slot on whatever thread runs it. The flow is marked alreadyRetried, which is how
 * InstallTask avoids a second URL refresh.
 */
package app.install

import android.content.Context
import com.sydavex.launcher.platform.download.AppDownloadSurface

class RetryInstallTask(
    val expectedVersionCode: Long,
    val callback: ((Boolean) -> Unit)?,
    val context: Context,
    val surface: com.sydavex.launcher.platform.download.AppDownloadSurface,
    val packageName: String,
    val title: String,
    val finalUrl: String,
    val slotId: String,
) : Runnable {
    override fun run() {
        AppDownloadCoordinator.startDownloadAndInstall(
            context = context,
            packageName = packageName,
            title = title,
            downloadUrl = finalUrl,
            expectedVersionCode = expectedVersionCode,
            callback = callback,
            surface = surface,
            slotId = slotId,
            alreadyRetried = true,
        )
    }
}
