/*
 * Attaches slot install state to views and turns slot clicks into launch, wait or install actions.
 * bindSlotBinding resolves a state and stores the SlotAppBinding as a view tag. performViewClick
 * reads that tag back and passes it to performSlotClick. At click time the pending check runs
 * again, a stale Waiting state is re-resolved, and install actions go to
 * SlotAppOpener.enqueueInstall. A false result means the click was ignored or should launch, and
 * true means a wait or an install was handled here.
 */
package app.install

import android.content.Context
import android.view.View
import app.packages.PackageInfoCache
import app.ui.misc.ToastHelper
import com.sydavex.launcher.R
import com.sydavex.launcher.core.log.Logger
import com.sydavex.launcher.platform.ConfiguredAppClick
import com.sydavex.launcher.platform.download.AppDownloadSurface
import com.sydavex.launcher.platform.download.SlotAppOpenState

object SlotBinder {

    /**
     * The tag id the slot tiles read their binding under (2131362016).
     */
    private val BINDING_TAG = R.id.slot_binding_tag

    fun bindSlotBinding(
        view: View,
        context: Context,
        packageName: String,
        title: String,
        downloadUrl: String,
        versionCode: Long,
        surface: AppDownloadSurface,
        slotId: String,
        remoteVersionName: String,
    ): SlotAppBinding {
        val state = resolveOpenState(
            context = context,
            packageName = packageName,
            versionCode = versionCode,
            remoteVersionName = remoteVersionName,
            downloadUrl = downloadUrl,
            surface = surface,
            slotId = slotId,
        )
        // Only the package name is trimmed here; the title is trimmed later, at click time.
        val binding = SlotAppBinding(
            state = state,
            packageName = packageName.trim(),
            title = title,
            downloadUrl = downloadUrl,
            versionCode = versionCode,
            surface = surface,
            slotId = slotId,
            remoteVersionName = remoteVersionName,
        )
        view.setTag(BINDING_TAG, binding)
        return binding
    }

    /**
     * The safe cast gives null when the tag is absent or holds another type.
     */
    fun getSlotBinding(view: View): SlotAppBinding? = view.getTag(BINDING_TAG) as? SlotAppBinding

    /**
     * 槽位打开状态：install 链路优先（WAITING / NEED_APK / UPDATE），未命中再 READY。
     */
    fun resolveOpenState(
        context: Context,
        packageName: String,
        versionCode: Long,
        remoteVersionName: String = "",
        downloadUrl: String,
        surface: AppDownloadSurface,
        slotId: String,
        installedVersionCode: Long? = null,
    ): SlotAppOpenState {
        val pkg = packageName.trim()
        // Blank and all-apps entries always resolve to NeedApk; performSlotClick rejects them
        // before acting on that state.
        if (pkg.isBlank() || pkg.startsWith("com.sydavex.launcher.allapps")) {
            return SlotAppOpenState.NeedApk
        }
        return when {
            // Pending takes priority over every installed check, so an installing app shows
            // Waiting even when an older version is present.
            SlotAppOpener.isSlotPending(pkg, surface, slotId) -> SlotAppOpenState.Waiting
            // A caller-supplied installed version code skips both install lookups; otherwise
            // NeedApk needs both PackageInfoCache and the coordinator to report the package
            // missing.
            installedVersionCode == null &&
                !PackageInfoCache.isPackageInstalled(context, pkg) &&
                !AppDownloadCoordinator.isInstalled(context, pkg) -> SlotAppOpenState.NeedApk
            else -> {
                // If no version code can be read, the state falls to Ready rather than Update.
                // Example: installed version 5, expected version 6, and the coordinator reporting
                // ready to install gives Update.
                val installedVc = installedVersionCode ?: PackageInfoCache.getVersionCode(context, pkg)
                if (installedVc != null &&
                    AppDownloadCoordinator.isReadyToInstall(
                        context = context,
                        packageName = pkg,
                        expectedVersionCode = versionCode,
                        downloadUrl = downloadUrl,
                        installedVersionCode = installedVc,
                        remoteVersionName = remoteVersionName,
                    )
                ) {
                    SlotAppOpenState.Update
                } else {
                    SlotAppOpenState.Ready
                }
            }
        }
    }

