/*
 * Bundles many small deferred jobs into one Runnable that is meant to be posted to a handler or
 * view. The integer kind chooses the job, and target and argument are cast to whatever that job
 * needs. The jobs cover boost toasts, cleaner policies, snapshot fan-out to listeners, desktop
 * marquee force-sync, install and upgrade bookkeeping, wallpaper blurring, dialog and keyboard
 * updates, and settings panel rebuilds. Some jobs post further instances of this class: kind 19
 * posts kind 20 to the main looper, and kind 22 posts kind 23 to its host view, so one job can
 * continue on a later message.
 */
package app.iconloader

import app.boost.BoostResult
import app.boost.overlay.BoostToast
import app.desktop.DesktopKeymapSnapshot
import app.desktop.DesktopKeymapSync
import app.desktop.DesktopSubScreenSnapshot
import app.desktop.DesktopSubScreenSync
import app.desktop.MarqueeSyncManager
import app.dialog.TextInputDialog
import app.install.AppDownloadCoordinator
import app.jank.PushServer
import app.launcher.callbacks.AppContainer
import app.launcher.callbacks.LauncherResultCallback
import app.memory.CleanerPolicy
import app.memory.DeviceCleaner
import app.packages.PackageHelper
import app.packages.PackageInfoCache
import app.settings.HtmlDocumentDialog
import app.ui.misc.BitmapViewCallback
import app.ui.misc.ToastHelper
import app.ui.misc.WallpaperLoader
import app.upgrade.AppUpgradeCoordinator
import app.upgrade.AppUpgradeInfo
import app.upgrade.SilentInstallResultLogger
import app.upgrade2.UpgradeDialog
import app.wallpaper.BlurCache
import app.wifi.connection.WifiNetworkSnapshot
import app.numeric.toDiagnosticSummary
import com.sydavex.launcher.core.log.Logger
import com.sydavex.launcher.ui.common.AppStatusBadgeView
import com.sydavex.launcher.ui.home.HomeScreen
import com.sydavex.launcher.ui.settings.AboutUsScreen
import com.sydavex.launcher.ui.settings.LauncherSettingsScreen
import com.sydavex.launcher.ui.settings.SettingsContentPanel
import com.sydavex.launcher.ui.settings.SettingsDestination
import com.sydavex.launcher.ui.settings.SettingsSidebar
import com.sydavex.launcher.ui.settings.WifiSettingsPanel
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import java.io.File
import kotlin.jvm.internal.Ref
import u.f_2
import app.wallpaper.FileOpener2 as WallpaperDispatch

/**
 * Runs one of several small posted tasks; [kind] selects the task, [target] and [argument] are its inputs.
 */
