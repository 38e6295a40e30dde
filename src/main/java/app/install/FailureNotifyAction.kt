/*
 * Re-resolves the download address for a failed package and hands the result, along with the URL
 * that failed, to a DownloadFailureTask on the main handler. The resolve step runs on whichever
 * thread invokes this action. Only the retry-or-report decision runs on the main thread.
 */
package app.install

import android.content.Context
import com.sydavex.launcher.platform.download.AppDownloadSurface
import com.sydavex.launcher.platform.packagemanager.ApkDownloadManager

/**
 * 下载失败通知：重新解析下载地址，再通过 mainHandler 处理回退/失败回调。
 */
class FailureNotifyAction(
    private val context: Context,
    private val packageName: String,
    private val originalUrl: String,
    private val failureReason: ApkDownloadManager.FailureReason,
    private val displayName: String,
    private val targetVersion: Long,
    private val callback: ((Boolean) -> Unit)?,
    private val surface: AppDownloadSurface,
    private val slotId: String
) : () -> Unit {

    override fun invoke() {
        val refreshedUrl = AppDownloadCoordinator.resolveIconUrl(context, packageName, originalUrl)
        AppDownloadCoordinator.mainHandler.post(
            DownloadFailureTask(
                packageName, refreshedUrl, originalUrl, failureReason, displayName,
                context, targetVersion, callback, surface, slotId
            )
        )
    }
}
