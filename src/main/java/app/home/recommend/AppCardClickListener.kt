/*
 * Turns a tap on a recommendation card into one action: open a sub-screen, start or resume a
 * download, launch the installed app, or download it. Slot fields take priority, and remote
 * install info only fills blanks. The position ref is read at click time, so the slot currently
 * shown is used.
 */
package app.home.recommend

import android.view.View
import app.install.AppDownloadCoordinator
import app.install.SlotBinder
import app.packages.PackageInfoCache
import com.sydavex.launcher.platform.download.AppDownloadSurface
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder
import kotlin.jvm.internal.Ref

/** Tap card: lấy slot hiện tại theo vị trí rồi mở, chuyển màn hình hoặc tải app. */
class AppCardClickListener(
    val items: ArrayList<HomeRecommendationSlot>,
    val position: Ref.IntRef,
    val frame: FocusOutlineFrame,
    val host: HomeRecommendationBinder,
) : View.OnClickListener {
    override fun onClick(v: View) {
        // An index outside items ends the click silently.
        val slot = items.getOrNull(position.element) ?: return
        val pkg = slot.packageName.orEmpty()
        val remote =
            if (pkg.isNotBlank()) AppDownloadCoordinator.getInstallableRemoteInfo(pkg)
            else null
        val url = slot.downloadUrl.orEmpty().ifBlank { remote?.downloadUrl.orEmpty() }
        // A slot versionCode of 0 or less falls back to the remote value, then to 0; for example,
        // 0 with remote 42 gives 42.
        val versionCode = if (slot.versionCode > 0L) slot.versionCode else remote?.versionCode ?: 0L
        val versionName = slot.versionName.orEmpty().ifBlank { remote?.versionName.orEmpty() }
        val coordinationKey = slot.key
        val state =
            SlotBinder.resolveOpenState(
                frame.context, pkg, versionCode, versionName, url,
                AppDownloadSurface.RECOMMENDATION, coordinationKey,
            )
        val installed = PackageInfoCache.isPackageInstalled(frame.context, pkg)
        val app = if (installed) {
            host.apps.firstOrNull { it.packageName == pkg } ?: slot.app
        } else {
            null
        }
        val std = slot.slotItem
        // An all-apps jump takes priority over any download or launch.
        if (com.sydavex.launcher.domain.SubScreenModes.isAllAppsJump(
                std?.jumpType, std?.packageName
            )
        ) {
            host.openSubScreen(std, coordinationKey)
        } else if (!host.startAppDownload(
                packageName = pkg,
                appName = slot.title,
                downloadUrl = url,
                versionCode = versionCode,
                pageTag = coordinationKey,
                state = state,
                remoteVersionName = versionName,
            )
        ) {
            if (installed && app != null) {
                host.requestKeyFocus(coordinationKey)
                host.onAppLaunch(app)
            } else if (installed) {
                host.requestKeyFocus(coordinationKey)
                val launchPackage = AppDownloadCoordinator.resolveAliasPackage(pkg)
                if (launchPackage.isNotBlank() && !host.openInstalledApp(launchPackage)) {
                    host.showToast(frame.context.getString(com.sydavex.launcher.R.string.list_app_not_found))
                }
            } else if (pkg.isNotBlank()) {
                // Not installed: the download starts here, and a blank package leaves the tap with
                // no effect.
                host.startDownload(versionCode, pkg, slot.title, url, coordinationKey)
            }
        }
    }
}