    fun performSlotClick(
        context: Context,
        binding: SlotAppBinding,
        rememberFocus: () -> Unit,
        restoreFocusAfterInstallPrompt: () -> Unit,
    ): Boolean {
        val packageName = binding.packageName.trim()
        val title = binding.title.trim()
        // The same all-apps guard as enqueueInstall, returning false so nothing is handled here.
        if (packageName.isBlank() || packageName.startsWith("com.sydavex.launcher.allapps") || title == "全部应用") {
            return false
        }
        // Pending is checked live because the bound state may have gone stale since binding.
        val isPending = SlotAppOpener.isSlotPending(packageName, binding.surface, binding.slotId)
        val precomputedState = binding.state
        val state = when {
            isPending -> SlotAppOpenState.Waiting
            // Only a stale Waiting state is re-resolved; other precomputed states are trusted.
            // Example: bound as Waiting, download finished, app installed with no update resolves
            // to Ready, so the click returns false.
            precomputedState == SlotAppOpenState.Waiting ->
                resolveOpenState(
                    context = context,
                    packageName = packageName,
                    versionCode = binding.versionCode,
                    remoteVersionName = binding.remoteVersionName,
                    downloadUrl = binding.downloadUrl,
                    surface = binding.surface,
                    slotId = binding.slotId,
                )
            else -> precomputedState
        }
        // Update and NeedApk both map to INSTALL, since enqueueInstall's remote fallbacks cover
        // either case.
        val action = when (state) {
            SlotAppOpenState.Waiting -> ConfiguredAppClick.Action.WAIT_DOWNLOAD
            SlotAppOpenState.Update -> ConfiguredAppClick.Action.INSTALL
            SlotAppOpenState.NeedApk -> ConfiguredAppClick.Action.INSTALL
            SlotAppOpenState.Ready -> ConfiguredAppClick.Action.LAUNCH
        }
        Logger.v("Desktop") {
            "slot-click pkg=$packageName slot=${binding.slotId} precomputed=$precomputedState effective=$state action=$action"
        }

        when (action) {
            // LAUNCH returns false and starts nothing here.
            ConfiguredAppClick.Action.LAUNCH -> return false
            ConfiguredAppClick.Action.WAIT_DOWNLOAD -> {
                val displayTitle = title.ifBlank {
                    AppDownloadCoordinator.getRemoteInfo(packageName)?.title?.trim().orEmpty()
                }.ifBlank { packageName }
                // The toast appears only during the install step, not while a download is still
                // running; in both cases the click is consumed.
                if (
                    AppDownloadCoordinator.isInstallInProgress(packageName) ||
                    AppDownloadCoordinator.getDownloadState(packageName, null)?.isInstalling == true
                ) {
                    ToastHelper.showToastCentered(context, "$displayTitle 正在安装中，请稍候…")
                }
            }
            ConfiguredAppClick.Action.INSTALL -> {
                // Passes the untrimmed binding URL; enqueueInstall trims it and fills a blank URL
                // from remote info.
                SlotAppOpener.enqueueInstall(
                    context = context,
                    request = SlotAppOpener.Request(
                        packageName = packageName,
                        title = title,
                        downloadUrl = binding.downloadUrl,
                        versionCode = binding.versionCode,
                        surface = binding.surface,
                        slotId = binding.slotId,
                    ),
                    rememberFocus = rememberFocus,
                    restoreFocus = restoreFocusAfterInstallPrompt,
                )
            }
        }
        return true
    }

    /**
     * Views never bound through bindSlotBinding give null, which lets callers tell unbound views
     * apart from handled clicks or launch clicks.
     */
    fun performViewClick(
        context: Context,
        view: View,
        rememberFocus: () -> Unit,
        restoreFocusAfterInstallPrompt: () -> Unit,
    ): Boolean? = getSlotBinding(view)?.let { binding ->
        performSlotClick(context, binding, rememberFocus, restoreFocusAfterInstallPrompt)
    }
}
