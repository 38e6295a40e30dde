/*
 * Backs the launcher's home activity with shared state and entry points that helpers call back
 * into: focus queries on the home screen, overlay gating, USB-insertion popups, top-bar tool
 * launching, the PIN dialog, the overlay-permission hint and background keys. Most methods read
 * the lateinit container and controller, so those must be set before they run, and several guard
 * with isInitialized for that reason. launchTopToolApp writes topTool and fallbackKey, and
 * showPasswordDialog later reads fallbackKey as one of its fallback keys. The companion keeps a
 * volatile instance and resumed flag, so other threads can tell whether a live activity is in the
 * foreground.
 */
package com.sydavex.launcher.app

import app.background.PinInputDialog
import app.boost.overlay.BannerManager
import app.boost.overlay.FirstHomeReveal
import app.boost.overlay.MarqueeOverlayCheck
import app.boost.overlay.UsbPluggedDialog
import app.boot.BootStartupCoordinator
import app.desktop.DesktopBgConfig
import app.filebrowser.StorageVolumes
import app.home.recommend.TaskRunnable2
import app.install.AppDownloadCoordinator
import app.install.SlotAppOpener
import app.iconloader.Decision
import app.iconloader.NetworkSpeedMonitor
import app.launcher.callbacks.AppContainer
import app.launcher.callbacks.InputHandler
import app.launcher.callbacks.LauncherController
import app.launcher.callbacks.LauncherDelayedAction
import app.launcher.callbacks.LauncherResultCallback
import app.launcher.callbacks.LauncherTask
import app.launcher.callbacks.LogFormat
import app.launcher.callbacks.NavCallbacks
import app.launcher.callbacks.PinConfirmCallback
import app.launcher.callbacks.ShortcutReplacer
import app.launcher.callbacks.UsbIndicatorScanTask
import app.numeric.isActivityAlive
import app.packages.PackageInfoCache
import app.screensaver.IdleTimer
import app.ui.misc.SwipeGestureDetector
import app.ui.misc.ToastHelper

import android.app.Activity
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.os.Build
import android.os.Parcelable
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.ViewParent
import com.sydavex.launcher.core.log.Logger
import com.sydavex.launcher.domain.LauncherScreen
import com.sydavex.launcher.domain.LauncherState
import com.sydavex.launcher.domain.PageTurnStyles
import com.sydavex.launcher.domain.TopTool
import com.sydavex.launcher.platform.ConfiguredAppClick
import com.sydavex.launcher.platform.download.AppDownloadSurface
import com.sydavex.launcher.platform.wallpaper.LauncherWallpaperHost
import com.sydavex.launcher.ui.TvScreenScaler
import com.sydavex.launcher.ui.home.HomeScreen
import com.sydavex.launcher.ui.home.HomeTopBar
import com.sydavex.launcher.ui.home.NetSpeedHud
import com.sydavex.launcher.ui.lock.DeviceLockOverlay
import com.sydavex.launcher.ui.screensaver.ScreensaverView
import com.sydavex.launcher.ui.settings.AboutUsScreen
import java.util.concurrent.CopyOnWriteArrayList

// Excerpt of the launcher's main activity: its state fields, the USB-intent
// handling, top-tool launching, dialogs, and the about-us screen. The rest of
// the class lives in other files. Members used here and declared there:
//   fun onBackPressed()
//   fun isDialogShowing(): Boolean
class LauncherActivity : Activity() {
    lateinit var container: AppContainer
    lateinit var controller: LauncherController
    lateinit var scaler: TvScreenScaler

    private var rootLayout: RootLayout? = null
    private var wallpaperHost: LauncherWallpaperHost? = null
    private var desktopPresenter: FirstHomeReveal? = null
    private var homeScreen: HomeScreen? = null

    private var netSpeedHud: NetSpeedHud? = null
    private var deviceLockOverlay: DeviceLockOverlay? = null

    private var screensaverView: ScreensaverView? = null
    private var idleTimer: IdleTimer? = null

