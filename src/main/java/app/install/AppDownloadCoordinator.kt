/*
 * Shared state of app downloads and installs: remote app info registered from the desktop config
 * and the cached catalog, the per-package download states and install records, the poll futures
 * of pending installs, the result callbacks and the state listeners. InstallTask does the download
 * and install work on the download executor; the tasks of this package read and write these maps.
 */
package app.install

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.iconloader.DispatchRunnable
import app.launcher.DesktopConfigStore
import app.network.ClientBuilders
import app.network.DomainConfig
import app.network.HomeScreenRepository
import app.packages.PackageInfoCache
import com.sydavex.launcher.platform.download.AppDownloadSurface
import com.sydavex.launcher.platform.packagemanager.ApkDownloadManager
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import kotlin.jvm.internal.Ref

object AppDownloadCoordinator {

    /** Download and install state of one package, tied to the surface and slot that started it. */
    data class DownloadState(
        val packageName: String,
        val progress: Int,
        val isInstalling: Boolean,
        val surface: AppDownloadSurface,
        val slotId: String,
    ) {
        fun matches(packageName: String, surface: AppDownloadSurface, slotId: String): Boolean =
            this.packageName == packageName && this.surface == surface && this.slotId == slotId
    }

    /** One install handed to the package installer; startTime bounds the install polling. */
    data class InstallingRecord(
        val packageName: String,
        val surface: AppDownloadSurface,
        val slotId: String,
        val targetPkg: String = "",
        val title: String = "",
        val targetVersionCode: Long = 0L,
        val isUpdate: Boolean = false,
        val isPromptLaunched: Boolean = false,
        val startTime: Long = System.currentTimeMillis(),
    )

    /** Download info the server gives for a package. */
    data class AppRemoteInfo(
        val packageName: String,
        val title: String,
        val downloadUrl: String,
        val versionCode: Long,
        val versionName: String = "",
        val iconUrl: String = "",
        val forceUpdate: Boolean = false,
        val onlyWifi: Boolean = false,
        val recommended: Boolean = false,
        val isNew: Boolean = false,
        val size: Long = 0L,
    )

    val mainHandler = Handler(Looper.getMainLooper())
    val installingRecords: MutableMap<String, InstallingRecord> = ConcurrentHashMap()
    val downloadStates: MutableMap<String, DownloadState> = ConcurrentHashMap()
    val pollFutures: MutableMap<String, ScheduledFuture<*>> = ConcurrentHashMap()
    val pollExecutor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    val remoteInfos: MutableMap<String, AppRemoteInfo> = ConcurrentHashMap()
    /** Configured package to the package that was installed for it, when the two differ. */
    val aliasPackages: MutableMap<String, String> = ConcurrentHashMap()
    /** Freshly installed packages whose badge is still to be shown. */
    val pendingBadgePackages: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val listeners = CopyOnWriteArrayList<(String, DownloadState?) -> Unit>()
    private val callbacks: MutableMap<String, (Boolean) -> Unit> = ConcurrentHashMap()
    private val downloadExecutor = Executors.newFixedThreadPool(2)

    fun postStateChange(packageName: String, state: DownloadState?) {
        mainHandler.post(DispatchRunnable(packageName, 6, state))
    }

    fun getRemoteInfo(packageName: String): AppRemoteInfo? = remoteInfos[packageName.trim()]

    /** Remote info only when it carries a download URL. */
    fun getInstallableRemoteInfo(packageName: String): AppRemoteInfo? =
        getRemoteInfo(packageName)?.takeIf { it.downloadUrl.isNotBlank() }

    fun getDownloadState(packageName: String, surface: AppDownloadSurface?): DownloadState? =
        downloadStates[packageName.trim()]?.takeIf { surface == null || it.surface == surface }

    fun isDownloadActive(surface: AppDownloadSurface): Boolean =
        downloadStates.values.any { it.surface == surface }

    fun resolveAliasPackage(packageName: String): String = aliasPackages[packageName] ?: packageName

    /** Calls and drops the result callback stored for the package. */
    fun invokeCallback(packageName: String, success: Boolean) {
        callbacks.remove(packageName)?.invoke(success)
    }

