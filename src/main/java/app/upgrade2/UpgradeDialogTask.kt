/*
 * Runnable whose job is chosen by kind: 0 shows the download-failure state, 1 moves focus to the
 * update button, and any other value downloads the APK. The download runs on whichever thread
 * calls run. It reports back only by posting to the dialog's mainHandler: a DispatchRunnable on
 * success, a new kind-0 task when no usable file comes back, or a UiActionRunner when the download
 * throws.
 */
package app.upgrade2

import app.iconloader.DispatchRunnable
import app.dialog.UiActionRunner
import app.ui.misc.ToastHelper
import com.sydavex.launcher.core.log.Logger
import com.sydavex.launcher.platform.packagemanager.ApkDownloadManager

internal class UpgradeDialogTask(
    private val dialog: UpgradeDialog,
    private val kind: Int
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                dialog.restoreButton("重试更新")
                // The toast text depends on failureReason: insufficient storage and MD5 mismatch
                // each get their own message, and every other reason, null included, gets the
                // network message.
                val reason = dialog.downloadManager.failureReason
                val message = when (reason) {
                    ApkDownloadManager.FailureReason.INSUFFICIENT_STORAGE -> "电视存储空间不足，请清理后重试"
                    ApkDownloadManager.FailureReason.MD5_MISMATCH -> "升级包校验失败，请重试"
                    else -> "下载失败，请检查网络"
                }
                ToastHelper.showError(dialog.context, message)
            }
            1 -> {
                dialog.updateButton.requestFocus()
                dialog.updateButton.animateFocus(true, false)
            }
            else -> {
                val upgrade = dialog.upgrade
                val handler = dialog.mainHandler
                try {
                    val dm = dialog.downloadManager
                    val url = upgrade.apkUrl
                    val md5 = upgrade.apkMd5
                    // A blank MD5 is passed as null, so no checksum is requested; progress goes
                    // through DownloadProgressLambda.
                    val file = dm.downloadApk(url, if (md5.isBlank()) null else md5, upgrade.apkSize, DownloadProgressLambda(dialog))

                    // A download counts only if the file is non-null, exists and is longer than
                    // zero bytes; an empty file takes the failure path.
                    if (file != null && file.exists() && file.length() > 0) {
                        dialog.statusText = file.absolutePath
                        handler.post(DispatchRunnable(dialog, 16, file))
                    } else {
                        handler.post(UpgradeDialogTask(dialog, 0))
                    }
                } catch (e: Throwable) {
                    if (Logger.isLoggable(3)) {
                        "AppUpgradeDialog".isBlank()
                        // The message is evaluated but not written anywhere.
                        runCatching { "Failed to download/install upgrade" }
                            .getOrElse { "<log message evaluation failed: $it>" }
                    }
                    // Any Throwable, errors included, ends here and goes to UiActionRunner with
                    // action 6, not to the kind-0 failure task.
                    handler.post(UiActionRunner(6, dialog))
                }
            }
        }
    }
}
