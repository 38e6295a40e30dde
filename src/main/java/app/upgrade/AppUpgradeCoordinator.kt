/*
 * Decides what happens to an upgrade found by a check: checkForUpdates queues the check on a
 * single-thread executor, and UpgradeDispatchTask hands results to showUpgradeDialog. MANUAL
 * upgrades prompt only for user-requested checks, SILENT ones are queued on the same executor
 * instead of prompting, and the rest open an UpgradeDialog on a live activity. A prompt blocked by
 * a visible dialog, settings panel or overlay, or dismissed by onDeviceLocked, waits in
 * deferredUpgrade until showDeferredUpgrade replays it.
 */
package app.upgrade

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.analytics.BackgroundInitTask
import app.iconloader.DispatchRunnable
import app.network.ApiClient
import app.ui.misc.ToastHelper
import app.upgrade2.UpgradeDialog
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.core.log.Logger
import com.sydavex.launcher.platform.packagemanager.ApkDownloadManager
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Checks for app upgrades and decides whether to prompt, defer or silently install them.
 */
class AppUpgradeCoordinator(
    val context: Context,
    val gateway: ApiClient,
    val downloadManager: ApkDownloadManager
) {

    val executor: ExecutorService
    val mainHandler: Handler
    var dialog: UpgradeDialog? = null
    /**
     * Read by onDeviceLocked as the upgrade to keep for later; when null, deferredUpgrade keeps
     * its old value.
     */
    var latestUpgrade: AppUpgradeInfo? = null

    /**
     * Upgrade whose prompt was held back; shown later by [showDeferredUpgrade].
     */
    var deferredUpgrade: AppUpgradeInfo? = null

    init {
        // One thread, so queued checks and silent installs run one at a time in submission order.
        executor = Executors.newSingleThreadExecutor()
        mainHandler = Handler(Looper.getMainLooper())
    }

    /**
     * Check for updates.
     * @param activity If provided, show dialog rooted on this Activity.
     *                 If null, try to find the current LauncherActivity.
     * @param notifyIfLatest If true, show a Toast when already at the latest version.
     */
    fun checkForUpdates(activity: Activity? = null, notifyIfLatest: Boolean) {
        // The checking toast appears only for user-requested checks, matching the latest-version
        // toast in UpgradeDispatchTask.
        if (notifyIfLatest) {
            ToastHelper.show(context, "正在检查更新…")
        }
        val task = BackgroundInitTask(this, notifyIfLatest, activity, null, 1)
        executor.execute(task)
    }

    /**
     * If a prompt was deferred, show it now.
     */
    fun showDeferredUpgrade(activity: Activity?) {
        val pending = deferredUpgrade ?: return
        // Cleared before showing so each deferral is replayed once; passing false makes it an
        // automatic prompt, so MANUAL is skipped and a busy screen defers it again.
        deferredUpgrade = null
        showUpgradeDialog(pending, activity, false)
    }

    fun showUpgradeDialog(upgrade: AppUpgradeInfo, activity: Activity?, notifyIfLatest: Boolean) {
        // MANUAL: only show the prompt when the check was triggered with notifyIfLatest.
        if (upgrade.upgradeType == "MANUAL" && !notifyIfLatest) {
            if (Logger.isLoggable(2)) {
                // The log message is built but not emitted.
                "Skip upgrade prompt on boot since type is MANUAL"
            }
            return
        }
        // SILENT upgrade handling: run it in the background, never prompt
        if (upgrade.upgradeType == "SILENT" && !notifyIfLatest) {
            if (Logger.isLoggable(2)) {
                "Performing background silent upgrade..."
            }
            // A blank apkUrl drops the silent upgrade without queuing anything, and it still
            // returns without a prompt.
            if (!upgrade.apkUrl.isBlank()) {
                executor.execute(DispatchRunnable(this, 10, upgrade))
            }
            return
        }

        // Prefer the explicitly supplied activity; fall back to the active one.
        var targetActivity: Activity? = activity
        if (targetActivity == null) {
            targetActivity = LauncherActivity.instance
        }
        // A finishing or destroyed activity cannot host the dialog, so the prompt is dropped here
        // rather than deferred.
        if (targetActivity == null || targetActivity.isFinishing || targetActivity.isDestroyed) {
            if (Logger.isLoggable(3)) {
                "Activity not available to display upgrade dialog"
            }
            return
        }

        // Auto-prompt: if a boot-time overlay (poster/lock) or a floating
        // dialog/settings panel is currently visible, defer rather than
        // popping over it immediately.
        if (!notifyIfLatest) {
            val launcherActivity = targetActivity as? LauncherActivity
                ?: LauncherActivity.instance
            val dialogShowing = launcherActivity?.isDialogShowing() == true
            val settingsShowing = launcherActivity?.settingsScreen != null
            val overlayShowing = launcherActivity?.isOverlayActive() == true
            if (dialogShowing || settingsShowing || overlayShowing) {
                deferredUpgrade = upgrade
                if (Logger.isLoggable(2)) {
                    "Hold upgrade prompt until boot poster/lock dismisses"
                }
                return
            }
        }

        // Dismissing first keeps a single prompt on screen before the reference is replaced.
        if (dialog != null) {
            dialog!!.dismiss()
        }
        // The upgrade on screen is the one onDeviceLocked keeps; closing the prompt drops the dialog.
        latestUpgrade = upgrade
        dialog = UpgradeDialog(targetActivity, upgrade, downloadManager) { dialog = null }
        dialog!!.show()
    }

    /**
     * Dismisses a visible prompt and remembers the pending upgrade so it can be shown again later.
     */
    fun onDeviceLocked() {
        if (dialog == null) {
            return
        }
        // Only reached when a dialog was created; with latestUpgrade null the earlier deferral is
        // kept unchanged.
        deferredUpgrade = if (latestUpgrade != null) latestUpgrade else deferredUpgrade
        if (Logger.isLoggable(2)) {
            "Dismiss upgrade prompt because device is locked"
        }
        dialog!!.dismiss()
    }
}