    /** Registers or refreshes a package's remote info; blank or zero values keep the stored ones. */
    fun upsertRemoteInfoDefaults(
        packageName: String,
        versionCode: Long,
        downloadUrl: String,
        title: String,
        forceUpdate: Boolean,
        onlyWifi: Boolean,
        versionName: String = "",
        iconUrl: String = "",
    ) {
        val pkg = packageName.trim()
        if (pkg.isBlank()) return
        val old = remoteInfos[pkg]
        remoteInfos[pkg] = AppRemoteInfo(
            packageName = pkg,
            title = title.trim().ifBlank { old?.title ?: pkg },
            downloadUrl = downloadUrl.trim().ifBlank { old?.downloadUrl.orEmpty() },
            versionCode = if (versionCode > 0L) versionCode else old?.versionCode ?: 0L,
            versionName = versionName.trim().ifBlank { old?.versionName.orEmpty() },
            iconUrl = iconUrl.trim().ifBlank { old?.iconUrl.orEmpty() },
            forceUpdate = forceUpdate || old?.forceUpdate == true,
            onlyWifi = onlyWifi || old?.onlyWifi == true,
            recommended = old?.recommended == true,
            isNew = old?.isNew == true,
            size = old?.size ?: 0L,
        )
    }

    /**
     * Reads the public app catalog: an array of apps, or an object holding it under data, list or
     * apps (data may itself hold the list).
     */
    fun parseAppList(json: String) {
        val text = json.trim()
        val array = if (text.startsWith("[")) JSONArray(text) else {
            val root = JSONObject(text)
            val data = root.opt("data")
            (data as? JSONArray) ?: (data as? JSONObject)?.let { it.optJSONArray("list") ?: it.optJSONArray("apps") }
                ?: root.optJSONArray("list") ?: root.optJSONArray("apps") ?: JSONArray()
        }
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            val pkg = item.optString("packageName").trim()
            if (pkg.isBlank()) continue
            upsertRemoteInfoDefaults(
                packageName = pkg,
                versionCode = item.optLong("versionCode", 0L),
                downloadUrl = item.optString("downloadUrl").ifBlank { item.optString("apkUrl") },
                title = item.optString("name").ifBlank { item.optString("title") },
                forceUpdate = item.optBoolean("forceUpdate", false),
                onlyWifi = item.optBoolean("onlyWifi", false),
                versionName = item.optString("versionName"),
                iconUrl = item.optString("icon").ifBlank { item.optString("iconUrl") },
            )
            val info = remoteInfos[pkg] ?: continue
            remoteInfos[pkg] = info.copy(
                recommended = item.optBoolean("recommended", item.optBoolean("isRecommend", false)),
                isNew = item.optBoolean("isNew", false),
                size = item.optLong("fileSize", item.optLong("apkSize", 0L)),
            )
        }
    }

    /** Brings the records in line with the installed packages: finished installs are completed. */
    fun syncFromDatabase(context: Context) {
        for (pkg in installingRecords.keys.toList()) refreshInstallState(context, pkg)
    }

    fun isInstalled(context: Context, packageName: String): Boolean =
        PackageInfoCache.isPackageInstalled(context, packageName) ||
            aliasPackages[packageName.trim()]?.let { PackageInfoCache.isPackageInstalled(context, it) } == true

    fun isInstallInProgress(packageName: String): Boolean = installingRecords.containsKey(packageName.trim())

    /** Placeholder titles of advertising and operation slots. */
    fun isAdSlot(title: String?): Boolean =
        title != null && (title.contains("广告位") || title.contains("运营位"))

    /** True when the package was installed or updated at or after [sinceMillis]. */
    fun isRecentlyUpdated(context: Context, packageName: String, sinceMillis: Long): Boolean {
        val info = runCatching { context.packageManager.getPackageInfo(packageName.trim(), 0) }.getOrNull()
            ?: return false
        return info.lastUpdateTime >= sinceMillis || info.firstInstallTime >= sinceMillis
    }

    /** True when a newer version than the installed one can be downloaded. */
    fun isReadyToInstall(
        context: Context,
        packageName: String,
        expectedVersionCode: Long,
        downloadUrl: String = "",
        installedVersionCode: Long? = null,
        remoteVersionName: String = "",
    ): Boolean {
        val remote = getRemoteInfo(packageName)
        if (downloadUrl.isBlank() && remote?.downloadUrl.isNullOrBlank()) return false
        val installed = installedVersionCode ?: PackageInfoCache.getVersionCode(context, packageName) ?: return false
        val target = if (expectedVersionCode > 0L) expectedVersionCode else remote?.versionCode ?: 0L
        if (target > 0L) return target > installed
        val name = remoteVersionName.ifBlank { remote?.versionName.orEmpty() }
        return name.isNotBlank() && name != PackageInfoCache.getVersionName(context, packageName)
    }

    fun readApkLabel(context: Context, apk: File): String? = runCatching {
        val pm = context.packageManager
        val info = pm.getPackageArchiveInfo(apk.absolutePath, 0)?.applicationInfo ?: return null
        info.sourceDir = apk.absolutePath
        info.publicSourceDir = apk.absolutePath
        info.loadLabel(pm).toString().trim()
    }.getOrNull()

    /** Runs [block] off the main thread, on the download executor. */
    fun runWhenReady(context: Context, block: () -> Unit) {
        downloadExecutor.execute { block() }
    }

    /**
     * Asks the server for the home-screen config again (blocking), which re-registers every app's
     * download info, and gives the package's URL, or [failedUrl] when none comes back.
     */
    fun resolveIconUrl(context: Context, packageName: String, failedUrl: String): String {
        runCatching {
            val client = ClientBuilders.createClientBuilder(context, null, null).build()
            HomeScreenRepository(context, client, DomainConfig.getApiBaseUrl())
                .fetchHomeScreen(0L, 0L, DesktopConfigStore(context).getActiveTemplateId())
        }
        return getRemoteInfo(packageName)?.downloadUrl?.takeIf { it.isNotBlank() } ?: failedUrl
    }

    /** Starts a slot install; a blank URL is resolved from the server first. */
    fun resolveAndInstall(
        context: Context,
        surface: AppDownloadSurface,
        slotId: String,
        packageName: String,
        title: String,
        downloadUrl: String,
        expectedVersionCode: Long,
        onInstalled: (Boolean) -> Unit,
    ) {
        if (downloadUrl.isNotBlank()) {
            startDownloadAndInstall(context, packageName, title, downloadUrl, expectedVersionCode, onInstalled, false, surface, slotId)
        } else {
            runWhenReady(context, DeferredInstallAction(expectedVersionCode, onInstalled, context, surface, packageName, "", title, slotId))
        }
    }

    /** Downloads the APK with progress and installs it; a package already in progress is left alone. */
    fun startDownloadAndInstall(
        context: Context,
        packageName: String,
        title: String,
        downloadUrl: String,
        expectedVersionCode: Long = 0L,
        callback: ((Boolean) -> Unit)? = null,
        alreadyRetried: Boolean = false,
        surface: AppDownloadSurface = AppDownloadSurface.BACKGROUND,
        slotId: String = "",
    ) {
        val pkg = packageName.trim()
        if (pkg.isBlank()) return
        if (!alreadyRetried && (installingRecords.containsKey(pkg) || downloadStates.containsKey(pkg))) return
        if (callback != null) callbacks[pkg] = callback
        val state = DownloadState(pkg, 0, false, surface, slotId)
        downloadStates[pkg] = state
        postStateChange(pkg, state)
        val appContext = context.applicationContext
        downloadExecutor.execute(
            InstallTask(
                null, ApkDownloadManager(appContext), UrlUtils.normalizeUrl(downloadUrl), pkg, alreadyRetried,
                appContext, false, Ref.ObjectRef<String>().apply { element = title }, title, surface, slotId,
                expectedVersionCode, callback,
            ),
        )
    }

    /** Drops everything pending for the package and tells the listeners. */
    fun cancelPending(packageName: String) {
        installingRecords.remove(packageName)
        pollFutures.remove(packageName)?.cancel(true)
        if (downloadStates.remove(packageName) != null) postStateChange(packageName, null)
    }

    /** Completes an install record once the package shows up as installed. */
    fun refreshInstallState(context: Context, packageName: String) {
        val pkg = packageName.trim()
        val record = installingRecords[pkg]
            ?: installingRecords.values.firstOrNull { it.targetPkg == pkg } ?: return
        val target = record.targetPkg.ifBlank { record.packageName }
        if (!isRecentlyUpdated(context, record.packageName, record.startTime) &&
            !isRecentlyUpdated(context, target, record.startTime)
        ) return
        pollFutures.remove(record.packageName)?.cancel(true)
        pollFutures.remove(target)?.cancel(true)
        finishInstalling(context, record.packageName, target, record.title, record.surface, record.slotId, !record.isUpdate)
    }

    /**
     * Ends a successful install: the records and state go, the caches are refreshed, and
     * AutoLaunchTask tells the user, launches a fresh install and reports the result.
     */
    fun finishInstalling(
        context: Context,
        packageName: String,
        targetPackageName: String,
        title: String?,
        surface: AppDownloadSurface,
        slotId: String,
        autoLaunch: Boolean,
    ) {
        val target = targetPackageName.ifBlank { packageName }
        val record = installingRecords.remove(packageName)
            ?: InstallingRecord(packageName, surface, slotId, target, title.orEmpty(), isUpdate = !autoLaunch)
        installingRecords.remove(target)
        PackageInfoCache.invalidate(packageName)
        PackageInfoCache.invalidate(target)
        if (target != packageName) aliasPackages[packageName] = target
        if (autoLaunch) pendingBadgePackages.add(target)
        if (downloadStates.remove(packageName) != null) postStateChange(packageName, null)
        val displayTitle = title?.takeIf { it.isNotBlank() } ?: getRemoteInfo(packageName)?.title ?: packageName
        mainHandler.post(
            AutoLaunchTask(record, context, displayTitle, autoLaunch, surface, target, packageName, slotId),
        )
    }
}
