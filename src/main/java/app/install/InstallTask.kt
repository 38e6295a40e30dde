/*
 * Downloads or reuses one APK and installs it. UI-facing work is posted to
 * AppDownloadCoordinator.mainHandler, and the coordinator's shared installingRecords and
 * downloadStates maps, keyed by packageName, are kept in step. A missing file ends in one of three
 * ways: a stop on insufficient storage, a single URL refresh through runWhenReady, or a final
 * failure when alreadyRetried is set. A present file may take its title from the APK label and
 * publishes a 100% state. It is refused if its package differs from the configured one; otherwise
 * it goes to PackageHelper.installApk with an InstallResult callback.
 */
package app.install

import android.content.Context
import app.packages.PackageHelper
import app.packages.PackageInfoCache
import app.background.DispatchRunnable as BackgroundDispatchRunnable
import app.iconloader.DispatchRunnable
import app.tasks.DispatchTask
import com.sydavex.launcher.core.log.Logger
import com.sydavex.launcher.platform.download.AppDownloadSurface
import com.sydavex.launcher.platform.packagemanager.ApkDownloadManager
import java.io.File
import kotlin.jvm.internal.Ref

class InstallTask(
    val downloadedApk: File?,
    val downloadManager: ApkDownloadManager,
    val finalUrl: String,
    val packageName: String,
    val alreadyRetried: Boolean,
    val context: Context,
    val forceRefresh: Boolean,
    val effectiveTitle: Ref.ObjectRef<String>,
    val title: String,
    val surface: com.sydavex.launcher.platform.download.AppDownloadSurface,
    val slotId: String,
    val expectedVersionCode: Long,
    val callback: ((Boolean) -> Unit)?,
) : Runnable {
    override fun run() {
        // A non-null downloadedApk skips the network; otherwise the APK is fetched from finalUrl,
        // with progress reported for this package, surface and slot.
        val apkFile = downloadedApk ?: downloadManager.downloadApk(
            finalUrl,
            null,
            0L,
            DownloadProgressAction(packageName, surface, slotId),
        )
        // A null result and a path missing on disk are handled alike: the install record is
        // dropped and the cause is read from the manager's last failure.
        if (apkFile == null || !apkFile.exists()) {
            AppDownloadCoordinator.installingRecords.remove(packageName)
            val failure = downloadManager.failureReason
            // Insufficient storage stops here with no URL refresh, whatever alreadyRetried says,
            // after removing the state and posting a null state change.
            if (failure == ApkDownloadManager.FailureReason.INSUFFICIENT_STORAGE) {
                AppDownloadCoordinator.downloadStates.remove(packageName)
                AppDownloadCoordinator.postStateChange(packageName, null)
                AppDownloadCoordinator.mainHandler.post(
                    DispatchRunnable(context, 8, packageName),
                )
                return
            }
            // The refresh is limited to one round: RetryInstallTask starts its flow with
            // alreadyRetried true, so a flow started that way reports the failure instead of
            // refreshing again.
            if (!alreadyRetried) {
                if (Logger.isLoggable(3)) {
                    // Only the log message is built; no log output is written.
                    runCatching {
                        "Download failed for $packageName (reason=$failure), asking server for fresh download URLs once"
                    }.getOrElse { "<log message evaluation failed: ${it.message}>" }
                }
                // downloadStates is not cleared on this path, and the deferred action receives the
                // failed URL and reason along with the original request values.
                AppDownloadCoordinator.runWhenReady(
                    context,
                    FailureNotifyAction(
                        context,
                        packageName,
                        finalUrl,
                        failure,
                        title,
                        expectedVersionCode,
                        callback,
                        surface,
                        slotId,
                    ),
                )
            } else {
                AppDownloadCoordinator.downloadStates.remove(packageName)
                AppDownloadCoordinator.postStateChange(packageName, null)
                AppDownloadCoordinator.mainHandler.post(
                    BackgroundDispatchRunnable(failure, title, context, packageName, 5),
                )
            }
            return
        }

        // Computed before the state below is overwritten with 100, so it reflects the earlier
        // state. For example, length 2048 with stored progress 100 gives true, while no stored
        // state counts as progress 0 and gives false unless forceRefresh is set.
        val skipDownload = forceRefresh || (
            apkFile.length() > 0L &&
                (AppDownloadCoordinator.downloadStates[packageName]?.progress ?: 0) >= 100
            )
        val archiveLabel = AppDownloadCoordinator.readApkLabel(context, apkFile)
        // The APK label replaces the title only if the label is not blank and either the current
        // title is an ad slot or just the package name, or the requested title is an ad slot.
        if (!archiveLabel.isNullOrBlank() &&
            (AppDownloadCoordinator.isAdSlot(effectiveTitle.element) ||
                effectiveTitle.element == packageName ||
                AppDownloadCoordinator.isAdSlot(title))
        ) {
            effectiveTitle.element = archiveLabel
        }
        if (Logger.isLoggable(2)) {
            runCatching {
                "install start pkg=$packageName title=$title effectiveTitle=${effectiveTitle.element} fromCache=$skipDownload apk=${apkFile.absolutePath} size=${apkFile.length()} surface=$surface slot=$slotId"
            }.getOrElse { "<log message evaluation failed: ${it.message}>" }
        }
        if (!forceRefresh) {
            AppDownloadCoordinator.installingRecords[packageName] = AppDownloadCoordinator.InstallingRecord(
                packageName = packageName,
                surface = surface,
                slotId = slotId,
            )
            AppDownloadCoordinator.mainHandler.post(DispatchRunnable(context, 9, effectiveTitle))
        }
        // Surface and slot from an existing state take precedence over this request's values, so
        // the progress entry keeps its original slot.
        val existing = AppDownloadCoordinator.downloadStates[packageName]
        AppDownloadCoordinator.DownloadState(
            packageName = packageName,
            progress = 100,
            isInstalling = true,
            surface = existing?.surface ?: surface,
            slotId = existing?.slotId ?: slotId,
        ).also { state ->
            AppDownloadCoordinator.downloadStates[packageName] = state
            AppDownloadCoordinator.postStateChange(packageName, state)
        }

        val helper = PackageHelper(context.applicationContext)
        val actualPackage = helper.getApkPackageName(apkFile.absolutePath)
        if (!actualPackage.isNullOrBlank() && actualPackage != packageName) {
            if (Logger.isLoggable(3)) {
                runCatching {
                    "APK package mismatch configured=$packageName apk=$actualPackage fromCache=$skipDownload, refuse install"
                }.getOrElse { "<log message evaluation failed: ${it.message}>" }
            }
            AppDownloadCoordinator.installingRecords.remove(packageName)
            AppDownloadCoordinator.downloadStates.remove(packageName)
            AppDownloadCoordinator.postStateChange(packageName, null)
            // For a file judged to come from cache, when a URL is available, a fresh download is
            // started with alreadyRetried true; otherwise a dispatch task is posted and nothing is
            // retried.
            if (skipDownload && finalUrl.isNotBlank()) {
                AppDownloadCoordinator.mainHandler.post(
                    RetryInstallTask(
                        context = context,
                        packageName = packageName,
                        title = title,
                        finalUrl = finalUrl,
                        expectedVersionCode = expectedVersionCode,
                        callback = callback,
                        surface = surface,
                        slotId = slotId,
                    ),
                )
            } else {
                AppDownloadCoordinator.mainHandler.post(
                    DispatchTask(context, effectiveTitle, packageName, 11),
                )
            }
            return
        }

        // A positive version read from the APK wins; otherwise expectedVersionCode is used. For
        // example, APK 0 and expected 42 give 42.
        val targetVersion = helper.getApkVersionCode(apkFile.absolutePath) ?: 0L
        val versionCode = if (targetVersion > 0L) targetVersion else expectedVersionCode
        // The target counts as missing only when neither the configured package nor the APK's
        // package is installed; a blank APK package counts as not installed.
        val missingInstalledTarget = !PackageInfoCache.isPackageInstalled(context, packageName) &&
            (actualPackage.isNullOrBlank() || !PackageInfoCache.isPackageInstalled(context, actualPackage))
        // For an installed target, any positive versionCode means an update; isReadyToInstall is
        // consulted only when versionCode is 0 or less.
        val isUpdate = !missingInstalledTarget &&
            (versionCode > 0L ||
                AppDownloadCoordinator.isReadyToInstall(context, packageName, expectedVersionCode))
        val pendingInstall = AppDownloadCoordinator.InstallingRecord(
            packageName = packageName,
            surface = surface,
            slotId = slotId,
            targetPkg = packageName,
            title = effectiveTitle.element,
            targetVersionCode = versionCode,
            isUpdate = isUpdate,
        )
        AppDownloadCoordinator.installingRecords[packageName] = pendingInstall
        if (packageName != packageName) {
            AppDownloadCoordinator.installingRecords[packageName] = pendingInstall
        }
        helper.installApk(
            apkFile.absolutePath,
            3,
            versionCode,
            InstallResultAction(
                isUpdate,
                versionCode,
                helper,
                packageName,
                actualPackage,
                context,
                packageName,
                effectiveTitle,
                surface,
                slotId,
                pendingInstall,
            ),
        )
    }
}
