/*
 * Handles a tap on one banner slot. It works out the install state and a display title for the
 * slot's package, then hands the open to SlotAppOpener with a resolved open state. Only when the
 * opener reports that nothing was opened does it launch the app itself, and it shows a missing-app
 * toast when that also fails.
 */
package app.dialog

import android.view.View
import app.install.AppDownloadCoordinator
import app.install.SlotAppOpener
import app.install.SlotBinder
import app.desktop.DesktopSubBannerItem
import app.ui.misc.ToastHelper
import com.sydavex.launcher.R
import com.sydavex.launcher.app.LauncherApplication
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.platform.download.AppDownloadSurface
import com.sydavex.launcher.ui.apps.AllAppsScreen
import com.sydavex.launcher.ui.focus.FocusOutlineFrame

/** Click listener for a single banner slot of [AllAppsScreen]. */
class BannerClickListener(
    private val host: AllAppsScreen,
    private val slotPos: Int,
    private val targetPkg: String,
    private val downloadUrl: String,
    private val appId: Long,
    private val slotFrame: FocusOutlineFrame,
    private val bannerAccessAppItem: AppItem?,
    private val bannerSlot: DesktopSubBannerItem,
    private val bannerSlotTitle: String,
    private val bannerSlotKey: String,
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Focus is recorded before the blank-package check, so a click on an empty slot still
        // moves the screen's focus to this slot.
        host.contentMode = AllAppsScreen.ContentMode.BANNER
        host.lastFocusIndex = slotPos
        val pkg = targetPkg
        if (pkg.isBlank()) return
        val remote = AppDownloadCoordinator.getRemoteInfo(pkg)
        val aliasPkg = AppDownloadCoordinator.resolveAliasPackage(pkg)
        val installed = AppDownloadCoordinator.isInstalled(slotFrame.context, pkg)
        // Lookup order is the alias package, then the clicked package, then the item supplied with
        // the banner. The item stays null when the package is not installed, so the fallback below
        // never launches through it.
        val launchAppItem = if (installed) {
            host.installedApps.firstOrNull { it.packageName == aliasPkg }
                ?: host.installedApps.firstOrNull { it.packageName == pkg }
                ?: bannerAccessAppItem
        } else null
        // Placeholder slot names ("广告位" / "运营位") are replaced by a real app title where one is known
        val title = if (bannerSlot.targetApp.isNotBlank() &&
            !bannerSlot.targetApp.contains("广告位") && !bannerSlot.targetApp.contains("运营位")
        ) {
            bannerSlot.targetApp.trim()
        } else if (bannerSlotTitle.contains("广告位") || bannerSlotTitle.contains("运营位") || bannerSlotTitle.isBlank()) {
            val launcherTitle = launchAppItem?.title?.takeIf { !it.contains("广告位") }
            launcherTitle ?: remote?.title?.takeIf { it.isNotBlank() }?.trim()
            ?: if (bannerSlotTitle.isBlank()) (launchAppItem?.title ?: "应用") else bannerSlotTitle
        } else bannerSlotTitle
        val surface = AppDownloadSurface.RECOMMENDATION
        val openState = SlotBinder.resolveOpenState(
            slotFrame.context, pkg, appId, downloadUrl = downloadUrl,
            surface = surface, slotId = bannerSlotKey,
        )
        // Before opening, the slot is redrawn without animation; once an install completes, only
        // the slot's focus outline is restored.
        val opened = SlotAppOpener.openSlotApp(
            slotFrame.context, pkg, title, downloadUrl, appId, surface, bannerSlotKey, state = openState,
            rememberFocus = {
                host.showBanner(slotPos, animate = false)
            },
            restoreFocus = {
                refreshSlotFocusVisual(slotFrame, host)
            },
        )
        if (!opened) {
            if (installed) {
                if (launchAppItem != null) {
                    host.appLauncher.launch(launchAppItem)
                } else {
                    val launchApp = (slotFrame.context.applicationContext as? LauncherApplication)
                        ?.container?.iconProvider
                    // A context whose application is not LauncherApplication yields null here,
                    // which counts as a failed launch and leads to the toast.
                    val launchedByPackage = launchApp?.launchPackage(aliasPkg) ?: false
                    if (!launchedByPackage) {
                        ToastHelper.show(slotFrame.context, slotFrame.context.getString(R.string.app_dialog_missing_app))
                    }
                }
            } else {
                ToastHelper.show(slotFrame.context, slotFrame.context.getString(R.string.app_dialog_missing_app))
            }
        }
    }
}