    /**
     * Set elsewhere and cleared by resetScreensaverPending, which then reschedules the idle timer.
     */
    private var focusLocked = false
    /**
     * Written by launchTopToolApp on a LAUNCH decision and cleared again if the package cannot be
     * launched.
     */
    private var topTool: TopTool? = null
    private var fallbackKey: String? = null

    /**
     * Copies desktopFlag each time refreshHome rebinds the home screen.
     */
    private var homeEntryPending = false
    /**
     * Kept so that a newer USB popup can dismiss the one still showing before it opens.
     */
    private var usbDialog: UsbPluggedDialog? = null
    // 上次弹出 U 盘提示的 uptime。
    private var lastUsbPopupAt = 0L

    private lateinit var usbReceiver: UsbReceiver

    private var desktopFlag = false
    private var backgroundFlag = false
    private var bootDone = false
    /**
     * One-shot guard for startUsbScan; once true, no further scan thread is started.
     */
    private var dismissed = false
    private var homeReady = false
    private var currentDesktopFlag: Boolean = true
    private var createdAt = 0L

    private var overlayView: View? = null
    private var currentState: LauncherState? = null
    private var navCallbacks: NavCallbacks? = null
    private var shortcutReplacer: ShortcutReplacer? = null
    private var backgroundWrite: BootStartupCoordinator? = null

    private lateinit var recentSwipeDetector: SwipeGestureDetector
    private lateinit var desktopStateHolder: Lazy<*>
    private lateinit var networkSpeedMonitor: NetworkSpeedMonitor
    private lateinit var bootTask: LauncherTask

    private val pendingConsumerModes = CopyOnWriteArrayList<Int>()
    private val pendingKeys = CopyOnWriteArrayList<String>()
    private val pendingTasks = ArrayList<Runnable>()

    private val keyDispatcher = InputHandler(this)

    /**
     * True only when a focusable node for the key exists and it, or a child of it, holds focus;
     * false when the home screen is not built yet.
     */
    fun isFocusOn(key: String): Boolean {
        val homeScreen = homeScreen ?: return false
        val realKey = homeScreen.resolveFocusKey(key)
        // 先按解析后的键找节点，找不到再用原键。
        val focusNode = homeScreen.focusEngine
            .findFocusableNode(realKey)?.view
            ?: homeScreen.focusEngine.findFocusableNode(key)?.view
        // Three checks are combined, so a container whose child is focused also counts as focused.
        return focusNode?.let { it.hasFocus() || it.isFocused || homeScreen.findFocus() === it } ?: false
    }

    /**
     * True when some view has focus and neither is the home screen itself nor lies anywhere under
     * it.
     */
    fun hasFocusOutsideHome(): Boolean {
        val homeScreen = homeScreen ?: return false
        val focus = currentFocus ?: return false
        // Walks up from the focused view's parent; the loop ends either at the home screen or at
        // the root, where the parent is null.
        var ancestor: ViewParent? = focus.parent
        while (ancestor != null && ancestor !== homeScreen) {
            val currentAncestor = ancestor
            ancestor = currentAncestor.parent
        }
        // Ancestor equal to the home screen means the focus is inside home, so the result is
        // false.
        return ancestor !== homeScreen && focus !== homeScreen
    }

    /**
     * Order matters: a finished boot wins over everything, and an open dialog counts as an overlay
     * before any startup check is made.
     */
    fun isOverlayActive(): Boolean {
        if (bootDone) return false
        if (isDialogShowing()) return true
        // While the startup gate is running but not finished the answer is false; once finished,
        // only a showing marquee counts, unless the controller is still missing, which counts as
        // active.
        if (::container.isInitialized && container.startupGate.started.get()) {
            if (!container.startupGate.finished.get()) return false
            if (!::controller.isInitialized) return true
            return MarqueeOverlayCheck.isShowing(controller.state.desktopState.marquee)
        }
        // Reached when the container is not ready or the gate never started, so it is treated as
        // still covered.
        return true
    }

