/*
 * Starts uninstalling one app item, choosing a branch from what PackageManager reports about its
 * package.
 */
package com.sydavex.launcher.app

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import com.sydavex.launcher.domain.AppItem

/** 打开系统卸载界面；应用已不存在、系统应用或桌面自身时只给出提示。 */
internal class UninstallAction(private val activity: LauncherActivity, private val item: AppItem) : () -> Unit {
    override fun invoke() {
        val coordinator = activity.uninstallCoordinator
        val info = runCatching { activity.packageManager.getApplicationInfo(item.packageName, 0) }.getOrNull()
        // A failed lookup, such as for a package that is no longer installed, becomes null here,
        // and the coordinator is then told the apps changed.
        if (info == null) {
            coordinator.showMessage("应用已不存在")
            coordinator.onAppsChanged()
        } else if ((info.flags and ApplicationInfo.FLAG_SYSTEM) == 0 && item.packageName != activity.packageName) {
            // Only non-system packages other than the launcher itself reach ACTION_DELETE with a
            // package: URI; a FLAG_SYSTEM app goes to the rejection branch instead.
            runCatching {
                activity.startActivity(Intent(Intent.ACTION_DELETE, Uri.parse("package:" + item.packageName)))
            }.onFailure {
                // A throwing startActivity, for example when nothing handles ACTION_DELETE, ends
                // in this message instead of propagating.
                coordinator.showMessage("设备没有可用的系统卸载界面")
            }
        } else {
            coordinator.showMessage("系统应用或桌面自身不能从这里卸载")
            coordinator.onUninstallRejected()
        }
    }
}
