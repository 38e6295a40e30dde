/*
 * Runs repeatedly on AppDownloadCoordinator.pollExecutor for one pending install scheduled by
 * InstallResultAction. Each run reads the shared InstallingRecord. A missing record, a timeout or
 * a detected install cancels the futures stored under both names, and only a detected install
 * calls finishInstalling. The record supplies startTime and the flags for the checks. Title,
 * surface and slotId come from the values captured when the poll was scheduled.
 */
package app.install

import android.content.Context
import android.util.Log
import app.background.BackgroundTask
import app.packages.PackageHelper
import app.packages.PackageInfoCache
import com.sydavex.launcher.core.log.Logger
import com.sydavex.launcher.platform.download.AppDownloadSurface

/**
 * 每 1.5s 检查安装状态；超过 90s 后清理超时安装项。
 */
class InstallPollTask(
    private val packageName: String,
    private val targetPackageName: String,
    private val context: Context,
    private val apkTitle: String?,
    private val surface: AppDownloadSurface,
    private val slotId: String
) : Runnable {

    override fun run() {
        val records = AppDownloadCoordinator.installingRecords
        // The target name is tried only when packageName has no record, and a blank target name is
        // never looked up.
        val record = records[packageName] ?: if (targetPackageName.isNotBlank()) records[targetPackageName] else null
        // No record means another path has already removed it, so the poll stops without touching
        // any state.
        if (record == null) {
            val pollFutures = AppDownloadCoordinator.pollFutures
            pollFutures.remove(packageName)?.cancel(true)
            if (targetPackageName.isNotBlank() && targetPackageName != packageName) {
                pollFutures.remove(targetPackageName)?.cancel(true)
            }
            return
        }

        val startTime = record.startTime
        // The limit counts from the record's startTime. With startTime at t, a run at t+91000
        // times out, while one at exactly t+90000 still checks.
        if (System.currentTimeMillis() - startTime > 90_000) {
            if (Logger.isLoggable(Log.VERBOSE)) {
                runCatching { "Install poll timeout for $packageName / $targetPackageName (90s)" }
            }
            val pollFutures = AppDownloadCoordinator.pollFutures
            pollFutures.remove(packageName)?.cancel(true)
            if (targetPackageName.isNotBlank() && targetPackageName != packageName) {
                pollFutures.remove(targetPackageName)?.cancel(true)
            }
            val installingRecords = AppDownloadCoordinator.installingRecords
            installingRecords.remove(packageName)
            if (targetPackageName.isNotBlank()) {
                installingRecords.remove(targetPackageName)
            }
            // A null state is posted only if a state was actually removed, so listeners see no
            // change for a package that had none.
            if (AppDownloadCoordinator.downloadStates.remove(packageName) != null) {
                AppDownloadCoordinator.postStateChange(packageName, null)
            }
            AppDownloadCoordinator.mainHandler.post(BackgroundTask(16, packageName))
            return
        }

        val ctx = context
        val installChecker = PackageHelper(ctx)
        val isUpdate = record.isUpdate
        val isPromptLaunched = record.isPromptLaunched
        val targetVersion = record.targetVersionCode
        // After a prompt, the check asks isRecentlyUpdated relative to startTime. Otherwise it
        // mirrors InstallResultAction: a minimum version for updates with a positive target, and
        // plain presence for everything else.
        val isInstalled = if (isPromptLaunched) {
            AppDownloadCoordinator.isRecentlyUpdated(ctx, packageName, startTime) ||
                (targetPackageName.isNotBlank() && AppDownloadCoordinator.isRecentlyUpdated(ctx, targetPackageName, startTime))
        } else if (isUpdate && targetVersion > 0) {
            installChecker.isInstalledAtLeast(targetVersion, packageName) || (targetPackageName.isNotBlank() && installChecker.isInstalledAtLeast(targetVersion, targetPackageName))
        } else {
            PackageInfoCache.isPackageInstalled(ctx, packageName) || (targetPackageName.isNotBlank() && PackageInfoCache.isPackageInstalled(ctx, targetPackageName))
        }
        // Not installed yet: wait for the next scheduled run.
        if (!isInstalled) return

        if (Logger.isLoggable(Log.VERBOSE)) {
            runCatching {
                "Install poll detected installed pkg=$packageName targetPkg=$targetPackageName targetVer=$targetVersion prompt=$isPromptLaunched"
            }
        }
        val pollFutures = AppDownloadCoordinator.pollFutures
        pollFutures.remove(packageName)?.cancel(true)
        if (targetPackageName.isNotBlank() && targetPackageName != packageName) {
            pollFutures.remove(targetPackageName)?.cancel(true)
        }
        AppDownloadCoordinator.finishInstalling(
            ctx, packageName, targetPackageName, apkTitle, surface, slotId, !isUpdate
        )
    }
}
