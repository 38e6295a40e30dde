/*
 * Asks whether to download a not-installed app ("<title> 未安装，是否下载安装？"). Confirming starts
 * AppDownloadCoordinator's download and install for the request's surface, with the focus key as
 * the slot of its progress state; cancelling does nothing.
 */
package download

import android.app.Activity
import android.app.AlertDialog
import app.install.AppDownloadCoordinator
import com.sydavex.launcher.platform.download.AppDownloadSurface
import java.util.Locale

object DownloadPrompt {

    data class Request(
        val packageName: String,
        val title: String,
        val url: String,
        val size: Long,
        val surface: AppDownloadSurface,
        val focusKey: String,
    )

    fun show(activity: Activity, request: Request) {
        if (activity.isFinishing) return
        val title = request.title.ifBlank { request.packageName }
        val sizeText = if (request.size > 0L) {
            String.format(Locale.US, "（%.1f MB）", request.size / 1024.0 / 1024.0)
        } else {
            ""
        }
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage("$title 未安装$sizeText，是否下载安装？")
            .setPositiveButton("下载安装") { _, _ ->
                AppDownloadCoordinator.startDownloadAndInstall(
                    context = activity,
                    packageName = request.packageName,
                    title = title,
                    downloadUrl = request.url,
                    surface = request.surface,
                    slotId = request.focusKey,
                )
            }
            .setNegativeButton("取消", null)
            .show()
    }
}