    /**
     * Reads the current dock layouts and lets PageTurnStyles combine the chosen style with the
     * enabled flag into one style string.
     */
    fun currentPageTurnStyle(): String {
        val state = container.dockRepository.currentLayouts()
        return PageTurnStyles.normalize(state.pageAnimationStyle, state.pageAnimationEnabled)
    }

    fun showToast(text: String) {
        ToastHelper.show(this, text)
    }

    /**
     * Shows at most one USB-inserted dialog. It is skipped while locked, in the background, when
     * the top bar refuses popups, or while the file manager is open.
     */
    fun handleUsbIntent(intent: Intent?) {
        if (container.lockManager.isLocked) return
        if (!resumed) return
        if (!HomeTopBar.canShowPopup(this)) return
        if (::controller.isInitialized && controller.state.screen == LauncherScreen.FILE_MANAGER) return
        // Both device uptime and time since the application started must be at least 50 s. For
        // example, uptime 120 000 ms with the app started at 100 000 ms gives sinceStart 20 000
        // ms, so the popup is suppressed.
        val elapsedRealtime = SystemClock.elapsedRealtime()
        val sinceStart = elapsedRealtime - LauncherApplication.startElapsedTime
        // 开机后 50 秒内不弹 U 盘提示。
        if (elapsedRealtime >= 50000L && sinceStart >= 50000L) {
            // The popup check is repeated here, and resumed is checked again next, because state
            // may have changed since the top of the method.
            if (HomeTopBar.canShowPopup(this)) {
                // Uptime clock for throttling: last 10 000 and now 12 500 give a 2 500 ms gap
                // under 4 000, so nothing is shown. A last value of 0 means no popup has been
                // shown yet.
                val now = SystemClock.uptimeMillis()
                val last = lastUsbPopupAt
                // 4 秒内不重复弹出。
                if ((last <= 0L || now - last >= 4000L) && resumed) {
                    lastUsbPopupAt = now
                    // Closes any dialog still open so only one popup is ever visible.
                    usbDialog?.takeIf { it.isShowing }?.dismiss()
                    // The device name is only taken from attach intents; other actions rely on the
                    // data path and the volume list.
                    val deviceName = if (intent != null &&
                        intent.action == "android.hardware.usb.action.USB_DEVICE_ATTACHED"
                    ) {
                        val device = intent.getParcelableExtra<Parcelable>("device")
                        StorageVolumes.deviceLabel(device as? UsbDevice)
                    } else {
                        null
                    }
                    val path = intent?.data?.path
                    // Only removable volumes are kept, as (path, label) pairs, for the label
                    // fallbacks below.
                    val volumes = StorageVolumes.list(this)
                        .filter { it.removable }
                        .map { Pair(it.path, it.label) }
                    // 去掉盘符前缀和括号里的盘符。
                    var label = deviceName?.trim()
                        ?.replace(Regex("^[A-Za-z]\\s*[:\uff1a]\\s*"), "")
                        ?.replace(Regex("\\s*[\uff08(]\\s*[A-Za-z]\\s*[:\uff1a]\\s*[\uff09)]$"), "")
                        ?.trim()
                        ?.takeIf { it.isNotEmpty() && it != "null" }
                        ?: ""
                    // Fallback order is a volume matching the intent path, then the first
                    // removable volume, then the fixed default. A label such as "E: Disk (E:)" is
                    // cleaned to "Disk", and a literal "null" counts as empty.
                    if (label.isBlank()) {
                        val trimmedPath = path?.trim() ?: ""
                        val matchedLabel = if (!trimmedPath.isBlank()) {
                            // A match is an equal path, the intent path inside the volume, or the
                            // volume inside the intent path. For example, "/storage/A1/dir"
                            // matches the volume "/storage/A1".
                            volumes.firstOrNull { (volumePath, _) ->
                                trimmedPath == volumePath ||
                                    trimmedPath.startsWith("$volumePath/") ||
                                    volumePath.startsWith("$trimmedPath/")
                            }?.second?.trim()
                                ?.replace(Regex("^[A-Za-z]\\s*[:\uff1a]\\s*"), "")
                                ?.replace(Regex("\\s*[\uff08(]\\s*[A-Za-z]\\s*[:\uff1a]\\s*[\uff09)]$"), "")
                                ?.trim()
                                ?.takeIf { it.isNotEmpty() && it != "null" }
                        } else {
                            null
                        }
                        label = matchedLabel
                            ?: volumes.firstOrNull()?.second?.trim()
                                ?.replace(Regex("^[A-Za-z]\\s*[:\uff1a]\\s*"), "")
                                ?.replace(Regex("\\s*[\uff08(]\\s*[A-Za-z]\\s*[:\uff1a]\\s*[\uff09)]$"), "")
                                ?.trim()
                                ?.takeIf { it.isNotEmpty() && it != "null" }
                            ?: "U盘存储"
                    }
                    // The dialog gets a LauncherDelayedAction with mode 0 and is stored so the
                    // next popup can close it.
                    usbDialog = UsbPluggedDialog(this, label, LauncherDelayedAction(this, 0)).also { it.show() }
                }
            }
            // Once the cooldown has passed, the method always returns here, whether or not a
            // dialog was shown.
            return
        }
        // This branch is reached only during the cooldown and only with verbose logging; if
        // building the message throws, the failure text is formatted in its place.
        if (Logger.isLoggable(2)) {
            "LauncherActivity".isBlank()
            val result = runCatching {
                "Boot startup cooldown (uptime=${elapsedRealtime}ms, duration=${sinceStart}ms < 50s), suppress USB popup"
            }
            val failure = result.exceptionOrNull()
            val message = if (failure != null) {
                LogFormat.appendFailure(failure, StringBuilder("<log message evaluation failed: "), '>')
            } else {
                result.getOrNull()
            }
        }
    }

