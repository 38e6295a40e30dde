/*
 * Decides what follows an install attempt from the success flag, the error text and a fresh
 * package-manager check. A confirmed install goes straight to
 * AppDownloadCoordinator.finishInstalling. A plain failure clears the shared installingRecords and
 * downloadStates and posts a DispatchRunnable to the main handler. Every other case keeps the
 * package installing and schedules an InstallPollTask. Records and poll futures are stored under
 * both packageName and targetPackageName, so either key reaches the same entry.
 */
package app.install

import android.content.Context
import android.util.Log
import app.background.DispatchRunnable
import app.install.AppDownloadCoordinator.DownloadState
import app.install.AppDownloadCoordinator.InstallingRecord
import app.packages.PackageHelper
import app.packages.PackageInfoCache
import com.sydavex.launcher.core.log.Logger
import com.sydavex.launcher.platform.download.AppDownloadSurface
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

/**
 * Install result callback: install success/failure handling + start of install polling.
 */
class InstallResultAction(
    private val isUpdate: Boolean,
    private val targetVersion: Long,
    private val installChecker: PackageHelper,
    private val packageName: String,
    private val apkPackageName: String?,
    private val context: Context,
    private val targetPackageName: String,
    private val apkTitle: Ref.ObjectRef<String>,
    private val surface: AppDownloadSurface,
    private val slotId: String,
    private val pendingInstall: InstallingRecord
) : (Boolean, String?) -> Unit {

    override fun invoke(success: Boolean, errorMessage: String?) {
        val safeMessage = errorMessage.orEmpty()
        // A message containing this marker text counts as a prompt having been shown, not a final
        // result. That forces actualInstalled to false and leads to polling.
        val isPromptLaunched = safeMessage.contains("界面")
        val actualInstalled = !isPromptLaunched &&
            (if (isUpdate && targetVersion > 0L) {
                installChecker.isInstalledAtLeast(targetVersion, packageName) ||
                    (!apkPackageName.isNullOrBlank() && installChecker.isInstalledAtLeast(targetVersion, apkPackageName))
            } else {
                PackageInfoCache.isPackageInstalled(context, packageName) ||
                    (!apkPackageName.isNullOrBlank() && PackageInfoCache.isPackageInstalled(context, apkPackageName))
            })

        if (Logger.isLoggable(Log.VERBOSE)) {
            runCatching {
                "install result pkg=$packageName apkPkg=$apkPackageName success=$success isUpdate=$isUpdate targetVer=$targetVersion reallyInstalled=$actualInstalled prompt=$isPromptLaunched msg=$errorMessage slot=$slotId"
            }
        }

        // A reported success that the package manager cannot see yet falls through to polling
        // instead of being lost. The last argument is true only for fresh installs.
        if (success && actualInstalled && !isPromptLaunched) {
            AppDownloadCoordinator.finishInstalling(
                context,
                packageName,
                targetPackageName,
                apkTitle.element,
                surface,
                slotId,
                !isUpdate
            )
            return
        }

        // Removing the records here also makes any InstallPollTask still scheduled for these names
        // cancel itself on its next run.
        if (!success && !isPromptLaunched) {
            val records = AppDownloadCoordinator.installingRecords
            records.remove(packageName)
            if (targetPackageName != packageName) records.remove(targetPackageName)
            AppDownloadCoordinator.downloadStates.remove(packageName)
            AppDownloadCoordinator.postStateChange(packageName, null)
            AppDownloadCoordinator.mainHandler.post(
                DispatchRunnable(errorMessage, context, apkTitle, packageName)
            )
            return
        }

        // Only isPromptLaunched changes, which tells InstallPollTask to use isRecentlyUpdated
        // instead of a version check.
        AppDownloadCoordinator.installingRecords.let { records ->
            val updatedRecord = InstallingRecord(
                pendingInstall.packageName,
                pendingInstall.surface,
                pendingInstall.slotId,
                pendingInstall.targetPkg,
                pendingInstall.title,
                pendingInstall.targetVersionCode,
                pendingInstall.isUpdate,
                isPromptLaunched,
                pendingInstall.startTime
            )
            records[packageName] = updatedRecord
            if (targetPackageName != packageName) records[targetPackageName] = updatedRecord
        }
        // Progress 100 with the installing flag set makes DownloadProgressAction drop any late
        // progress ticks.
        val installingState = DownloadState(packageName, 100, true, surface, slotId)
        AppDownloadCoordinator.downloadStates[packageName] = installingState
        AppDownloadCoordinator.postStateChange(packageName, installingState)

        // Replace any running poll for these packages, then check every 1.5s
        val title = apkTitle.element
        val appContext = context.applicationContext
        val pollFutures = AppDownloadCoordinator.pollFutures
        // Cancelling first keeps one poll per package. Otherwise a repeated result would overwrite
        // the map entry and leave the older future running unreachable.
        pollFutures.remove(packageName)?.cancel(true)
        if (targetPackageName.isNotBlank() && targetPackageName != packageName) {
            pollFutures.remove(targetPackageName)?.cancel(true)
        }
        val pollTask = InstallPollTask(
            packageName,
            targetPackageName,
            appContext,
            title,
            surface,
            slotId
        )
        val pollFuture = AppDownloadCoordinator.pollExecutor.scheduleWithFixedDelay(
            pollTask, 1500L, 1500L, TimeUnit.MILLISECONDS
        )
        pollFutures[packageName] = pollFuture
        if (targetPackageName.isNotBlank() && targetPackageName != packageName) {
            pollFutures[targetPackageName] = pollFuture
        }
    }
}
