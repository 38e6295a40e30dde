/*
 * One click listener class serves many screens. The kind value picks a branch, and target and
 * payload are cast to the types that branch expects. A mismatched pairing fails with a
 * ClassCastException when clicked, not when the listener is built. Any kind above 16 falls to the
 * Wi-Fi access-point branch.
 */
package app.home.recommend

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import app.background.ThemeDispatchLambda
import app.desktop.DesktopWidgetInstance
import app.dialog.AddToGroupDialog
import app.dialog.AnchoredActionDialog
import app.dialog.AppGroupDialog
import app.filebrowser.OpenFileDialog
import app.filebrowser.LauncherActionRunner
import app.launcher.theme.LauncherThemeSpec
import app.settings.SettingsMenuEntry
import app.settings.WifiResultCallback
import app.storage.model.FileModel
import app.storage.model.VolumeItem
import app.wallpaper.FileOpener2 as DispatchRunnable
import app.wifi.connection.WifiAccessPoint
import com.sydavex.launcher.domain.AppGroup
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.platform.network.WifiSecurity
import com.sydavex.launcher.ui.apps.AllAppsAdapter
import com.sydavex.launcher.ui.lock.DeviceLockOverlay
import com.sydavex.launcher.ui.settings.BootStartupPanel
import com.sydavex.launcher.ui.settings.RefreshConfigPanel
import com.sydavex.launcher.ui.settings.SettingsRow
import com.sydavex.launcher.ui.settings.SettingsSidebar
import com.sydavex.launcher.ui.settings.WifiSettingsPanel
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder
import com.sydavex.launcher.ui.tools.WallpaperScreen
import com.sydavex.launcher.ui.tools.filemanager.browser.FileBrowserView
import com.sydavex.launcher.ui.tools.filemanager.browser.VolumeOverviewView
import com.sydavex.launcher.ui.tools.filemanager.model.FileCategory
import java.io.File