    /**
     * Rebinds desktop state whenever both the home screen and the controller exist, but only posts
     * the follow-up task when the current screen is HOME.
     */
    fun refreshHome() {
        val home = homeScreen ?: return
        if (!::controller.isInitialized) return
        homeEntryPending = desktopFlag
        home.bindDesktopState(controller.state.desktopState)
        val currentScreen = controller.state.screen
        if (currentScreen != LauncherScreen.HOME) return

        // Posted rather than run at once, so it runs after the view has handled the new binding.
        home.post(TaskRunnable2(this, 14, home))
    }

    /** 在后台守护线程中扫描 U 盘指示，只启动一次。 */
    fun startUsbScan() {
        // dismissed is set before the thread starts, so a second call returns here even if the
        // first scan is still running.
        if (isFinishing || isDestroyed || dismissed) return
        dismissed = true
        val t = Thread(UsbIndicatorScanTask(applicationContext, this), "UsbIndicatorScan")
        // A daemon thread does not keep the process alive when the scan is still running.
        t.isDaemon = true
        t.start()
    }

    /**
     * Does nothing unless focusLocked is set, and rearms the idle timer only when no screensaver
     * view is present.
     */
    fun resetScreensaverPending() {
        if (!focusLocked) return
        focusLocked = false
        idleTimer?.let { if (screensaverView == null) it.reschedule() }
    }

    /** 显示「关于我们」页，返回时走 onBackPressed。 */
    fun showAboutUs() {
        // The back callback routes through onBackPressed, so leaving this screen follows the
        // activity's normal back handling.
        val screen = AboutUsScreen(this) { onBackPressed() }
        scaler.setDesignView(screen)
    }

