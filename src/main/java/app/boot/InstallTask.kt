/*
 * Installs one APK for PackageHelper.installApk on its install thread. With root, or as a system
 * app holding INSTALL_PACKAGES, it runs `pm install -r -d` up to [retries] times and checks that
 * the package is then present at [minVersionCode] or newer. Without that it opens the system
 * installer screen; the message then says so ("界面"), and the caller polls for the result. The
 * result reaches [onResult] on the main thread.
 */
package app.boot

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import app.boost.ShellExecutor
import app.packages.PackageHelper
import java.io.File

class InstallTask(
    private val filePath: String,
    private val helper: PackageHelper,
    private val onResult: (Boolean, String) -> Unit,
    private val retries: Int,
    private val minVersionCode: Long,
) : Runnable {
    override fun run() {
        val file = File(filePath)
        if (!file.isFile) {
            helper.postResult(onResult, false, "安装包不存在")
            return
        }
        val context = helper.context
        val packageName = helper.getApkPackageName(filePath)
        val asRoot = ShellExecutor.isRoot()
        val privileged = asRoot || context.checkCallingOrSelfPermission(Manifest.permission.INSTALL_PACKAGES) ==
            PackageManager.PERMISSION_GRANTED
        if (privileged) {
            var output = ""
            repeat(maxOf(retries, 1)) {
                val result = ShellExecutor.execute(180_000L, "pm install -r -d \"$filePath\"", asRoot)
                output = result.output.trim()
                val present = packageName == null || helper.isInstalledAtLeast(minVersionCode, packageName)
                if (result.exitCode == 0 && output.contains("Success") && present) {
                    helper.postResult(onResult, true, "安装成功")
                    return
                }
            }
            if (output.contains("INSTALL_FAILED")) {
                helper.postResult(onResult, false, "安装失败：$output")
                return
            }
        }
        val opened = runCatching {
            val uri = if (Build.VERSION.SDK_INT >= 24) {
                FileProvider.getUriForFile(context, context.packageName + ".fileProvider", file)
            } else {
                Uri.fromFile(file)
            }
            context.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
        }.isSuccess
        helper.postResult(onResult, opened, if (opened) "已发起系统安装界面" else "无法打开安装程序")
    }
}
