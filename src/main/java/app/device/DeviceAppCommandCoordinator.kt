/*
 * Pulls the pending uninstall and install tasks for this device from the server, carries them out
 * one at a time and reports each outcome back. processAppCommands gets both lists through
 * fetchCommands and runs every uninstall before any install. If anything changed, it refreshes the
 * app repository on the main thread and schedules a device app report. awaitOpResult turns the
 * package helper's callback-based operations into blocking waits, and pollUntilTrue settles the cases
 * where a system confirmation dialog was shown by watching the installed package. Two synchronized
 * sets remember task ids and package names this instance has already handled, so the same dialog
 * is not raised twice, and the calling thread can block for several minutes per task.
 */
package app.device

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.network.ApiClient
import app.network.ApiEnvelopeParser
import app.network.DeviceAppCommandsSnapshot as AppCommands
import app.network.AppInstallCommand as InstallCommand
import app.network.AppUninstallCommand as UninstallCommand
import app.desktop.DesktopActionTask
import app.device.identity.DeviceIdentityManager
import app.launcher.AppRepository
import app.packages.PackageHelper
import com.sydavex.launcher.core.log.Logger
import com.sydavex.launcher.platform.packagemanager.ApkDownloadManager
import java.net.URLEncoder
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import okhttp3.Request

/**
 * Fetches pending uninstall/install tasks for this device, executes them one by one
 * and reports the results to the server.
 */
