/*
 * Runs after a successful install. It shows a toast whose text depends on entry.isUpdate and, when
 * requested, launches effectiveTarget. It then reports success for packageName to
 * AppDownloadCoordinator. A launch is tried only when autoLaunch is set and the surface is not
 * BACKGROUND, and any exception thrown while launching is caught so the final report still runs.
 */
package app.install

import android.content.Context
import app.iconloader.AppLauncher
import app.iconloader.MultiLambda
import app.ui.misc.ToastHelper
import com.sydavex.launcher.core.log.Logger
import com.sydavex.launcher.platform.download.AppDownloadSurface

class AutoLaunchTask(
    val entry: AppDownloadCoordinator.InstallingRecord,
    val context: Context,
    val effectiveTitle: String,
    val autoLaunch: Boolean,
    val surface: com.sydavex.launcher.platform.download.AppDownloadSurface,
    val effectiveTarget: String,
    val packageName: String,
    val effectiveSlot: String,
) : Runnable {
    override fun run() {
        val message = if (entry.isUpdate) "$effectiveTitle 更新成功" else "$effectiveTitle 安装成功"
        ToastHelper.showError(context, message)
        if (autoLaunch && surface != AppDownloadSurface.BACKGROUND) {
            runCatching {
                AppLauncher(context) { MultiLambda.IGNORE_STRING(it) }
                    .launchPackage(effectiveTarget)
            }.onSuccess { launched ->
                if (Logger.isLoggable(2)) {
                    // Only the log message is built; no log output is written.
                    runCatching {
                        "Auto-launch installed app pkg=$effectiveTarget result=$launched surface=$surface slot=$effectiveSlot"
                    }.getOrElse { "<log message evaluation failed: ${it.message}>" }
                }
            }.onFailure {
                if (Logger.isLoggable(3)) {
                    runCatching { "Auto-launch installed app $effectiveTarget failed" }
                        .getOrElse { "<log message evaluation failed: ${it.message}>" }
                }
            }
        }
        // This is reached whether the launch was skipped, succeeded or threw, and it reports under
        // packageName, which can differ from effectiveTarget.
        AppDownloadCoordinator.invokeCallback(packageName, true)
    }
}
