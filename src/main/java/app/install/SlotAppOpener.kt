/*
 * Decides what a launcher slot click does and starts installs for slots. openSlotApp builds a
 * SlotAppBinding and hands it to SlotBinder.performSlotClick, which calls back into enqueueInstall
 * for install actions and into isSlotPending for the waiting check. enqueueInstall fills a missing
 * URL, version and title from AppDownloadCoordinator remote info before installing. It wraps focus
 * restoration and the caller's completion callback in one CompleteCallback.
 */
package app.install

import android.content.Context
import com.sydavex.launcher.platform.download.AppDownloadSurface
import com.sydavex.launcher.platform.download.SlotAppOpenState

/** 槽位打开、安装入口与安装中判断。 */
object SlotAppOpener {

    /**
     * Install input for one slot; enqueueInstall fills in blank or zero fields.
     */
    data class Request(
        val packageName: String,
        val title: String,
        val downloadUrl: String,
        val versionCode: Long,
        val surface: AppDownloadSurface,
        val slotId: String,
    )

    /**
     * 槽位点击：未给定状态时按安装中 / 是否已安装 / 是否有更新推算，再交给 [SlotBinder.performSlotClick]。
     */
    fun openSlotApp(
        context: Context,
        packageName: String,
        title: String,
        downloadUrl: String,
        versionCode: Long,
        surface: AppDownloadSurface,
        slotId: String,
        knownInstalled: Boolean = false,
        hasUpdate: Boolean = false,
        state: SlotAppOpenState?,
        remoteVersionName: String = "",
        rememberFocus: () -> Unit,
        restoreFocus: () -> Unit,
    ): Boolean {
        /**
         * A local function, so the coordinator lookup runs only when knownInstalled is false and
         * the pending check has not already chosen the state.
         */
        fun installed() = knownInstalled || AppDownloadCoordinator.isInstalled(context, packageName)
        /**
         * A non-null state skips every check. Example: state null, not pending, installed and
         * hasUpdate true gives Update, which performSlotClick turns into an install.
         */
        val resolvedState = state ?: when {
            isSlotPending(packageName, surface, slotId) -> SlotAppOpenState.Waiting
            !installed() -> SlotAppOpenState.NeedApk
            hasUpdate -> SlotAppOpenState.Update
            installed() -> SlotAppOpenState.Ready
            else -> SlotAppOpenState.NeedApk
        }
        return SlotBinder.performSlotClick(
            context,
            SlotAppBinding(
                resolvedState,
                packageName,
                title,
                downloadUrl,
                versionCode,
                surface,
                slotId,
                remoteVersionName,
            ),
            rememberFocus,
            restoreFocus,
        )
    }

    /**
     * 槽位点击安装：补全下载地址、版本号与标题后交给 [AppDownloadCoordinator]。
     */
    fun enqueueInstall(
        context: Context,
        request: Request,
        rememberFocus: () -> Unit = NoOpAction,
        restoreFocus: () -> Unit = NoOpRestoreFocus,
        onComplete: (Boolean) -> Unit = NoOpCallback,
    ) {
        val pkg = request.packageName.trim()
        val title = request.title.trim()
        // Blank or all-apps entries return before rememberFocus, so neither focus callback nor
        // onComplete runs for them.
        if (pkg.isBlank() || pkg.startsWith("com.sydavex.launcher.allapps") || title == "全部应用") return
        rememberFocus()
        val remoteFallback = AppDownloadCoordinator.getRemoteInfo(pkg)
        val bindingUrl = remoteFallback?.downloadUrl.orEmpty()
        val requestUrl = request.downloadUrl.trim()
        // A non-blank request URL wins; otherwise the remote info URL is used, or an empty string
        // when there is no remote info.
        val latestUrl = if (requestUrl.isNotBlank()) requestUrl else bindingUrl
        // Example: versionCode 0 with an installable remote versionCode of 42 sends 42 as the
        // expected version; with no installable info it stays 0.
        val latestVersionCode = if (request.versionCode > 0L) {
            request.versionCode
        } else {
            AppDownloadCoordinator.getInstallableRemoteInfo(pkg)?.versionCode ?: 0L
        }
        val displayTitle = title.ifBlank { remoteFallback?.title?.trim().orEmpty() }
        AppDownloadCoordinator.resolveAndInstall(
            context = context,
            surface = request.surface,
            slotId = request.slotId,
            packageName = pkg,
            title = displayTitle.ifBlank { pkg },
            downloadUrl = latestUrl,
            expectedVersionCode = latestVersionCode,
            onInstalled = CompleteCallback(restoreFocus, onComplete),
        )
    }

    /** 槽位是否仍在安装链路中。 */
    fun isSlotPending(packageName: String, surface: AppDownloadSurface, slotId: String): Boolean {
        val pkg = packageName.trim()
        if (pkg.isBlank()) return false
        if (AppDownloadCoordinator.isInstallInProgress(pkg)) return true
        // A plain download counts as pending only for the same package, surface and slot, so
        // another slot's download does not block this one.
        val state = AppDownloadCoordinator.getDownloadState(pkg, null) ?: return false
        if (!state.isInstalling) {
            return state.matches(pkg, surface, slotId)
        }
        // 先按包名查安装记录，查不到再经别名映射查一次
        val records = AppDownloadCoordinator.installingRecords
        val record = records[pkg] ?: AppDownloadCoordinator.aliasPackages[pkg]?.let { records[it] }
        // While installing, the slot stays pending unless a record is found whose install prompt
        // has already launched; a missing record counts as pending.
        return record?.isPromptLaunched != true
    }

}