internal class ClickDispatcher(
    private val target: Any,
    private val kind: Int,
    private val payload: Any?,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            // A plain click here forwards the widget's instance id to onLongPress.
            0 -> (target as HomeRecommendationBinder).onLongPress((payload as DesktopWidgetInstance).instanceId)
            1 -> with(target as HomeRecommendationBinder) {
                val key = payload as String
                val data = findSlotByKey(key) ?: resolveSlot(key)
                val appPackage = preferences.getGridCustomPkg(key)
                // A null slot counts as unlocked. A locked slot or a blank custom package skips
                // straight to launchKey.
                if ((data?.isLockedOrCmsLocked != true) &&
                    !appPackage.isNullOrBlank()
                ) {
                    // A found AppItem launches and returns. Otherwise openInstalledApp is tried,
                    // and launchKey runs only when it returns false.
                    val item = findAppItem(appPackage)
                    if (item != null) {
                        requestKeyFocus(key)
                        onAppLaunch(item)
                        return
                    }
                    requestKeyFocus(key)
                    if (openInstalledApp(appPackage)) return
                }
                launchKey(key, data, null, "", "")
            }
            2 -> (target as ThemeDispatchLambda)(payload as LauncherThemeSpec)
            3 -> (target as WallpaperScreen).applyWallpaper(
                (payload as File).absolutePath,
                "",
                "已设为当前桌面壁纸",
                "",
            )
            4 -> (target as FileBrowserView).selectCategory(payload as FileCategory, true)
            5 -> {
                val root = target as LinearLayout
                val view = payload as FileBrowserView
                (root.tag as? FileModel)?.let { view.onItemClick(it) }
            }
            6 -> (target as VolumeOverviewView).volumeClickListener?.invoke(payload as VolumeItem)
            7 -> (target as OpenFileDialog).onOptionClicked(payload as OpenFileDialog.OptionItem)
            8 -> with(target as AddToGroupDialog) {
                dismiss()
                listener(payload as AppGroup)
            }
            9 -> with(target as AllAppsAdapter) {
                // A holder with no adapter position triggers nothing.
                AllAppsAdapter.adapterPositionOrNull(payload as AllAppsAdapter.AppTileViewHolder)
                    ?.let { checkedProvider(it) }
            }
            10 -> (target as AppGroupDialog).onAppSelected?.invoke(payload as AppItem)
            11 -> with(target as AnchoredActionDialog) {
                val action = payload as AnchoredActionDialog.ManageAction
                dismiss()
                // The dialog closes first, and the action is posted to the main looper, so it runs
                // after this click returns.
                Handler(Looper.getMainLooper()).post(DispatchRunnable(4, action))
            }
            12 -> {
                val label = target as String
                val overlay = payload as DeviceLockOverlay
                // 67 is KEYCODE_DEL; digits map onto KEYCODE_0..KEYCODE_9 (7..16).
                if (label == "删除") {
                    overlay.handleKey(67)
                } else if (label == "确认") {
                    val pin = overlay.enteredDigits
                    // Confirm acts only at exactly six digits; shorter entries are ignored.
                    if (pin.length == 6) {
                        overlay.messageView.setText("验证中…")
                        overlay.onVerify(pin.toString(), MultiActionLambda(6, overlay))
                    }
                } else {
                    // A digit label maps to its key code, e.g. "3" + 7 = 10, which is KEYCODE_3.
                    overlay.handleKey(label.toInt() + 7)
                }
            }
            13 -> with(target as BootStartupPanel) {
                val item = payload as AppItem?
                preferences.launcherPrefs.edit()
                    .putString("boot_startup_package", (item?.packageName ?: "").trim())
                    .apply()
                listener(if (item == null) "已关闭开机启动应用" else "开机后将启动 ${item.title}")
                // The saved value is read back, and rows are matched to sortedApps by index.
                // getOrNull skips apps without a row, and a null app compares as an empty package.
                val selectedPackage = preferences.getBootStartupPackage()
                sortedApps.forEachIndexed { itemIndex, app ->
                    rows.getOrNull(itemIndex)?.setChecked(
                        selectedPackage == app?.packageName.orEmpty(),
                        true,
                    )
                }
            }
            14 -> with(target as RefreshConfigPanel) {
                statusRow.setValue("正在重启…")
                (payload as SettingsRow).apply {
                    setValue("重启中")
                    // The row is disabled before refreshCallback runs, so it can't be pressed
                    // again during the restart.
                    isEnabled = false
                }
                refreshCallback()
            }
            15 -> with(target as SettingsSidebar) { callback((payload as SettingsMenuEntry).destination) }
            16 -> with(payload as WifiSettingsPanel) {
                // The action runs only when the row is both enabled and fully opaque.
                if ((target as SettingsRow).run { isEnabled && alpha >= 1f }) onWifiAction()
            }
            else -> {
                val ap = target as WifiAccessPoint
                val host = payload as WifiSettingsPanel
                // Branch order decides the outcome. Connecting is ignored, then connected, saved
                // and auth-failed are checked before security, so a saved open network takes the
                // saved branch.
                when {
                    ap.connecting -> Unit
                    ap.connected -> host.navigationHost(ap)
                    ap.saved -> host.onScreensaverAction(
                        ap,
                        HostTaskLambda(host, 10, ap),
                        LauncherActionRunner(host, 6, ap),
                    )
                    ap.authFailed -> host.onSavedNetworkAction(ap, SwitchLambda(host, 7, ap))
                    ap.security == WifiSecurity.OPEN -> {
                        // Open networks connect with an empty password after scrolling the panel
                        // to the top.
                        host.scrollView.scrollTo(0, 0)
                        host.connectionController.connectNetwork(ap, "", WifiResultCallback(host, 0))
                    }
                    ap.security == WifiSecurity.ENTERPRISE -> {
                        // Enterprise networks are not joined here; the user gets a message and is
                        // sent to system settings.
                        host.onMessage("企业 Wi‑Fi 请使用系统网络设置")
                        host.onOpenSystemSettings()
                    }
                    else -> host.onSavedNetworkAction(ap, SwitchLambda(host, 7, ap))
                }
            }
        }
    }
}