internal class DeviceAppCommandCoordinator(
    context: Context,
    private val identityManager: DeviceIdentityManager,
    private val apiClient: ApiClient,
    private val appRepository: AppRepository,
    private val appReporter: DeviceAppReporter,
) {
    /**
     * Outcome of one install or uninstall; message is never null here because awaitOpResult maps a
     * null callback message to an empty string.
     */
    data class OpResult(val success: Boolean, val message: String)

    internal val executor = Executors.newSingleThreadExecutor()
    /**
     * Used to post the repository refresh onto the main thread after a batch of commands changed
     * something.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    internal val packageChecker = PackageHelper(context)
    private val apkDownloader = ApkDownloadManager(context)
    internal val busy = AtomicBoolean(false)
    // Task ids already handled in the current desktop session.
    private val handledTaskIds: MutableSet<String> = Collections.synchronizedSet(HashSet())
    // Package names already handled in the current desktop session.
    private val handledPackages: MutableSet<String> = Collections.synchronizedSet(HashSet())
    /** Told the result text of each remote uninstall, on the main thread; the activity sets it while started. */
    @Volatile var uninstallCallback: ((String) -> Unit)? = null

    /**
     * Hands block a callback that stores its result and releases the latch, then waits at most the
     * given seconds. If the callback runs synchronously inside block, the wait returns at once. If
     * it never fires in time, the result is null, which callers treat as "no answer": nothing is
     * reported, and the uninstall path leaves the task unmarked.
     */
    private fun awaitOpResult(seconds: Long, block: ((Boolean, String?) -> Unit) -> Unit): OpResult? {
        val ref = AtomicReference<OpResult?>(null)
        val latch = CountDownLatch(1)
        block.invoke { success, message ->
            ref.set(OpResult(success, message ?: ""))
            latch.countDown()
        }
        return try {
            // The boolean from await is ignored; ref alone decides. A callback arriving after the
            // timeout still sets ref, but the null result has already been returned.
            latch.await(seconds, TimeUnit.SECONDS)
            ref.get()
        } catch (_: InterruptedException) {
            ref.get()
        }
    }

    // Re-checks every 2 s for up to 2 minutes.
    private fun pollUntilTrue(check: () -> Boolean): Boolean {
        // elapsedRealtime is monotonic, so wall-clock changes cannot stretch or cut the two-minute
        // window. If check never succeeds, it runs about 60 times in the loop plus once more after
        // the deadline. An interrupt ends the wait early with one final check.
        val deadline = SystemClock.elapsedRealtime() + 120_000
        while (SystemClock.elapsedRealtime() < deadline) {
            if (check()) return true
            try { Thread.sleep(2_000) } catch (_: InterruptedException) { return check() }
        }
        return check()
    }

    /**
     * Builds a GET URL with URL-encoded deviceId and deviceSn, where a missing serial becomes an
     * empty string, and maps the envelope's data into command lists. Any exception, whether
     * network or parsing, yields two empty lists, so a failed fetch looks exactly like having no
     * pending tasks.
     */
    private fun fetchCommands(): AppCommands {
        val identity = identityManager.getIdentity()
        val deviceSn = identity.deviceSn.orEmpty()
        val deviceId = identity.deviceId

        val endpoint = apiClient.appCommandApi.value
        val urlBuilder = StringBuilder()
            .append(endpoint.baseUrl).append("/api/v1/client/device/app-commands")
            .append("?deviceId=").append(URLEncoder.encode(deviceId, "UTF-8"))
            .append("&deviceSn=").append(URLEncoder.encode(deviceSn, "UTF-8"))

        return try {
            endpoint.client.newCall(Request.Builder().url(urlBuilder.toString()).get().build()).execute().use { response ->
                val envelope = ApiEnvelopeParser.parseEnvelope(response).data
                // use is inline, so this return leaves fetchCommands directly while the response
                // is still closed.
                if (envelope == null) return AppCommands(emptyList(), emptyList())

                val installList = mutableListOf<InstallCommand>()
                val installJson = envelope.optJSONArray("installList")
                if (installJson != null) {
                    for (i in 0 until installJson.length()) {
                        // Entries that are not JSON objects are skipped. Missing string keys
                        // become empty strings, and missing numbers become 0, meaning "unknown" to
                        // the later version checks, or execMode 3.
                        val item = installJson.optJSONObject(i) ?: continue
                        installList.add(
                            InstallCommand(
                                taskId = item.optString("taskId"),
                                name = item.optString("name"),
                                packageName = item.optString("packageName"),
                                versionName = item.optString("versionName"),
                                apkUrl = item.optString("apkUrl").trim(),
                                fileMd5 = item.optString("fileMd5"),
                                fileSize = item.optLong("fileSize", 0),
                                execMode = item.optInt("execMode", 3),
                                versionCode = item.optLong("versionCode", 0),
                            ),
                        )
                    }
                }

                val uninstallList = mutableListOf<UninstallCommand>()
                val uninstallJson = envelope.optJSONArray("uninstallList")
                if (uninstallJson != null) {
                    for (i in 0 until uninstallJson.length()) {
                        val item = uninstallJson.optJSONObject(i) ?: continue
                        uninstallList.add(
                            UninstallCommand(
                                taskId = item.optString("taskId"),
                                packageName = item.optString("packageName"),
                                appName = item.optString("appName"),
                                execMode = item.optInt("execMode", 3),
                            ),
                        )
                    }
                }

                AppCommands(installList, uninstallList)
            }
        } catch (throwable: Throwable) {
            Logger.i("DeviceAppCommandEndpoint") { "Failed to fetch app commands" }
            AppCommands(emptyList(), emptyList())
        }
    }

    /**
     * Main processing loop: fetch commands, execute uninstalls then installs.
     *
     * Each uninstall is started through the package helper and its result is awaited for up to
     * 30 s; installs are awaited for up to 60 s. When the system dialog was shown, the package
     * state is polled until the user has confirmed; otherwise the task stays pending.
     */
    fun processAppCommands() {
        val commands = fetchCommands()
        var changed = false

        // Uninstall phase: process uninstalls first.
        // A task is marked as handled once the uninstall was started, so it is not
        // started again in the same desktop session.
        for (command in commands.uninstallList) {
            Logger.d("DeviceAppCommandCoordinator") { "Processing uninstall task ${command.taskId} for ${command.packageName}, mode=${command.execMode}" }

            // Never allow uninstalling our own package.
            val trimmed = command.packageName.trim()
            // Checks run in a fixed order. Refusing the own package is reported as -1, and an
            // already-absent package is reported as success. Both count as done, and only a
            // not-yet-handled task id actually starts an uninstall.
            val shouldUninstall = if (packageChecker.isOwnPackage(trimmed)) {
                apiClient.reportAppCommandResult(-1, command.taskId, "不允许卸载示例启动器", false)
                true
            } else if (!packageChecker.isInstalled(trimmed)) {
                apiClient.reportAppCommandResult(0, command.taskId, "应用未安装或已卸载", true)
                true
            } else if (!handledTaskIds.contains(command.taskId)) {
                // A null result (no callback within 30 s) leaves the task id unmarked, so the next
                // fetch can try again.
                val res = awaitOpResult(30) { cb ->
                    packageChecker.executor.execute(DesktopActionTask(trimmed, packageChecker, cb, command.execMode))
                }
                if (res != null) {
                    // Marked as soon as any result arrives, successful or not, so this instance
                    // never starts that uninstall a second time.
                    handledTaskIds.add(command.taskId)
                    val msg = res.message
                    uninstallCallback?.let { callback -> mainHandler.post { callback(msg) } }
                    // Only a success carrying exactly this fixed message means the system
                    // confirmation dialog was shown. In that case the outcome is decided by
                    // waiting for the package to disappear.
                    if (res.success && msg == "\u5df2\u53d1\u8d77\u7cfb\u7edf\u5378\u8f7d\u786e\u8ba4") {
                        if (pollUntilTrue { !packageChecker.isInstalled(trimmed) }) {
                            apiClient.reportAppCommandResult(0, command.taskId, "用户已确认卸载", true)
                            true
                        } else {
                            Logger.d("DeviceAppCommandCoordinator") { "Uninstall of ${command.packageName} not confirmed by user, keep task pending" }
                            false // Task stays pending on the server.
                        }
                    } else {
                        // Every other result is forwarded as is: code 0 with success, or -1 with
                        // the helper's message on failure.
                        val code = if (res.success) 0 else -1
                        apiClient.reportAppCommandResult(code, command.taskId, msg, res.success)
                        res.success
                    }
                } else false
            } else false
            if (shouldUninstall) changed = true
        }

        // Install phase: process installs second.
        for (command in commands.installList) {
            Logger.d("DeviceAppCommandCoordinator") { "Processing install task ${command.taskId} for ${command.name} (${command.packageName}), code=${command.versionCode}, mode=${command.execMode}" }
            // Each install can block for the download time plus up to 60 s for the result and up
            // to 2 minutes of polling.
            val installed = processInstall(command)
            if (installed) changed = true
        }

        if (changed) {
            mainHandler.post { appRepository.loadInstalledApps() }
            // The report is delayed 1.5 s and not forced, unlike the immediate forced reports
            // inside processInstall.
            appReporter.scheduleReport(initialDelayMs = 1500L, forceReport = false)
        }
    }

    /**
     * Execute a single install task:
     * 1. Check if already installed at same or newer version → skip (report SUCCESS)
     * 2. Download APK → if the URL is blank or the download fails, report FAILED
     * 3. Start the install and await its result for up to 60 s
     * 4. If the system installer was shown, poll the installed package for up to 2 minutes;
     *    if the user completes the install → report SUCCESS, otherwise keep the task pending
     * 5. Any other result is reported as it is
     *
     * @return true if the app is installed or the install was reported as successful, false otherwise
     */
    private fun processInstall(command: InstallCommand): Boolean {
        // A var because it is replaced with the APK's own package name before the final poll.
        var packageName = command.packageName.trim()

        // Skip tasks we have already handled in this desktop session (by taskId or package).
        if (handledTaskIds.contains(command.taskId) || (packageName.isNotBlank() && handledPackages.contains(packageName))) {
            Logger.v("DeviceAppCommandCoordinator") { "Task ${command.taskId} ($packageName) already handled in current desktop session, skip until desktop restart" }
            return false
        }

        // Quick check: maybe app is already installed at target version (fast path).
        if (packageName.isNotBlank() && packageChecker.isInstalled(packageName)) {
            val installedCode = packageChecker.getInstalledVersionCode(packageName) ?: 0L
            val targetCode = command.versionCode
            val installedVersionName = try {
                packageChecker.context.packageManager.getPackageInfo(packageName.trim(), 0).versionName?.trim().orEmpty()
            } catch (_: PackageManager.NameNotFoundException) { "" }
            var effectiveVersionCode = command.versionCode
            var versionAtLeast = false
            // Version codes win when both are known: for example, installed 12 and target 10 gives
            // true. Otherwise version names must match exactly, so a different, newer name counts
            // as not meeting the target. With neither piece of information, the installed app is
            // accepted.
            if (effectiveVersionCode > 0 && installedCode > 0) {
                versionAtLeast = installedCode >= effectiveVersionCode
            } else if (command.versionName.isNotBlank() && installedVersionName.isNotBlank()) {
                versionAtLeast = installedVersionName == command.versionName.trim()
            } else {
                // No reliable version info — assume the installed app meets the target.
                versionAtLeast = true
            }
            if (versionAtLeast) {
                Logger.d("DeviceAppCommandCoordinator") { "App $packageName is already installed (installedCode=$installedCode, targetCode=$targetCode), skipping install" }
                apiClient.reportAppCommandResult(0, command.taskId, "应用已安装成功（版本一致或更高）", true)
                handledTaskIds.add(command.taskId)
                handledPackages.add(packageName)
                // Forced and immediate, so the server sees the installed app state right after the
                // task is reported done.
                appReporter.scheduleReport(initialDelayMs = 0, forceReport = true)
                return true
            }
        }

        // Download APK — if URL is blank or download fails, report FAILED.
        if (command.apkUrl.isBlank()) {
            // Failure codes used in this method: -2 for a blank URL, -3 for a failed download, -1
            // for a failed install result, and 0 for success.
            apiClient.reportAppCommandResult(-2, command.taskId, "安装包下载地址为空", false)
            return false // Not marked as handled; retried on the next fetch.
        }

        // Download and verify MD5.
        val apkFile = apkDownloader.downloadApk(command.apkUrl, command.fileMd5, command.fileSize, null)
        // On failure the reason is read from the downloader's failureReason right after the call
        // and mapped to one of three messages. The task is left unmarked, so it stays retryable.
        if (apkFile == null || !apkFile.exists()) {
            // Map the failure reason to the reported message.
            val reason = apkDownloader.failureReason
            val reasonMsg = when (reason) {
                ApkDownloadManager.FailureReason.INSUFFICIENT_STORAGE -> "电视存储空间不足"
                ApkDownloadManager.FailureReason.MD5_MISMATCH -> "安装包MD5校验失败"
                else -> "下载安装包失败或校验未通过"
            }
            apiClient.reportAppCommandResult(-3, command.taskId, reasonMsg, false)
            return false // Keep pending for retry.
        }

        // Resolve package name from the downloaded APK — may differ from command.packageName.
        val apkPath = apkFile.absolutePath
        // The name read from the APK takes precedence over the command's name, which is only a
        // fallback.
        val apkPackageName = (packageChecker.getApkPackageName(apkPath) ?: packageName).trim()

        // Prefer the version code read from the APK file.
        val apkVersionCode = packageChecker.getApkVersionCode(apkPath) ?: command.versionCode

        // Re-check with resolved package name after download.
        if (apkPackageName.isNotBlank() && packageChecker.isInstalled(apkPackageName)) {
            val installedCode = packageChecker.getInstalledVersionCode(apkPackageName) ?: 0L
            val targetCode = apkVersionCode
            var versionAtLeast = false
            // Unlike the first check, version names are not used here. If the APK's code is
            // unknown, the command's code is tried, and if either value is still unknown the
            // installed app is accepted. For example, APK code 0, command code 5 and installed
            // code 4 gives false, so the install goes ahead.
            if (targetCode > 0 && installedCode > 0) {
                versionAtLeast = installedCode >= targetCode
            } else {
                val cmdTarget = command.versionCode
                if (cmdTarget <= 0 || installedCode <= 0) versionAtLeast = true
                else versionAtLeast = installedCode >= cmdTarget
            }
            if (versionAtLeast) {
                Logger.d("DeviceAppCommandCoordinator") { "Downloaded APK $apkPackageName is already installed (installedCode=$installedCode, downloadedCode=$targetCode), skipping install" }
                apiClient.reportAppCommandResult(0, command.taskId, "应用已安装成功（版本一致或更高）", true)
                handledTaskIds.add(command.taskId)
                handledPackages.add(apkPackageName)
                appReporter.scheduleReport(initialDelayMs = 0, forceReport = true)
                return true
            }
        }

        // Mark task as handled in this session before we surface the dialog.
        handledTaskIds.add(command.taskId)
        // Both the command's name and the APK's name are recorded, so a later task naming either
        // one is skipped at the top of this method.
        if (packageName.isNotBlank()) handledPackages.add(packageName)
        if (apkPackageName.isNotBlank()) handledPackages.add(apkPackageName)

        // Start the install and wait up to 60 s for its result.
        val res = awaitOpResult(60) { cb -> packageChecker.installApk(apkFile.absolutePath, 3, apkVersionCode, cb) }
        // A timeout returns false without any report. Because the task is already marked, it is
        // not retried by this instance.
        if (res == null) return false
        val msg = res.message
        // Only a success with this exact message means the system installer was shown. Any other
        // result is reported directly, and a success also triggers an immediate forced device
        // report.
        if (!res.success || msg != "已发起系统安装界面") {
            val code = if (res.success) 0 else -1
            apiClient.reportAppCommandResult(code, command.taskId, msg, res.success)
            if (res.success) appReporter.scheduleReport(0, true)
            return res.success
        }

        // User saw the system installer; poll until package appears or timeout (2 minutes).
        if (apkPackageName.isNotBlank()) packageName = apkPackageName
        // The package must be present with a version code of at least apkVersionCode. If
        // apkVersionCode is 0, any installed version passes; with a target of 20, an installed 19
        // keeps the poll running.
        if (pollUntilTrue { packageChecker.isInstalled(packageName) && (packageChecker.getInstalledVersionCode(packageName) ?: 0L) >= apkVersionCode }) {
            apiClient.reportAppCommandResult(0, command.taskId, "用户已确认安装", true)
            appReporter.scheduleReport(0, true)
            return true
        }

        Logger.d("DeviceAppCommandCoordinator") { "Install of $packageName not confirmed by user, keep task pending" }
        // No report is sent, so the task stays pending on the server, but the handled sets keep
        // this instance from prompting for it again.
        return false
    }
}
