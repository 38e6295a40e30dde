/*
 * Continues an install once a download URL has been re-resolved; DeferredInstallAction posts it to
 * the main handler. A blank URL ends the request with a toast and callback(false). Any other URL
 * starts a normal download-and-install that carries over package, title, version, callback,
 * surface and slot.
 */
package app.install

import android.content.Context
import com.sydavex.launcher.core.log.Logger
import com.sydavex.launcher.platform.download.AppDownloadSurface
import app.ui.misc.ToastHelper

class ResolvedInstallTask(
    val expectedVersionCode: Long,
    val callback: ((Boolean) -> Unit)?,
    val context: Context,
    val surface: com.sydavex.launcher.platform.download.AppDownloadSurface,
    val resolvedUrl: String,
    val packageName: String,
    val title: String,
    val slotId: String,
) : Runnable {
    override fun run() {
        // isBlank also treats a whitespace-only URL as missing. When callback is null, only the
        // toast is shown and nothing further starts.
        if (resolvedUrl.isBlank()) {
            if (Logger.isLoggable(3)) {
                // Only the log message is built; no log output is written.
                runCatching {
                    "No download URL for $packageName after server refresh (${AppDownloadCoordinator.remoteInfos.size} apps)"
                }.getOrElse { "<log message evaluation failed: ${it.message}>" }
            }
            ToastHelper.showError(context, "未获取到该应用的下载地址")
            callback?.invoke(false)
            return
        }
        AppDownloadCoordinator.startDownloadAndInstall(
            context = context,
            packageName = packageName,
            title = title,
            downloadUrl = resolvedUrl,
            expectedVersionCode = expectedVersionCode,
            callback = callback,
            surface = surface,
            slotId = slotId,
        )
    }
}
