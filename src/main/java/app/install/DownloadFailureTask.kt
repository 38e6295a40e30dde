/*
 * Runs on the main handler after a failed download and either retries with a newly resolved URL or
 * reports the failure. A retry happens only when that URL is non-blank and differs from the one
 * that failed, so a resolver returning the same URL always ends in the failure path.
 */
package app.install

import android.content.Context
import app.ui.misc.ToastHelper
import com.sydavex.launcher.platform.download.AppDownloadSurface
import com.sydavex.launcher.platform.packagemanager.ApkDownloadManager

class DownloadFailureTask(
    private val packageName: String,
    private val refreshedUrl: String,
    private val finalUrl: String,
    private val failureReason: ApkDownloadManager.FailureReason,
    private val displayName: String,
    private val context: Context,
    private val targetVersion: Long,
    private val callback: ((Boolean) -> Unit)?,
    private val surface: AppDownloadSurface,
    private val slotId: String
) : Runnable {

    override fun run() {
        AppDownloadCoordinator.downloadStates.remove(packageName)
        if (refreshedUrl.isNotBlank() && refreshedUrl != finalUrl) {
            AppDownloadCoordinator.startDownloadAndInstall(
                context, packageName, displayName, refreshedUrl, targetVersion, callback,
                true, surface, slotId
            )
        } else {
            AppDownloadCoordinator.postStateChange(packageName, null)
            // MD5_MISMATCH gets its own checksum message; every other reason shares the network
            // message.
            val errorMessage = if (failureReason == ApkDownloadManager.FailureReason.MD5_MISMATCH) {
                displayName + " 安装包校验失败，请重试"
            } else {
                displayName + " 下载失败，请检查网络"
            }
            ToastHelper.showError(context, errorMessage)
            // This path reports through invokeCallback by package name; the callback field is only
            // handed to the retry.
            AppDownloadCoordinator.invokeCallback(packageName, false)
        }
    }
}