class DispatchRunnable(
    @JvmField val target: Any?,
    @JvmField val kind: Int,
    @JvmField val argument: Any?
) : Runnable {
    /**
     * Shortcut for kind 14: the context becomes target and the bitmap callback becomes argument,
     * so running it blurs the default wallpaper for that callback.
     */
    constructor(context: Context, callback: (Bitmap?) -> Unit) : this(context, 14, callback)

    /**
     * Shortcut for kind 19: only the container and the About screen are stored, and the layout
     * argument is not kept.
     */
    constructor(layout: LinearLayout, container: AppContainer, screen: AboutUsScreen) : this(container, 19, screen)

    /**
     * Each branch casts target and argument to the types its kind expects, so pairing a kind with
     * the wrong inputs fails with a ClassCastException when the job runs, not when it is built. A
     * return inside a branch ends the whole run call.
     */
    override fun run() {
        when (kind) {
            // Passes the argument straight to the stored bitmap callback; a null argument reaches
            // the callback as null.
            0 -> {
                @Suppress("UNCHECKED_CAST")
                (target as (Bitmap?) -> Unit).invoke(argument as Bitmap?)
            }
            1 -> {
                val toast = target as BoostToast
                val result = argument as BoostResult
                // Only a toast that is not already dismissing is updated, and the text it receives
                // is a fixed string whatever the result message holds.
                if (!toast.dismissing) {
                    val message = result.message
                    if (message != null && !message.isBlank() && !message.contains("过期")) {
                        message.contains("拒绝")
                    }
                    toast.message.text = "加速完成，已为您释放运行内存！"
                }
            }

            2 -> {
                val cleaner = target as DeviceCleaner
                // The finally block clears the scheduled flag even when applyPolicy throws, so the
                // flag never stays set after this job.
                try {
                    cleaner.applyPolicy(argument as CleanerPolicy)
                } finally {
                    cleaner.scheduled.set(false)
                }
            }

            3 -> {
                val syncer = target as DesktopKeymapSync
                val snapshot = argument as DesktopKeymapSnapshot
                // Every registered listener receives the same snapshot, in the list's iteration
                // order.
                syncer.snapshotListeners.forEach { listener -> listener(snapshot) }
            }

            4 -> {
                val manager = target as MarqueeSyncManager
                val callback = argument as LauncherResultCallback
                try {
                    val connectivity = manager.context.applicationContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                    val networkInfo = connectivity?.activeNetworkInfo
                    // With no active or connected network, the sync is skipped and the callback
                    // gets false, without touching any manager state or scheduling a retry.
                    if (networkInfo == null || !networkInfo.isConnected) {
                        evaluateLogMessage(1, "DesktopMarqueeSync") { "forceSync skipped: no network link" }
                        callback.invoke(false)
                        return
                    }
                    val snapshot = manager.currentSnapshot()
                    // The snapshot is stored directly both when there is no host and when the host's
                    // applyPreset returns null.
                    if (manager.host?.applyPreset(snapshot) == null) {
                        manager.preferences.saveMarquee(snapshot)
                    }
                    // After a successful apply, both flags are set, the retry counter starts from
                    // zero, and any pending retry or poll callbacks are removed before
                    // scheduleNextSync. This keeps an older scheduled run from firing alongside
                    // the new one.
                    manager.loaded.set(true)
                    manager.attempted.set(true)
                    manager.retryCount = 0
                    manager.handler.removeCallbacks(manager.retryRunnable)
                    manager.handler.removeCallbacks(manager.pollRunnable)
                    evaluateLogMessage(2, "DesktopMarqueeSync") {
                        "Desktop marquee config force updated: v${snapshot.version}"
                    }
                    manager.scheduleNextSync()
                    callback.invoke(true)
                } catch (throwable: Throwable) {
                    manager.attempted.set(true)
                    evaluateLogMessage(3, "DesktopMarqueeSync") {
                        "Desktop marquee forceSync failed: ${throwable.toDiagnosticSummary()}"
                    }
                    manager.scheduleRetry()
                    callback.invoke(false)
                }
            }

            5 -> {
                val sync = target as DesktopSubScreenSync
                val snapshot = argument as DesktopSubScreenSnapshot
                sync.listeners.forEach { listener -> listener(snapshot) }
            }

            6 -> {
                val packageName = target as String
                val state = argument as AppDownloadCoordinator.DownloadState?
                // Each listener call is wrapped separately, so a listener that throws is logged
                // and the remaining listeners still receive the state.
                for (listener in AppDownloadCoordinator.listeners) {
                    try {
                        listener(packageName, state)
                    } catch (throwable: Throwable) {
                        evaluateLogMessage(3, "AppInstallDownload") { "Listener error" }
                    }
                }
            }

            7 -> {
                @Suppress("UNCHECKED_CAST")
                val records = target as List<AppDownloadCoordinator.InstallingRecord>
                // The package cache is invalidated once before the loop, so it happens before any
                // install check below.
                PackageInfoCache.invalidate(null)
                var anyCompleted = false
                records.forEach { record ->
                    val active = AppDownloadCoordinator.installingRecords[record.packageName]
                        ?: record.targetPkg.takeIf { it.isNotBlank() }?.let { AppDownloadCoordinator.installingRecords[it] }
                        ?: return@forEach
                    // Only installs whose system prompt was launched are examined; other records
                    // are left as they are.
                    if (!active.isPromptLaunched) return@forEach
                    val context = argument as Context
                    // A record counts as installed when either its package or its non-blank target
                    // package reports an update since the record's start time.
                    val installed = AppDownloadCoordinator.isRecentlyUpdated(context, active.packageName, active.startTime) ||
                        (active.targetPkg.isNotBlank() && AppDownloadCoordinator.isRecentlyUpdated(context, active.targetPkg, active.startTime))
                    if (installed) {
                        AppDownloadCoordinator.refreshInstallState(context, active.packageName)
                    } else {
                        evaluateLogMessage(2, "AppInstallDownload") {
                            "system install prompt abandoned, restore update badge pkg=" +
                                "${active.packageName} target=${active.targetPkg} slot=${active.slotId}"
                        }
                        AppDownloadCoordinator.cancelPending(active.packageName)
                        if (active.targetPkg.isNotBlank() && active.targetPkg != active.packageName) {
                            AppDownloadCoordinator.cancelPending(active.targetPkg)
                        }
                        anyCompleted = true
                        AppDownloadCoordinator.invokeCallback(active.packageName, false)
                    }
                }
                // The badge refresh is scheduled at most once per batch, and only when at least
                // one record was treated as abandoned.
                if (anyCompleted) AppStatusBadgeView.RefreshScheduler.scheduleRefresh()
            }

            8 -> {
                val context = target as Context
                val targetPkg = argument as String
                // Shows a storage warning and then reports failure for the target package through
                // the coordinator's callback.
                ToastHelper.showWarning(context, "电视存储空间不足，请清理后重试")
                AppDownloadCoordinator.invokeCallback(targetPkg, false)
            }

            9 -> {
                @Suppress("UNCHECKED_CAST")
                val ref = argument as Ref.ObjectRef<String>
                ToastHelper.show(target as Context, "正在安装 ${ref.element}")
            }

            10 -> {
                val coordinator = target as AppUpgradeCoordinator
                val upgradeInfo = argument as AppUpgradeInfo
                try {
                    // A blank MD5 is passed as null and the expected size is passed as given. If
                    // the download yields no file, a missing file or an empty file, the job ends
                    // without installing.
                    val apkFile = coordinator.downloadManager.downloadApk(upgradeInfo.apkUrl, upgradeInfo.apkMd5.takeIf { it.isNotBlank() }, upgradeInfo.apkSize, null)
                    if (apkFile == null || !apkFile.exists() || apkFile.length() <= 0L) return
                    val helper = PackageHelper(coordinator.context.applicationContext)
                    helper.installApk(apkFile.absolutePath, 1, 0L, SilentInstallResultLogger)
                } catch (throwable: Throwable) {
                    evaluateLogMessage(3, "AppUpgradeCoordinator") { "Silent upgrade background download failed" }
                }
            }

            11 -> {
                val resolvedType = target as String
                val destination = argument as File
                // Each listener is told 100 percent progress before it receives the saved file and
                // its resolved type.
                PushServer.listeners.forEach { listener ->
                    listener.onProgress(100)
                    listener.onFileSaved(destination, resolvedType)
                }
            }

            12 -> {
                @Suppress("UNCHECKED_CAST")
                val callback = target as (Boolean) -> Unit
                // The callback receives true exactly when a file was supplied and false when the
                // argument is null.
                callback((argument as File?) != null)
            }

            13 -> {
                val dialog = target as TextInputDialog
                val imm = argument as InputMethodManager
                // The keyboard is requested only if the dialog is still showing and its edit text
                // still has focus when the posted job runs, because either may have changed after
                // posting.
                if (dialog.isShowing && dialog.editText.hasFocus()) {
                    imm.showSoftInput(dialog.editText, InputMethodManager.SHOW_IMPLICIT)
                }
            }

            14 -> {
                val context = target as Context
                @Suppress("UNCHECKED_CAST")
                val callback = argument as (Bitmap?) -> Unit
                val source = WallpaperLoader.decodeDefaultWallpaper(context)
                // When no default wallpaper can be decoded, the callback is handed to the
                // main-thread helper instead of the blur cache.
                if (source == null) {
                    WallpaperLoader.runOnMainThread(callback)
                } else {
                    // Uses the same cache key as kind 15, so both jobs blur the same source under
                    // one entry.
                    BlurCache.requestBlur("builtin:bg_home", source, onResult = callback)
                }
            }

            15 -> {
                val context = target as Context
                val imageView = argument as ImageView
                val source = WallpaperLoader.decodeDefaultWallpaper(context)
                // Unlike kind 14, a missing wallpaper leaves the image view unchanged and no
                // callback runs.
                if (source != null) {
                    BlurCache.requestBlur("builtin:bg_home", source, onResult = BitmapViewCallback(imageView, 1))
                }
            }

            16 -> {
                val dialog = target as UpgradeDialog
                val destination = argument as File
                // Reports the downloaded file's absolute path to the dialog, together with a true
                // flag.
                dialog.onDownloadFinished(destination.absolutePath, true)
            }

            17 -> (target as f_2.f_3).b(argument as Typeface)
            18 -> {
                val screen = target as HomeScreen
                val entryExcept = argument as View
                // Focus is restored to whatever currently has focus inside the screen, or to the
                // given view when nothing inside the screen is focused.
                val focusedView = screen.findFocus() ?: entryExcept
                HomeScreen.restoreFocus(screen, focusedView)
            }

            19 -> {
                val container = target as AppContainer
                val identitySource = container.itemRepository
                val screen = argument as AboutUsScreen
                try {
                    // A failing registration is swallowed, and the identity is then read with
                    // getIdentity instead.
                    val registered = runCatching {
                        identitySource.register(container.desktopRepository)
                    }.getOrNull()
                    // A null or blank serial number is shown as a dash. For example, an identity
                    // whose serial is an empty string displays as the dash.
                    val serialNumber = (registered ?: identitySource.getIdentity()).deviceSn?.takeIf { it.isNotBlank() }
                        ?: "—"
                    // The text is set on the main looper by a separate kind 20 job, because this
                    // job reads the repositories and may run off the main thread.
                    Handler(Looper.getMainLooper()).post(DispatchRunnable(screen, 20, serialNumber))
                } catch (throwable: Throwable) {
                    // If getIdentity itself throws, the wallpaper package's dispatch task of kind
                    // 23 is posted for the screen, and no serial number is set.
                    Handler(Looper.getMainLooper()).post(WallpaperDispatch(23, screen))
                }
            }

            // The assignment is skipped when the screen has no serial number view.
            20 -> (target as AboutUsScreen).serialNumberView?.text = argument as String
            21 -> {
                val dialog = target as HtmlDocumentDialog
                val text = argument as String
                // The content is applied at most once: the flag is set after the first load, so
                // later posts find it set and change nothing. A dialog that is no longer showing
                // is also left alone.
                if (dialog.isShowing && !dialog.dismissed.get()) {
                    dialog.loadFailureView.visibility = View.GONE
                    dialog.contentView.text = text
                    dialog.scrollView.visibility = View.VISIBLE
                    dialog.dismissed.set(true)
                }
            }

            22 -> {
                val screen = target as LauncherSettingsScreen
                val requestedDestination = argument as SettingsDestination
                // A result that arrives after the detail view was closed, or after another
                // destination was opened, is dropped so it cannot replace the current panel.
                if (!screen.detailOpen || screen.openDestination != requestedDestination) return
                val host = screen.contentHost
                // The host is emptied before the new panel is added full-size, so only one panel
                // is ever present.
                host.removeAllViews()
                val replacementPanel = screen.createPanel(requestedDestination)
                host.addView(replacementPanel, android.widget.FrameLayout.LayoutParams(
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT
                ))
                // Animates the host back to its resting position and full opacity over 220 ms with
                // deceleration.
                host.animate()
                    .translationX(0f)
                    .alpha(1f)
                    .setDuration(220L)
                    .setInterpolator(DecelerateInterpolator())
                    .start()
                // Focusing the panel is posted to the host rather than done here, so it runs on a
                // later message, after the panel has been added.
                host.post(DispatchRunnable(screen, 23, replacementPanel))
            }

            23 -> (target as LauncherSettingsScreen).focusPanel(argument as SettingsContentPanel)
            24 -> (target as SettingsSidebar).scrollToView(argument as android.widget.FrameLayout)
            25 -> {
                val panel = target as WifiSettingsPanel
                val snapshot = argument as WifiNetworkSnapshot
                // Signature of the snapshot; the rows are rebuilt only when it changes.
                val builder = StringBuilder()
                // Example: Wi-Fi on, Ethernet off, not scanning, and one connected network "Home"
                // at level 3, WPA2, gives "true|false|false|Hometrue3WPA2已连接;".
                builder.append(snapshot.wifiEnabled)
                builder.append('|')
                builder.append(snapshot.ethernetConnected)
                builder.append('|')
                builder.append(snapshot.scanning)
                builder.append('|')
                snapshot.networks.forEach { info ->
                    builder.append(info.ssid)
                    builder.append(info.connected)
                    builder.append(info.level)
                    builder.append(info.security)
                    builder.append(info.status)
                    builder.append(';')
                }
                val renderTag = builder.toString()
                // An identical signature means the rows already show this snapshot, so the rebuild
                // and focus handling are skipped.
                if (renderTag == panel.pendingFocusTag) return
                panel.pendingFocusTag = renderTag
                // Focus information is captured before the layouts are cleared, because removing
                // the rows also removes the focused view.
                val hadFocus = panel.hasFocus()
                val focusedTag = panel.findFocus()?.tag as? String

                val savedConnected = snapshot.ethernetConnected
                // Without an Ethernet link, the row is disabled, cannot be focused or clicked, and
                // is dimmed to 38 percent opacity.
                panel.ethernetRow.setValue(if (savedConnected) "已连接" else "未连接")
                panel.ethernetRow.setChevron(savedConnected)
                panel.ethernetRow.isEnabled = savedConnected
                panel.ethernetRow.isFocusable = savedConnected
                panel.ethernetRow.isFocusableInTouchMode = savedConnected
                panel.ethernetRow.isClickable = savedConnected
                panel.ethernetRow.alpha = if (savedConnected) 1f else 0.38f

                panel.wifiToggleRow.setCheckedState(snapshot.wifiEnabled)
                panel.rootLayout.removeAllViews()
                panel.savedListLayout.removeAllViews()
                // Only the two fixed rows stay in the tag map; every network row is rebuilt and
                // registered again below.
                panel.rowViews.keys.retainAll(setOf("wifi:ethernet", "wifi:toggle"))

                // With Wi-Fi off, no network rows or headers are added at all.
                if (snapshot.wifiEnabled) {
                    // Only the first connected network is shown under the current-connection
                    // header; every other network goes to the available list.
                    val connected = snapshot.networks.firstOrNull { info -> info.connected }
                    if (connected != null) {
                        panel.rootLayout.addView(panel.createHeader("当前连接"))
                        val row = panel.createSavedNetworkRow(connected)
                        panel.rootLayout.addView(row)
                        panel.rowViews[row.tag.toString()] = row
                    }

                    val available = snapshot.networks.filterNot { info -> info.connected }
                    // The scanning header appears only while a scan runs and no unconnected
                    // network is known yet. Once networks exist, they are listed even if scanning
                    // continues.
                    if (snapshot.scanning && available.isEmpty()) {
                        panel.savedListLayout.addView(panel.createHeader("正在扫描可用 Wi\u2011Fi\u2026"))
                    } else if (available.isNotEmpty()) {
                        panel.savedListLayout.addView(panel.createHeader("可用网络"))
                        available.forEach { info ->
                            val row = panel.createSavedNetworkRow(info)
                            panel.savedListLayout.addView(row)
                            panel.rowViews[row.tag.toString()] = row
                        }
                    }
                }

                // Focus is restored only when the panel held focus before the rebuild.
                if (hadFocus) {
                    // The previously focused row's tag is tried first, then the panel's remembered
                    // tag, then the Ethernet row when connected, or else the Wi-Fi toggle.
                    val targetRow = panel.rowViews[focusedTag ?: panel.focusedRowTag]
                        ?: if (savedConnected) panel.ethernetRow else panel.wifiToggleRow
                    // Rows in the root layout and the two fixed rows sit at the top, so the scroll
                    // view returns to the top before they are focused.
                    if (targetRow.parent === panel.rootLayout || targetRow === panel.wifiToggleRow || targetRow === panel.ethernetRow) {
                        panel.scrollView.scrollTo(0, 0)
                    }
                    if (panel.findFocus() !== targetRow) {
                        if (targetRow.isFocusable) {
                            targetRow.requestFocus()
                        } else {
                            panel.wifiToggleRow.requestFocus()
                        }
                    }
                }
            }

            else -> {
                // Any kind not listed above, including negative ones, focuses a panel row. It uses
                // the same scroll-to-top rule as kind 25 and then requests focus on the view
                // without checking whether it can take focus.
                val targetView = target as View
                val panel = argument as WifiSettingsPanel
                if (targetView.parent === panel.rootLayout || targetView === panel.wifiToggleRow || targetView === panel.ethernetRow) {
                    panel.scrollView.scrollTo(0, 0)
                }
                targetView.requestFocus()
            }
        }
    }

    /** Builds the log text only when [level] is enabled; the text is not written anywhere here. */
    private inline fun evaluateLogMessage(level: Int, tag: String, message: () -> Any?) {
        // Nothing is built when the level is not loggable or the tag is blank. A message lambda
        // that throws is turned into a fallback text instead of propagating.
        if (!Logger.isLoggable(level) || tag.isBlank()) return
        runCatching { message()?.toString() ?: "" }
            .getOrElse { "<log message evaluation failed: ${it.message}>" }
    }
}
