/*
 * Turns package install, update and removal broadcasts into cache invalidation, install-state
 * refreshes, and download and badge cleanup. It then schedules one delayed grid refresh.
 * PackageEventReceiver does all of this in onReceive and shares the monitor's main-looper handler
 * and refreshTask, so the refresh always runs on the main thread.
 */
package app.launcher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import app.install.AppDownloadCoordinator
import app.launcher.callbacks.LauncherController
import app.packages.PackageInfoCache
import app.tasks.TaskRunnable
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.ui.common.AppStatusBadgeView

/**
 * Listens for app install/remove/update broadcasts and schedules a debounced grid refresh.
 */
class PackageChangeMonitor(
    val activity: LauncherActivity,
    val listener: LauncherController
) {
    val handler = Handler(Looper.getMainLooper())
    val refreshTask = TaskRunnable(9, this)
    val receiver = PackageEventReceiver(handler, refreshTask)

    var pendingRefresh = false

    class PackageEventReceiver(
        val handler: Handler,
        val refreshTask: TaskRunnable
    ) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // The package name comes from the intent's data URI. A missing URI gives an empty
            // name, which skips both branches below but still reaches the invalidation and the
            // debounce.
            val pkg = intent.data?.schemeSpecificPart.orEmpty()
            PackageInfoCache.invalidate(pkg)
            if (pkg.isNotEmpty() &&
                (action == Intent.ACTION_PACKAGE_ADDED || action == Intent.ACTION_PACKAGE_REPLACED)
            ) {
                AppDownloadCoordinator.refreshInstallState(context, pkg)
            }
            // EXTRA_REPLACING is true for the removal half of an update, so this cleanup only runs
            // for a real uninstall.
            if (pkg.isNotEmpty() &&
                action == Intent.ACTION_PACKAGE_REMOVED &&
                !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
            ) {
                val removed = pkg.trim()
                if (removed.isNotBlank()) {
                    PackageInfoCache.invalidate(removed)
                    AppDownloadCoordinator.pendingBadgePackages.remove(removed)
                    // Alias entries are removed in both directions, so neither name keeps a stale
                    // mapping or a pending badge.
                    val alias = AppDownloadCoordinator.aliasPackages.remove(removed)
                    if (!alias.isNullOrBlank()) {
                        PackageInfoCache.invalidate(alias)
                        AppDownloadCoordinator.pendingBadgePackages.remove(alias)
                        AppDownloadCoordinator.aliasPackages.remove(alias)
                    }
                    AppDownloadCoordinator.cancelPending(removed)
                    AppStatusBadgeView.RefreshScheduler.scheduleRefresh()
                }
            }
            // Debounce bursts of package events into a single refresh.
            handler.removeCallbacks(refreshTask)
            // Example: events at 0, 100 and 200 ms each cancel the previous post, so refreshTask
            // runs once, at about 550 ms.
            handler.postDelayed(refreshTask, 350)
        }
    }
}