    companion object {
        private const val PREF_KEY_OVERLAY_PERMISSION_PROMPTED = "overlay_permission_prompted"

        /**
         * Volatile so that background threads see the latest activity; read through
         * instanceSnapshot, which drops it when isActivityAlive rejects it.
         */
        @Volatile private var instance: LauncherActivity? = null
        internal val instanceSnapshot: LauncherActivity? get() {
            val current = instance
            return current?.takeIf { isActivityAlive(it) }
        }
        /**
         * Only the class itself writes this; handleUsbIntent and isActiveForeground read it.
         */
        @Volatile var resumed: Boolean = false
            private set

        /** 实例存活且处于前台时为 true。 */
        val isActiveForeground: Boolean get() {
            val activity = instance ?: return false
            return isActivityAlive(activity) && resumed
        }

        /**
         * Finds the top-tool config whose topToolKey equals storedUrl and decides between waiting,
         * launching and installing. A blank package shows missingHint instead.
         */
        private fun launchTopToolApp(
            activity: LauncherActivity,
            tool: TopTool,
            storedUrl: String,
            missingHint: String,
            fallbackTitle: String
        ) {
            val desktopState = activity.container.preferences.desktopConfig()
            val config = desktopState.topTools.firstOrNull { it.topToolKey == storedUrl }
            // Both branches give the trimmed package name, or an empty string when no config
            // matches.
            val primaryPackage = when (tool) {
                TopTool.CAST -> config?.packageName?.trim().orEmpty()
                else -> config?.packageName.orEmpty().trim()
            }
            val remoteInfo = AppDownloadCoordinator.getRemoteInfo(primaryPackage)
            val downloadState = AppDownloadCoordinator.getDownloadState(primaryPackage, null)
            val title = config?.label?.takeIf { it.isNotBlank() } ?: fallbackTitle
            val configuredUrl = config?.downloadUrl
            val configuredVersion = config?.versionCode ?: 0L
            val isInstalled = PackageInfoCache.isPackageInstalled(activity, primaryPackage)
            val isDownloading = downloadState != null
            val progress = downloadState?.progress ?: 0
            val remoteUrl = remoteInfo?.downloadUrl
            val remoteVersion = remoteInfo?.versionCode ?: 0L
            val packageName = primaryPackage.trim()
            val decision = if (packageName.isBlank()) {
                null
            } else {
                val displayTitle = title.trim().ifBlank { packageName }
                // Priority is download in progress, then installed, then install, so an installed
                // app that is being re-downloaded still waits.
                val action = when {
                    isDownloading -> ConfiguredAppClick.Action.WAIT_DOWNLOAD
                    isInstalled -> ConfiguredAppClick.Action.LAUNCH
                    else -> ConfiguredAppClick.Action.INSTALL
                }
                when (action) {
                    ConfiguredAppClick.Action.WAIT_DOWNLOAD ->
                        Decision(ConfiguredAppClick.Action.WAIT_DOWNLOAD, packageName, displayTitle, progress = progress)
                    ConfiguredAppClick.Action.LAUNCH ->
                        Decision(ConfiguredAppClick.Action.LAUNCH, packageName, displayTitle)
                    ConfiguredAppClick.Action.INSTALL -> {
                        // 配置里的下载地址为空时改用远端信息。
                        val downloadUrl = configuredUrl?.trim().orEmpty()
                            .ifBlank { remoteUrl?.trim().orEmpty() }
                        // The configured version wins only when positive: configured 0 with remote
                        // 57 gives 57.
                        val versionCode = if (configuredVersion > 0L) configuredVersion else remoteVersion
                        Decision(ConfiguredAppClick.Action.INSTALL, packageName, displayTitle, downloadUrl, versionCode)
                    }
                }
            }
            if (decision == null) {
                activity.showToast(missingHint)
                return
            }
            when (decision.action) {
                ConfiguredAppClick.Action.LAUNCH -> {
                    // The tool and its key are recorded first and rolled back if the icon provider
                    // reports the package cannot be launched.
                    activity.topTool = tool
                    activity.fallbackKey = HomeTopBar.findToolKey(activity.controller.state.desktopState, tool)
                        ?: activity.fallbackKey
                    if (!activity.container.iconProvider.canLaunch(decision.packageName)) {
                        activity.topTool = null
                        activity.fallbackKey = null
                        activity.showToast(activity.getString(R.string.app_cannot_launch))
                    }
                }
                ConfiguredAppClick.Action.INSTALL -> {
                    // The install request is tagged with storedUrl and the top-bar surface;
                    // PinConfirmCallback gets the tool and decision for the grant step.
                    SlotAppOpener.enqueueInstall(
                        activity,
                        request = SlotAppOpener.Request(
                            packageName = decision.packageName,
                            title = decision.title,
                            downloadUrl = decision.downloadUrl,
                            versionCode = decision.versionCode,
                            projection = AppDownloadSurface.TOP_BAR,
                            triggerTag = storedUrl
                        ),
                        onGrantApp = PinConfirmCallback(activity, tool, decision, 0)
                    )
                }
                // A download is already running, so a click does nothing more.
                ConfiguredAppClick.Action.WAIT_DOWNLOAD -> Unit
            }
        }

        /** 回落键依次取 PIN_LOCK、SETTINGS 的工具键、fallbackKey、当前焦点键。 */
        private fun showPasswordDialog(activity: LauncherActivity) {
            val state = activity.controller.state
            // The chosen key is handed to LauncherResultCallback with mode 1, and may be null if
            // every source is missing.
            val PIN_LOCK = HomeTopBar.findToolKey(state.desktopState, TopTool.PIN_LOCK)
                ?: HomeTopBar.findToolKey(state.desktopState, TopTool.SETTINGS)
                ?: activity.fallbackKey
                ?: activity.controller.state.focusedKey
            val title = "输入新的 4 位密码"
            PinInputDialog(
                activity = activity,
                title = title,
                callback = LauncherResultCallback(activity, 1, PIN_LOCK)
            ).show()
        }

        /**
         * Shows the marquee banner first, then, only when every condition holds, schedules a
         * one-time prompt 2.8 s later.
         */
        private fun promptOverlayPermission(activity: LauncherActivity) {
            if (!activity::controller.isInitialized) return
            val marquee = activity.controller.state.desktopState.marquee
            BannerManager.show(
                activity = activity,
                prefs = activity.container.preferences,
                marquee = marquee.revision,
                marqueeConfig = marquee.textMarquee,
                hasActiveOverlay = activity.isOverlayActive(),
                allowDesktopSticker = false
            )
            val scopeConfig = marquee.textMarquee
            // The SDK check comes before canDrawOverlays, which needs API 23. The stored flag
            // keeps the hint from repeating once it has been recorded.
            val needsGlobalOverlayHint = scopeConfig.enabled &&
                scopeConfig.content.isNotBlank() &&
                scopeConfig.displayScope == "global" &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                !Settings.canDrawOverlays(activity) &&
                !activity.container.preferences.prefs.getBoolean(PREF_KEY_OVERLAY_PERMISSION_PROMPTED, false) &&
                !activity.isOverlayActive() &&
                !activity.isDialogShowing()
            if (!needsGlobalOverlayHint) return
            // Delayed on the decor view, so it runs on the UI thread only while the window is
            // attached.
            activity.window.decorView.postDelayed(LauncherTask(activity, 8), 2800L)
        }

        /**
         * Builds a key that changes whenever any background field changes. The image comes from
         * the remote image, then the local path, then the colour.
         */
        private fun buildAppKey(themeId: String, content: DesktopBgConfig): String {
            val bgValue = content.bgImage.trim()
                .ifBlank { content.localImagePath.trim() }
                .ifBlank { content.bgColor.trim() }
            // For example, theme " t1 " with an empty remote image and local path "/a.png" yields
            // "t1|<bgType>|/a.png|<start>|<end>|<angle>".
            return "${themeId.trim()}|${content.bgType}|$bgValue|${content.gradientStart}|${content.gradientEnd}|${content.gradientAngle}"
        }
    }
}
