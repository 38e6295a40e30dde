/*
 * Keeps the launcher's screen state, desktop configuration snapshots and many boot, dialog and
 * focus flags as mutable fields. Callback objects are built with this activity and an integer, and
 * are posted to the UI thread or the decor view. Store, snapshot and download listeners always
 * switch to the UI thread before acting. USB and storage broadcasts go through one receiver that
 * tracks storage presence and debounces refreshes. Focus-return pins set through the companion
 * last for 8000 ms at a time, and a self-reposting runnable clears them. The companion holds a
 * volatile instance reference and a resumed flag, so other code can check liveness.
 */
package com.sydavex.launcher.app

import actions.KeyedTask
import app.analytics.AnalyticsManager
import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.hardware.usb.UsbDevice
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.view.Choreographer
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import app.home.recommend.SwitchLambda
import app.iconloader.DispatchRunnable
import app.background.FileSelectRunnable
import app.background.PinInputDialog
import app.background.ThemeDispatchLambda
import app.boost.BoostPreparation
import app.boost.BoostResult
import app.boost.overlay.ActionMenuDialog
import app.boost.overlay.BannerManager
import app.boost.overlay.FirstHomeReveal
import app.boost.overlay.MarqueeGlobalOverlay
import app.boost.overlay.MarqueeLayout
import app.boost.overlay.ShortcutAction
import app.boost.overlay.SplashDialog
import app.boost.overlay.SurfaceHideCallback
import app.boost.overlay.UsbPluggedDialog
import app.boot.BootMonitor
import app.boot.BootStartupCoordinator
import app.boot.ExitGuard.ExitGuardHolder
import app.boot.ExternalDeviceCheck
import app.boot.PreemptController
import app.boot.StorageMountWatcher
import app.boot.UsbInsertNotifier
import app.desktop.DesktopBgConfig
import app.desktop.DesktopBrandConfig
import app.desktop.DesktopHomeSync
import app.desktop.DesktopMarqueeSnapshot
import app.desktop.DesktopSlotItem
import app.desktop.DesktopState
import app.desktop.DesktopSubScreenSnapshot
import app.desktop.DesktopTopBarConfig
import app.desktop.KtvModule
import app.desktop.ResultIgnoringLambda
import app.desktop.DesktopWidgetInstance
import app.desktop.TextMarqueeConfig
import app.filebrowser.StorageVolumes
import app.home.recommend.MainThreadTask
import app.home.recommend.TaskRunnable
import app.home.recommend.TaskRunnable2
import app.iconloader.Decision
import app.iconloader.NetworkSpeedMonitor
import app.install.AppDownloadCoordinator
import app.install.SlotAppOpener
import app.launcher.DesktopConfigStore
import app.launcher.PackageChangeMonitor
import app.launcher.callbacks.AllAppsReturnTrace
import app.launcher.callbacks.AppContainer
import app.launcher.callbacks.InputHandler
import app.launcher.callbacks.LauncherController
import app.launcher.callbacks.LauncherDelayedAction
import app.launcher.callbacks.LauncherNavigator
import app.launcher.callbacks.LauncherResultCallback
import app.launcher.callbacks.LauncherSetupTask
import app.launcher.callbacks.LauncherSupplierAction
import app.launcher.callbacks.LauncherTask
import app.launcher.callbacks.LogFormat
import app.launcher.callbacks.LogFormatter
import app.launcher.callbacks.NavCallbacks
import app.launcher.callbacks.PinConfirmCallback
import app.launcher.callbacks.PinEntryHandler
import app.launcher.callbacks.RootFrameCallback
import app.launcher.callbacks.ShortcutReplacer
import app.launcher.callbacks.SwipeGestureHandler
import app.launcher.callbacks.UsbIndicatorScanTask
import app.launcher.callbacks.ZeroPaddingInsetsListener
import app.launcher.theme.ThemePresets
import app.lockscreen.DeviceLockDisplayInfo
import app.lockscreen.LockScreenViews
import app.common.AppUtils
import app.network.UrlResolver
import app.numeric.hasSource
import app.numeric.isActivityAlive
import app.numeric.isHomeScreenOnlyChange
import app.packages.PackageInfoCache
import app.jank.PushServer
import app.platform.AppInfoCache
import app.platform.MediaCodecFilter
import app.platform.ViewApiHelper
import app.remoteimage.RemoteImageLoader
import app.screensaver.IdleTimer
import app.screensaver.ScreensaverManager
import app.session.LaunchSession
import app.session.SessionClock
import app.session.SessionHandler
import app.session.SessionHooks
import app.session.SessionMonitor
import app.tasks.MultiTaskRunnable
import app.ui.misc.DialogTracker
import app.ui.misc.SwipeGestureDetector
import app.ui.misc.TapGuard
import app.ui.misc.ToastHelper
import app.wallpaper.WallpaperUtils
import app.wifi.connection.NetworkAddresses
import app.wifi.connection.NetworkInfoProvider
import app.wifi.connection.WifiEnabler
import com.sydavex.launcher.R
import com.sydavex.launcher.core.log.Logger
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.domain.HomeShortcut
import com.sydavex.launcher.domain.LauncherScreen
import com.sydavex.launcher.domain.LauncherSlotIds
import com.sydavex.launcher.domain.LauncherState
import com.sydavex.launcher.domain.PageTurnStyles
import com.sydavex.launcher.domain.SubScreenModes
import com.sydavex.launcher.domain.TopTool
import com.sydavex.launcher.platform.ConfiguredAppClick
import com.sydavex.launcher.platform.boot.TriggerGroup
import com.sydavex.launcher.platform.download.AppDownloadSurface
import com.sydavex.launcher.platform.wallpaper.LauncherWallpaperHost
import com.sydavex.launcher.ui.TvScreenScaler
import com.sydavex.launcher.ui.apps.AllAppsScreen
import com.sydavex.launcher.ui.common.QrCodeGenerator
import com.sydavex.launcher.ui.focus.FocusListenerRegistry
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import com.sydavex.launcher.ui.home.HomeRenderMode
import com.sydavex.launcher.ui.home.HomeScreen
import com.sydavex.launcher.ui.home.HomeTopBar
import com.sydavex.launcher.ui.home.MarqueeBannerView
import com.sydavex.launcher.ui.home.NetSpeedHud
import com.sydavex.launcher.ui.home.WeatherCityPickerDialog
import com.sydavex.launcher.ui.lock.DeviceLockOverlay
import com.sydavex.launcher.ui.screensaver.ScreensaverView
import com.sydavex.launcher.ui.settings.AboutUsScreen
import com.sydavex.launcher.ui.settings.LauncherSettingsScreen
import com.sydavex.launcher.ui.settings.SettingsDestination
import com.sydavex.launcher.ui.settings.SettingsMenuSync
import com.sydavex.launcher.ui.settings.SettingsSidebar
import com.sydavex.launcher.ui.tools.FileManagerScreen
import com.sydavex.launcher.ui.tools.PinLockScreen
import com.sydavex.launcher.ui.tools.ScreensaverScreen
import com.sydavex.launcher.ui.tools.ThemeScreen
import com.sydavex.launcher.ui.tools.WallpaperScreen
import com.sydavex.launcher.ui.tools.WeatherScreen
import com.sydavex.launcher.ui.tools.filemanager.push.IncomingFilePushHost
import com.umeng.analytics.MobclickAgent
import display.SystemBarHelper
import download.DownloadCatalog
import download.DownloadPrompt
import effects.FirstTopBarLayer
import focus.resetFocusState
import helpers.ActivityRunnable
import helpers.FocusBackgrounds
import insets.InsetsHelper
import interaction.InteractionTracker
import java.io.File
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min
import layout.ThemeLayouts
import lockscreen.qr.LockQrBitmapCallback
import lockscreen.qr.LockQrFallbackCallback
import app.boost.overlay.MediaChecker
import overlay.BootRevealState
import store.TouchRefreshHandler
import ui.views.CursorHelper
import util.IconBitmapCache
import weather.WeatherSnapshot

/**
 * `LauncherActivity` – 启动器主活动。
 */
class LauncherActivity : Activity() {

    /**
     * Holds the most recently pinned home-return key; the pin-clearing runnable resets it to null.
     */
    var focusedTag: String? = null
    var homeShortcuts: List<HomeShortcut>? = null
    /**
     * Uptime in milliseconds when pinShortcutReturnSlot last ran.
     */
    private var focusRestoreTime: Long = 0L
    /**
     * Uptime in milliseconds when pinHomeReturnKey last ran.
     */
    private var focusSavedAt: Long = 0L
    var desktopExtras: Map<String, Any>? = null
    /**
     * The pin-clearing runnable resets this to 0 along with the pending lists.
     */
    private var pinHoldUntil: Long = 0L
    private var desktopBgConfig: DesktopBgConfig? = null
    private var speedMonitor: NetworkSpeedMonitor? = null
    private var brandConfig: DesktopBrandConfig? = null
    private var topBarConfig: DesktopTopBarConfig? = null
    var appItems: List<AppItem>? = null
    var visibleAppItems: List<AppItem>? = null
    private var idleSinceUptime = 0L
    var lastHomeVisible: Boolean? = null
    var lastLaunchKey: String? = null
    var restoring: Boolean = false
    private var marqueeConfig: TextMarqueeConfig? = null
    private var topBarLoading = false
    /**
     * While this is false, every dispatched touch calls finishBoot before anything else.
     */
    var appsLoaded = false
    var activeDialog: SplashDialog? = null
    /**
     * Reset to zero each time the home reveal completes.
     */
    var pendingRetries: Int = 0

    /** 上次检查时是否有 USB 存储设备。 */
    internal var usbStoragePresent = false
    var coldStartPosted: Boolean = false
    var dialogHidden: Boolean = false
    private var skipLaunchAnimation: Boolean = false
    var coldStartFollowupApplied: Boolean = false
    private var coldStartHandled: Boolean = false
    private var topToolKey: String? = null
    private var topToolLabel: String? = null
    private var hasShortcutsBound: Boolean = false
    private var usbDialogOpen = false
    private var storageWatcher: StorageMountWatcher? = null

    /** 重新读取桌面背景配置，并应用到当前状态、壁纸和全部应用页。 */
    private val reloadDesktopBackground: () -> Unit = {
        if (!isFinishing && !isDestroyed && ::wallpaperHost.isInitialized) {
            // Without an initialized controller there is no state to copy, so the reload does
            // nothing.
            if (::controller.isInitialized) {
                val state = controller.state
                val bgConfig = container.preferences.getBgConfig()
                // Only bgConfig changes in the copied state, so the screen passed to the wallpaper
                // host on the next line matches the rendered one.
                render(state.copy(desktopState = state.desktopState.copy(bgConfig = bgConfig)))
                wallpaperHost.applyScreen(state.screen, false)
                allAppsScreen?.applyDesktopState(state.desktopState.copy(bgConfig = bgConfig))
            }
        }
    }

    /**
     * Built on first access, which needs the activity as both context and dispatcher owner.
     */
    private val animationHelper by lazy {
        SwipeGestureDetector(this, VisibleChildKeyDispatcher(this))
    }

    /**
     * Lazily created for the same reason, wrapping this activity in its tap listener.
     */
    private val tapGuard by lazy {
        TapGuard(this, LauncherTapListener(this))
    }

    var firstScreenFlowActive = true

    /**
     * 前台且对应下载未进行时清除待恢复的焦点 slot / key；
     * 否则保留，稍后再检查。
     */
    private val callbacks: Runnable = object : Runnable {
        override fun run() {
            // Pins are cleared only when the activity is resumed and no blocking download exists.
            // Example: resumed, slots [3] pending and a HOME_SHORTCUT download active means keep.
            // With no slots pending, the same download does not block.
            if (resumed &&
                !(pendingKeyCodes.isNotEmpty() &&
                    AppDownloadCoordinator.isDownloadActive(AppDownloadSurface.HOME_SHORTCUT)) &&
                !(pendingKeys.isNotEmpty() &&
                    AppDownloadCoordinator.isDownloadActive(AppDownloadSurface.RECOMMENDATION))
            ) {
                // The message is built only at log level 2. If building it throws, formatFailure
                // produces a bracketed replacement text instead.
                if (Logger.isLoggable(2)) {
                    runCatching { "clear pending shortcut and home return pins" }
                        .getOrElse {
                            LogFormatter.appendFailure(it, StringBuilder("<log message evaluation failed: "), '>')
                        }
                }
                // Clears both lists and the single-value fields together, so no stale slot or key
                // survives. The return stops the reposting loop.
                pendingKeyCodes.clear()
                pendingKeys.clear()
                focusedSlot = null
                focusedTag = null
                pinHoldUntil = 0L
                return
            }
            if (Logger.isLoggable(2)) {
                runCatching {
                    "keep pending focus slots=" + pendingKeyCodes.size + " keys=" + pendingKeys.size +
                        " while inactive or download active"
                }.getOrElse {
                    LogFormatter.appendFailure(it, StringBuilder("<log message evaluation failed: "), '>')
                }
            }
            // Reschedules itself, so the check repeats every 8000 ms until the clearing branch
            // runs.
            window.decorView.postDelayed(this, MAX_FOCUS_RESTORE_WINDOW_MS)
        }
    }
    /**
     * Decor-view runnables posted from onResume; onDestroy removes exactly these and then empties
     * the list.
     */
    val pendingTasks = ArrayList<Runnable>()
    /**
     * The same instance is removed and reposted by the USB receiver, which is what makes the
     * debounce work.
     */
    private val usbStateRefresh = Runnable { refreshUsbState() }

    @Volatile
    private var lastTopBarText: String = ""
    private val refreshHome = LauncherTask(this, 0)
    private val applyPendingFocus = LauncherDelayedAction(this, 3)
    private val refreshTopBar = LauncherTask(this, 1)

    /** USB / 存储挂载事件：刷新 USB 状态；挂载时处理插入，移除时关闭 USB 弹窗。 */
    // ---------------------------------------------------------------------
    // USB 监听与热插拔刷新
    // ---------------------------------------------------------------------
    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Null intents, intents without an action and non-storage events are ignored before
            // any state changes.
            if (intent == null) return
            val action = intent.action ?: return
            if (!ExternalDeviceCheck.isExternalMediaIntent(intent)) return
            val wasPresent = usbStoragePresent
            val present = HomeTopBar.updateReady(this@LauncherActivity)
            usbStoragePresent = present
            // Presence changes trigger an immediate refresh. Example: false to true refreshes,
            // while true to true does not.
            if (wasPresent != present) {
                usbStateRefresh.run()
            }
            val decorView = window.decorView
            // removeCallbacks drops every pending post of this runnable, so a burst of broadcasts
            // leaves only the 700 ms and 1500 ms refreshes of the latest event.
            decorView.removeCallbacks(usbStateRefresh)
            decorView.postDelayed(usbStateRefresh, 700L)
            decorView.postDelayed(usbStateRefresh, 1500L)
            // While the file manager is shown, only the refreshes above happen. There is no
            // insertion handling and no dialog dismissal.
            if (::controller.isInitialized && controller.state.screen == LauncherScreen.FILE_MANAGER) {
                return
            }
            when (action) {
                "android.hardware.usb.action.USB_DEVICE_ATTACHED",
                "android.intent.action.MEDIA_MOUNTED" -> {
                    // Presence is checked again before acting. A foreground activity handles the
                    // intent directly; otherwise only a notification is raised.
                    if (HomeTopBar.updateReady(this@LauncherActivity)) {
                        if (resumed) {
                            handleUsbIntent(intent)
                        } else {
                            UsbInsertNotifier.onUsbInserted(this@LauncherActivity)
                        }
                    }
                }
                "android.intent.action.MEDIA_REMOVED",
                "android.hardware.usb.action.USB_DEVICE_DETACHED",
                "android.intent.action.MEDIA_UNMOUNTED",
                "android.intent.action.MEDIA_EJECT",
                "android.intent.action.MEDIA_BAD_REMOVAL" -> {
                    val dialog = usbDialog
                    // Dismissal happens only when a dialog exists and is showing; removal events
                    // with no open dialog do nothing more.
                    if (dialog != null && dialog.isShowing) {
                        dialog.dismiss()
                    }
                }
            }
        }
    }

    /** 转发给 [usbReceiver]。 */
    /**
     * Receives USB device attach and detach broadcasts. Unlike the media receiver, its filter
     * carries no data scheme.
     */
    private val hardwareUsbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Delegates everything, so both receiver objects share usbStoragePresent tracking and
            // the refresh debounce.
            usbReceiver.onReceive(context, intent)
        }
    }

    /**
     * runOnUiThread runs the action immediately when already on the main thread, and posts it
     * otherwise.
     */
    private val onSubScreenSnapshot: (DesktopSubScreenSnapshot) -> Unit = { snapshot ->
        runOnUiThread(TaskRunnable(this, 26, snapshot))
    }

    private val onAppListChanged: () -> Unit = {
        runOnUiThread(LauncherTask(this, 6))
    }

    private val onShortcutListChanged: () -> Unit = {
        runOnUiThread(LauncherTask(this, 7))
    }

    private val restoreFocus = LauncherDelayedAction(this, 4)

    /**
     * Posting to the decor view defers the work until after the current main-thread message, even
     * when called on the main thread.
     */
    private val onConfigChanged: () -> Unit = {
        window.decorView.post(LauncherDelayedAction(this, 9))
    }

    private var currentText: String = ""
    private val pathPattern: Regex = """/\d{12}/[0-9a-fA-F]{32}/""".toRegex()
    private val prewarmApps = LauncherTask(this, 2)

    private val onDownloadStateChanged: () -> Unit = {
        runOnUiThread(LauncherDelayedAction(this, 11))
    }

    /** 密码锁启用时先弹出密码输入框，否则直接执行 [action]。 */
    fun runWithPin(action: () -> Unit) {
        // When the lock is disabled, the action runs synchronously. Otherwise it is only handed to
        // the dialog through SwitchLambda, which checks the PIN first, and is not called here.
        if (!container.packageLoader.isPinSet()) {
            action()
        } else {
            PinInputDialog(this, "\u8f93\u5165\u5bc6\u7801\u4ee5\u7ee7\u7eed", SwitchLambda(this, action)).show()
        }
    }

    /** Asks for the PIN, then turns the lock off before [action] runs. */
    fun leavePinLock(action: () -> Unit) = runWithPin {
        container.packageLoader.preferences.launcherPrefs.edit().remove("pin_hash").remove("pin_salt").apply()
        action()
    }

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
    /**
     * Read only after an isInitialized check, or inside runCatching, where an uninitialized access
     * just changes the log text.
     */
    lateinit var controller: LauncherController
    /**
     * lateinit: reading it before assignment throws, so applyLockState, which has no isInitialized
     * guard, requires scaler and container to be set first.
     */
    /**
     * Parent of whichever screen view is mounted. A screen counts as shown when its parent is this
     * scaler.
     */
    lateinit var scaler: TvScreenScaler
    private var idleTimer: IdleTimer? = null
    // 上次弹出 U 盘提示的 uptime。
    private var lastUsbPopupAt = 0L
    /**
     * One-shot guard for startUsbScan; once true, no further scan thread is started.
     */
    internal var dismissed = false
    private var homeReady = false
    private var currentDesktopFlag: Boolean = true
    private var createdAt = 0L

    private var overlayView: View? = null
    private var backgroundWrite: BootStartupCoordinator? = null

    private lateinit var recentSwipeDetector: SwipeGestureDetector
    private lateinit var networkSpeedMonitor: NetworkSpeedMonitor
    private lateinit var bootTask: LauncherTask

    private val pendingConsumerModes = CopyOnWriteArrayList<Int>()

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
            .findNode(realKey)?.view
            ?: homeScreen.focusEngine.findNode(key)?.view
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
        if (::container.isInitialized && container.folderStore.started.get()) {
            if (!container.folderStore.attempted.get()) return false
            if (!::controller.isInitialized) return true
            return MediaChecker.hasMedia(controller.state.desktopState.marquee)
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
        val state = container.dockRepository.defaultConfig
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
        if (container.launchQueue.lockVisible) return
        if (!resumed) return
        if (!HomeTopBar.updateReady(this)) return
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
            if (HomeTopBar.updateReady(this)) {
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
                        StorageVolumes.describeUsbDevice(device as? UsbDevice)
                    } else {
                        null
                    }
                    val path = intent?.data?.path
                    // Only removable volumes are kept, as (path, label) pairs, for the label
                    // fallbacks below.
                    val volumes = StorageVolumes.listStorageItems(this)
                        .filter { it.isRemovable }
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
                    // The dialog's open button shows the file manager; it is stored so the
                    // next popup can close it.
                    usbDialog = UsbPluggedDialog(this, label) { controller.showScreen(LauncherScreen.FILE_MANAGER) }.also { it.show() }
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

    /*
     * Switches the launcher between its screens by building or reusing a screen view and handing it to
     * the scaler, either directly through setDesignView or through an animated page-turn transition.
     * showAllApps and showHome are the paired forward and backward paths. Both record the layout key
     * and slide mode in lastDesktopKey and lastSecondary, which decide whether the cached all-apps
     * screen is reused or dropped, and both set pageTurnUntil to mark how long a transition counts as
     * running. The file manager, PIN lock and screensaver screens replace the current view and keep a
     * focus key for the return to home. The companion object holds the current instance and a resumed
     * flag, which ActivityAccess reads.
     */
    lateinit var wallpaperHost: LauncherWallpaperHost

    /**
     * Read at the end of showHome: once it is armed, the first home display sets homeReady, and
     * the reveal runs only if the wallpaper was already ready.
     */
    var desktopPresenter: FirstHomeReveal? = null

    // ---------------------------------------------------------------------
    // 分屏入口视图
    // ---------------------------------------------------------------------
    // Screens
    var homeScreen: HomeScreen? = null
    var allAppsScreen: AllAppsScreen? = null
    var fileManagerScreen: FileManagerScreen? = null
    var settingsScreen: LauncherSettingsScreen? = null

    // State
    /**
     * Screen as of the last render. render reads it as the previous screen to choose transitions
     * and shortcuts. showAllApps treats HOME here as leaving the home screen, even when
     * forceFromHome is false.
     */
    var currentScreen: LauncherScreen? = null
    /**
     * Consumed once by showFileManager, which clears it before posting the file to the new screen.
     */
    var pendingFile: File? = null

    /**
     * These fields down to desktopPrefs cache the desktop state that showHome last displayed, and
     * each showHome call overwrites them.
     */
    var desktopLayoutKey: String? = null
    var displayTitle: String? = null
    var desktopWidgets: List<KtvModule>? = null
    var gridSettings: DesktopBgConfig? = null
    var iconSettings: DesktopBrandConfig? = null
    var lastTheme: DesktopTopBarConfig? = null
    var lastSettings: WeatherSnapshot? = null
    var desktopLabel: String? = null
    var desktopTitle: String? = null
    var desktopPrefs: TextMarqueeConfig? = null
    /**
     * Compared by equality with the next incoming app list, so setApps runs only when the list
     * actually changed.
     */
    var filteredApps: List<AppItem>? = null

    var topBarExpanded: Boolean = false
    var topBarDefaultExpanded: Boolean = false
    var homeVariant: String? = null

    /** Uptime until which a page-turn transition is considered running. */
    var pageTurnUntil = 0L

    /**
     * Layout key and slide mode that the cached allAppsScreen was built for; any mismatch forces a
     * new screen in showAllApps, and a layout mismatch makes showHome drop the cache.
     */
    /**
     * Desktop the cached all-apps panel was built for; a different desktop makes prewarmAllApps
     * discard the panel.
     */
    var lastDesktopKey: String? = null
    var lastSecondary: Boolean? = null

    var fileManagerReturnKey: String? = null
    var activeTopTool: TopTool? = null
    var pinLockReturnKey: String? = null
    /**
     * Holds only non-blank focus keys that do not belong to the top bar or weather area, so the
     * saved position is always a home tile.
     */
    /**
     * Last key chosen by onHomeSlotFocus, including derived keys such as home_all_apps.
     */
    var lastHomeFocusKey: String? = null

    /**
     * Shows the all-apps screen by reusing the cached one when its layout key and slide mode still
     * match and the call is not a restore. When entering from home it resets focus, scroll and
     * rows to the entry position, then animates only if the page-turn style is animated and the
     * slide mode allows it.
     */
    fun showAllApps(state: LauncherState, restoring: Boolean, secondary: Boolean, forceFromHome: Boolean) {
        val start = SystemClock.uptimeMillis()
        var layoutKey = state.desktopState.activeTemplateId
        // A blank key falls back to the default, so a blank key and the default key compare equal
        // against lastDesktopKey.
        if (layoutKey.isBlank()) {
            layoutKey = container.preferences.getActiveTemplateId()
        }
        val fromHome = forceFromHome || currentScreen == LauncherScreen.HOME
        // Home state is saved only on a real departure from home; a restore would overwrite it
        // with the state being restored.
        if (!restoring && fromHome) {
            rememberHomeState(state)
        }
        // The existing screen can be kept when it was built for the same layout and slide mode.
        val canReuse = !restoring && allAppsScreen != null && layoutKey == lastDesktopKey && secondary == lastSecondary
        if (canReuse) {
            // For example, reusing the screen with an unchanged list skips setApps and only
            // reapplies the desktop state.
            if (state.apps != filteredApps) {
                allAppsScreen?.submitApps(state.apps)
            }
            allAppsScreen?.applyDesktopState(state.desktopState)
        }
        // Recorded after the reuse check, so the next call compares against this call's values.
        filteredApps = state.apps
        lastDesktopKey = layoutKey
        lastSecondary = secondary
        val previousHome = homeScreen
        fileManagerScreen = null
        settingsScreen = null
        // The non-null assertion holds because canReuse already required allAppsScreen to be
        // non-null.
        val allApps = if (canReuse) allAppsScreen!! else createAllAppsScreen(state, restoring, secondary)
        allAppsScreen = allApps
        val style = currentPageTurnStyle()
        val animate = PageTurnStyles.isAnimated(style) && fromHome && !restoring &&
            SubScreenModes.usesSecondarySlide(secondary)
        Logger.v {
            "page turn style=$style animate=$animate fromHome=$fromHome canReuse=$canReuse mounted=" +
                "${allApps.parent === scaler} prepMs=${SystemClock.uptimeMillis() - start}"
        }
        previousHome?.pause()
        val focusedKey = state.focusedKey
        // For example, a focused key of "home_top_clock" is not saved, while "tile_3" becomes
        // lastHomeFocusKey.
        if (focusedKey != null && !focusedKey.isBlank() && !focusedKey.startsWith("home_top_") &&
            !focusedKey.startsWith("home_weather")
        ) {
            lastHomeFocusKey = focusedKey
        }
        // Keep key events away from the outgoing home screen.
        previousHome?.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        previousHome?.findFocus()?.clearFocus()
        if (fromHome && !restoring) {
            if (::wallpaperHost.isInitialized) {
                wallpaperHost.setSubScreenSettled(false)
                wallpaperHost.fadeForSubScreen(200L)
            }
            val prepStart = SystemClock.uptimeMillis()
            val entryColumn = state.entryColumn
            // Reset the apps screen to its entry position before it is shown.
            allApps.stopAnimations()
            val requiredRows = allApps.requiredRowCount()
            // A negative required count skips building. For example, with 3 rows required and 3
            // built, the rows are rebuilt, since the test is less-than-or-equal.
            if (requiredRows >= 0 && allApps.builtRowCount <= requiredRows) {
                allApps.buildRows(requiredRows)
            }
            allApps.enterPending = true
            // Entry column is clamped to 0..6; for example, 9 becomes 6 and -2 becomes 0.
            val column = entryColumn.coerceIn(0, 6)
            allApps.anchorColumn = column
            allApps.focusColumn = column
            // Pending focus and scroll runnables are cancelled so that a callback from an earlier
            // visit cannot move focus or scroll after the reset.
            allApps.removeCallbacks(allApps.focusRunnable)
            allApps.removeCallbacks(allApps.scrollRunnable)
            allApps.pendingFocusIndex = -1
            allApps.headerRow.scrollToItem(0, allApps.rowOffset)
            allApps.resetOnEnter = true
            allApps.contentMode = AllAppsScreen.ContentMode.TILE
            allApps.focusedTile = -1
            // Descendant focus stays blocked until onShown restores FOCUS_AFTER_DESCENDANTS, so
            // nothing inside takes focus mid-transition.
            allApps.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            AllAppsScreen.clearRowSelection(allApps)
            allApps.findFocus()?.clearFocus()
            val grid = allApps.recyclerView
            grid.clearFocus()
            val scrollView = allApps.scrollView
            scrollView.setScrollOffset(0)
            // scrollTo is called only when the offset reset left the view off the top, which
            // avoids a needless scroll.
            if (scrollView.scrollY != 0) {
                scrollView.scrollTo(0, 0)
            }
            val manager = grid.layoutManager as? GridLayoutManager
            if (manager != null && manager.findFirstVisibleItemPosition() != 0) {
                manager.scrollToPositionWithOffset(0, 0)
            }
            allApps.applyLayout()
            Logger.v { "page-turn prepareEnter ${SystemClock.uptimeMillis() - prepStart}ms tiles=AllAppsScreen" }
        }
        // Runs either as the transition's finish callback or immediately in the non-animated path,
        // so focus is requested only once the screen is in place.
        val onShown: () -> Unit = {
            allApps.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            if (fromHome && !restoring && ::wallpaperHost.isInitialized) {
                wallpaperHost.setSubScreenSettled(true)
            }
            allApps.requestFocus()
        }
        if (animate) {
            if (!canReuse) {
                allApps.applyLayout()
            }
            previousHome?.freezeForTransition()
            val now = SystemClock.uptimeMillis()
            // The window runs 40 ms past the transition; for example, a 300 ms style started at
            // uptime 1000 gives 1340.
            pageTurnUntil = TvScreenScaler.ScaleMath.getTransitionDuration(style) + now + 40L
            val transitionStart = SystemClock.uptimeMillis()
            scaler.startTransition(
                allApps,
                TvScreenScaler.TransitionDirection.FORWARD,
                true,
                PageTurnStyles.keepsOutgoing(style),
                style,
                isAttached(allApps),
            ) {
                Logger.v { "page-turn done style=$style ${SystemClock.uptimeMillis() - transitionStart}ms" }
                onShown()
            }
        } else {
            if (::wallpaperHost.isInitialized && fromHome && !restoring) {
                wallpaperHost.fadeForSubScreen(0L)
            }
            // Without an animation, the transition window is a fixed 200 ms from now.
            pageTurnUntil = SystemClock.uptimeMillis() + 200L
            scaler.setDesignView(allApps)
            onShown.invoke()
        }
    }

    /**
     * Opens the file manager and stores the focus key for the return to home, preferring the
     * file-manager top-bar entry and otherwise the currently focused key.
     */
    fun showFileManager() {
        settingsScreen = null
        var returnKey = HomeTopBar.findToolKey(controller.state.desktopState, TopTool.FILE_MANAGER)
        if (returnKey == null) {
            returnKey = controller.state.focusedKey
        }
        fileManagerReturnKey = returnKey
        val screen = FileManagerScreen(this) {
            val starter = container.packageObserver
            // ACTION_OPEN_DOCUMENT needs API 19; older devices fall back to ACTION_GET_CONTENT.
            val action = if (Build.VERSION.SDK_INT >= 19) {
                Intent.ACTION_OPEN_DOCUMENT
            } else {
                Intent.ACTION_GET_CONTENT
            }
            val intent = Intent(action)
            intent.type = "*/*"
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            // The flag starts the picker in a new task, as required when the starter does not
            // launch from an activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // When the starter reports failure, a toast says that the device has no file picker
            // available.
            if (!starter.startActivitySafely(intent)) {
                showToast("设备没有可用的文件选择器")
            }
        }
        screen.onExitToHome = {
            val focusKey = HomeTopBar.findToolKey(controller.state.desktopState, TopTool.FILE_MANAGER)
                ?: fileManagerReturnKey
                ?: controller.state.focusedKey
            if (controller.state.screen == LauncherScreen.FILE_MANAGER) {
                controller.returnToHome(focusKey)
            }
        }
        fileManagerScreen = screen
        scaler.setDesignView(screen)
        val file = pendingFile
        if (file != null) {
            pendingFile = null
            screen.post(FileSelectRunnable(screen, file, 1))
        }
    }

    /**
     * Caches the desktop state, builds a new HomeScreen every time and shows it, animating
     * backward only when returning from ALL_APPS in a secondary-slide mode. It then disposes of
     * the old home, binds the state and may preload the apps screen.
     */
    fun showHome(state: LauncherState, restoreFocus: Boolean, previousScreen: LauncherScreen?) {
        desktopLayoutKey = state.desktopState.activeTemplateId
        homeShortcuts = state.shortcuts
        lastPackages = buildSlotBindings(state.desktopState.activeTemplateId)
        appItems = state.apps
        desktopExtras = state.desktopState.slots
        displayTitle = displayTitleFor(state.desktopState)
        desktopWidgets = state.desktopState.ktvModules
        gridSettings = state.desktopState.bgConfig
        iconSettings = state.desktopState.brandConfig
        lastTheme = state.desktopState.topbarConfig
        // The top bar is reset to its initial expansion on every home display; the bar that the
        // new home builds below starts that way.
        val expanded = HomeTopBar.initialExpanded
        topBarDefaultExpanded = expanded
        topBarExpanded = expanded
        homeVariant = container.preferences.getLayoutType()
        lastSettings = state.desktopState.weather
        desktopLabel = state.desktopState.brandConfig.desktopName
        desktopTitle = displayTitle
        desktopPrefs = state.desktopState.marquee.textMarquee
        promptOverlayPermission(this)
        val previousHome = homeScreen
        fileManagerScreen = null
        settingsScreen = null
        // Keeps a cached apps screen in step with the new desktop state so that a later reuse
        // shows current data.
        allAppsScreen?.applyDesktopState(state.desktopState)
        val home = HomeScreen(
            this,
            state,
            container.preferences,
            container.iconCache,
            IconBitmapCache,
            HomeCallbacks(),
        )
        homeScreen = home
        val style = currentPageTurnStyle()
        val animate = PageTurnStyles.isAnimated(style) &&
            previousScreen == LauncherScreen.ALL_APPS &&
            SubScreenModes.usesSecondarySlide(lastSecondary == true)
        val onHomeShown: () -> Unit = {
            home.requestFocus()
        }
        if (animate) {
            home.freezeForTransition()
            val now = SystemClock.uptimeMillis()
            pageTurnUntil = TvScreenScaler.ScaleMath.getTransitionDuration(style) + now + 40L
            scaler.startTransition(
                home,
                TvScreenScaler.TransitionDirection.BACKWARD,
                true,
                false,
                style,
                onComplete = onHomeShown,
            )
        } else {
            scaler.setDesignView(home)
            if (restoreFocus) {
                // After a screen other than THEME, the focus request is posted to run once the
                // view is attached; otherwise focus is requested at once. No focus is requested
                // when restoreFocus is false.
                if (previousScreen != LauncherScreen.THEME && previousScreen != null) {
                    home.post { onHomeShown() }
                } else {
                    onHomeShown()
                }
            }
        }
        // The previous home is disposed of only after its replacement is in place, and never if it
        // is the same instance.
        if (previousHome != null && previousHome !== home) {
            previousHome.dispose()
        }
        bindState(state)
        var layoutKey = state.desktopState.activeTemplateId
        if (layoutKey.isBlank()) {
            layoutKey = container.preferences.getActiveTemplateId()
        }
        // A cached apps screen built for another layout can't be reused.
        if (allAppsScreen != null && lastDesktopKey != layoutKey) {
            allAppsScreen = null
        }
        val allApps = allAppsScreen
        // Preloading is considered only when no apps screen is cached or the cached one is not
        // attached to the scaler.
        if (allApps == null || allApps.parent !== scaler) {
            if (SubScreenModes.usesSecondarySlide(false)) {
                prewarmAllApps(state)
            }
        }
        val reveal = desktopPresenter
        if (reveal != null && reveal.revealing) {
            val revealed = reveal.revealed
            // When the wallpaper is not yet ready, this call only records homeReady.
            if (!revealed && !reveal.homeReady) {
                reveal.homeReady = true
                if (!revealed && reveal.wallpaperReady) {
                    reveal.reveal("wallpaper+home")
                }
            }
        }
    }

    fun showPinLock() {
        // An already active top tool is kept; PIN_LOCK is only a default.
        if (activeTopTool == null) {
            activeTopTool = TopTool.PIN_LOCK
        }
        val returnKey = HomeTopBar.findToolKey(controller.state.desktopState, TopTool.PIN_LOCK)
            ?: HomeTopBar.findToolKey(controller.state.desktopState, TopTool.SETTINGS)
        // The stored return key is replaced only when a top-bar key is found, so an earlier value
        // survives otherwise.
        if (returnKey != null) {
            pinLockReturnKey = returnKey
        }
        settingsScreen = null
        scaler.setDesignView(PinLockScreen(this, container.packageLoader.isPinSet()) { code ->
            val focusKey = HomeTopBar.findToolKey(controller.state.desktopState, TopTool.PIN_LOCK)
                ?: HomeTopBar.findToolKey(controller.state.desktopState, TopTool.SETTINGS)
                ?: pinLockReturnKey
                ?: controller.state.focusedKey
            // With the lock enabled, a nonzero code (turn off) goes home after leavePinLock, and
            // code 0 (change) asks for a new PIN after leavePinLock; with the lock disabled, the
            // new PIN is asked for directly.
            if (container.packageLoader.isPinSet() && code != 0) {
                leavePinLock { controller.returnToHome(focusKey) }
            } else if (container.packageLoader.isPinSet()) {
                leavePinLock { showPasswordDialog(this) }
            } else {
                showPasswordDialog(this)
            }
        })
    }

    fun showScreensaver() {
        // The screensaver's exit callback reuses the back-press handling.
        val screen = ScreensaverScreen(this, container.preferences) { onBackPressed() }
        scaler.setDesignView(screen)
    }

    /*
     * Hosts the launcher's screens inside one activity and swaps the view the scaler shows as the user
     * moves between home, all apps, theme, wallpaper, weather and settings. Each show method records a
     * top-bar tool and a fallback focus key before it builds its screen. That screen's close callback
     * later uses those keys to return focus to the home top bar. A static instance lets other code
     * reach the running activity, and the settings screen can reset session state and schedule a
     * relaunch through AlarmManager.
     */
    /**
     * Latest state. render keeps the old value so isMarqueeOnlyChange can compare old and new.
     */
    var launcherState: LauncherState? = null

    /**
     * The lateinit fields must be assigned before any show method runs, or Kotlin throws
     * UninitializedPropertyAccessException on first access.
     */
    /**
     * Created in onCreate. As a lateinit it throws if anything reads it before onCreate reaches
     * that point.
     */
    lateinit var screensaver: IdleTimer

    lateinit var router: ShortcutReplacer
    var desktopFlag = false
    var bootScheduled = false
    var storageDir: File? = null
    var desktopLabelCache: String? by this::desktopLayoutKey
    var settingsDestination: SettingsDestination? = null
    var openScreensaverSettings: Boolean = false
    var lastActionTime: Long = 0
    /**
     * Written by showThemeScreen and showWallpaperOverlay, then read by resolveScreenKey and
     * passed to returnToHome, so it carries the focus target from opening a screen to closing it.
     */
    /** 解析不到工具对应 key 时的兜底 key。 */
    var fallbackKey: String? = null
    /**
     * Written by launchTopToolApp on a LAUNCH decision and cleared again if the package cannot be
     * launched.
     */
    /**
     * Show methods set this only while it is null, so the first tool entered is kept;
     * resolveScreenKey maps it back to a top-bar key.
     */
    /** 拉起的外部工具，返回桌面时据此恢复焦点。 */
    /**
     * Only NETWORK changes behaviour here: settings back then focuses the network tool instead of
     * the settings tool.
     */
    var topTool: TopTool? = null
    var sessionMonitor: SessionMonitor? = null
    var sessionHandler: SessionHandler? = null

    /**
     * Picks the key to focus when leaving a screen. The parameter fallbackKey shadows the field of
     * the same name, so this.fallbackKey is the stored key and fallbackKey is the caller's.
     * Example: for THEME, if the top bar has no theme key, the result is this.fallbackKey, then
     * this.defaultKey, then the caller's key.
     */
    fun resolveScreenKey(desktopState: DesktopState, screen: LauncherScreen?, fallbackKey: String?): String? {
        // The top bar tool whose key should receive focus when leaving the given screen
        val tool = when (screen) {
            LauncherScreen.FILE_MANAGER -> TopTool.FILE_MANAGER
            LauncherScreen.WALLPAPER -> TopTool.WALLPAPER
            LauncherScreen.THEME -> TopTool.THEME
            // Settings returns to the network tool when that was the tool last entered, because
            // both open this screen.
            LauncherScreen.SETTINGS -> if (this.topTool == TopTool.NETWORK) {
                TopTool.NETWORK
            } else {
                TopTool.SETTINGS
            }
            LauncherScreen.PIN_LOCK -> TopTool.PIN_LOCK
            else -> this.topTool
        }
        // The stored keys are tried only when a tool resolved; with no tool, preferredKey stays
        // null and each branch uses its own fallback.
        val preferredKey = if (tool != null) {
            HomeTopBar.findToolKey(desktopState, tool) ?: this.fallbackKey ?: this.defaultKey
        } else {
            null
        }
        return when (screen) {
            // A null screen yields null even when a tool key exists.
            null -> null
            LauncherScreen.FILE_MANAGER,
            LauncherScreen.WALLPAPER,
            LauncherScreen.THEME,
            LauncherScreen.SETTINGS,
            LauncherScreen.PIN_LOCK
            -> preferredKey ?: this.fallbackKey ?: fallbackKey
            LauncherScreen.ALL_APPS, LauncherScreen.APP_PICKER -> {
                val slotKey = this.defaultSlotKey
                // Returns the slot key whenever it is set, except when it is empty and the
                // caller's key is also empty. Example: slot "" with caller "" gives ""; slot null
                // with caller "k" gives "k".
                if (slotKey != null && !slotKey.isNullOrEmpty() || !fallbackKey.isNullOrEmpty() && slotKey != null) {
                    slotKey
                } else {
                    fallbackKey
                }
            }
            else -> preferredKey ?: this.defaultSlotKey ?: fallbackKey
        }
    }

    fun showWeatherScreen() {
        // Clearing settingsScreen lets restoreFocusAfterDialog act again, since it returns early
        // while a settings overlay is recorded.
        settingsScreen = null
        this.scaler.setDesignView(
            WeatherScreen(this, this.container.screenState.value) { container.deviceInfo.requestSync() }
        )
    }

    fun showThemeScreen() {
        // hasOverlay means the theme screen was opened from settings; in that case the theme tool
        // is not claimed and fallbackKey is left unchanged.
        if (topTool == null && !hasOverlay) {
            topTool = TopTool.THEME
        }
        var toolKey: String? = null
        if (!hasOverlay) {
            toolKey =
                HomeTopBar.findToolKey(controller.state.desktopState, TopTool.THEME)
        }
        if (toolKey != null) {
            fallbackKey = toolKey
        }
        val themeScreen = ThemeScreen(
            this, container.preferences,
            this.container.desktopRepository
        ) { selectedSpec ->
            val themeScreenOpenedFromSettings = hasOverlay
            hasOverlay = false
            settingsDestination = null

            // Focus goes back to the tool that opened the screen: settings when opened from the
            // overlay, otherwise theme.
            val defaultThemeKey =
                if (themeScreenOpenedFromSettings) {
                    HomeTopBar.findToolKey(controller.state.desktopState, TopTool.SETTINGS)
                        ?: fallbackKey
                } else {
                    HomeTopBar.findToolKey(controller.state.desktopState, TopTool.THEME)
                        ?: fallbackKey
                }
            // Dropping the cached template id and desktop fields makes showSettingsScreen rebind
            // the home view for the new theme instead of reusing the old one.
            desktopLabelCache = ""
            desktopLabel = null
            desktopTitle = null
            displayTitle = null
            desktopPrefs = null
            desktopWidgets = null
            allAppsScreen = null
            lastDesktopKey = null
            // The alias is resolved once so that switchTemplate and applyTheme receive the same
            // id.
            val resolvedThemeId = ThemePresets.resolveAlias(selectedSpec.themeId)
            backBlockedUntil = 0L
            controller.switchTemplate(resolvedThemeId, LauncherScreen.HOME, defaultThemeKey)
            this@LauncherActivity.container.desktopLayoutStore.applyCachedTemplate(resolvedThemeId, false)
            // Reload the widget store in the background after the theme switch
            val widgetStore = this@LauncherActivity.container.widgetStore
            // The widget reload is handed to the store's executor rather than run inside the
            // callback.
            widgetStore.executor.execute(TaskRunnable2(widgetStore, 24, ResultIgnoringLambda.booleanSink))
        }
        this.scaler.setDesignView(themeScreen)
    }

    fun showSettingsScreen() {
        // Called first so the screensaver does not cover the settings overlay.
        dismissScreensaver()
        SettingsMenuSync.refreshAsync(container.preferences, this)
        if (topTool == null) {
            topTool = TopTool.SETTINGS
        }

        // Rebinds only when there is no home screen or it was built for a template other than the
        // active one.
        if (!(homeScreen != null && desktopLabelCache == controller.state.desktopState.activeTemplateId)) {
            showHome(controller.state, false, null)
        }

        // Blocking descendant focus on home and clearing its focus keeps key events from reaching
        // home views behind the overlay.
        homeScreen?.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS)
        homeScreen?.findFocus()?.clearFocus()
        // Reattaches home only when it is not already the scaler's child.
        if (homeScreen?.parent != scaler) {
            scaler.setDesignView(homeScreen!!)
        }

        // Destination and screensaver flag are one-shot requests; they are read, then cleared, so
        // a later call does not reopen the same page.
        val requestedDestination = settingsDestination
        val requestedScreensaverSettings = openScreensaverSettings
        settingsDestination = null
        openScreensaverSettings = false
        // The overlay opens when a destination was requested or preferences report a settings
        // entry; otherwise a toast is shown if system settings are unavailable, and focus returns
        // home.
        if (requestedDestination != null || container.preferences.hasSettingsEntry()) {
            val screen = LauncherSettingsScreen(
                this, controller.state.apps, container.preferences,
                container.iconCache, object : LauncherSettingsScreen.SettingsActionListener {
                    override fun onWifiSelected(text: String) {
                        showToast(text)
                    }

                    override fun onWifiBack() {
                        screensaver.reschedule()
                    }

                    override fun onDetailOpened() {
                        // Runtime permissions start at API 23, so older devices restore the panel
                        // directly without asking.
                        if (Build.VERSION.SDK_INT < 23) {
                            settingsScreen?.restoreNetworkPanel()
                        } else {
                            requestPermissions(
                                if (Build.VERSION.SDK_INT >= 33) {
                                    arrayOf(
                                        "android.permission.NEARBY_WIFI_DEVICES",
                                        "android.permission.ACCESS_FINE_LOCATION",
                                        "android.permission.ACCESS_COARSE_LOCATION"
                                    )
                                } else {
                                    arrayOf(
                                        "android.permission.ACCESS_FINE_LOCATION",
                                        "android.permission.ACCESS_COARSE_LOCATION"
                                    )
                                },
                                PERMISSION_REQUEST
                            )
                        }
                    }

                    // Restarts the launcher: it clears per-launch state, schedules a relaunch
                    // alarm and shows a warning toast.
                    override fun onDetailClosed() {
                        val context: Context = this@LauncherActivity
                        val preferences = DesktopConfigStore(context)
                        // The pending flag is set only when a boot startup package is configured,
                        // so that startup can run after the relaunch.
                        if (!preferences.getBootStartupPackage().isBlank()) {
                            preferences.launcherPrefs.edit().putBoolean("boot_startup_pending", true).commit()
                        }
                        preferences.prepareForRestart()
                        // Resets the shared LaunchSession fields so the relaunched process starts
                        // as a first start.
                        LaunchSession.pendingRequest = null
                        LaunchSession.currentKey = ""
                        LaunchSession.firstStart = true
                        LaunchSession.counter = 0
                        LaunchSession.restored = false
                        LaunchSession.lastError = null
                        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
                        if (launchIntent == null) {
                            if (Logger.isLoggable(4)) {
                                "AppRestarter".isBlank()
                                val message = runCatching { "Restart Launch intent not found, cannot restart" }
                                    .getOrElse { "<log message evaluation failed: $it>" }
                            }
                        } else {
                            // NEW_TASK with CLEAR_TASK starts the launch activity in a fresh task
                            // with no old activities left.
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            // FLAG_IMMUTABLE is used only from API 23 up; CANCEL_CURRENT replaces
                            // an earlier pending intent with the same request code.
                            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                            } else {
                                PendingIntent.FLAG_CANCEL_CURRENT
                            }
                            val pendingIntent = PendingIntent.getActivity(context, 100099, launchIntent, flags)
                            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                            // The RTC alarm fires 2500 ms from now, 500 ms after the task posted
                            // below runs at 2000 ms.
                            alarmManager?.set(AlarmManager.RTC, System.currentTimeMillis() + 2500L, pendingIntent)
                            ToastHelper.show(
                                context,
                                "桌面即将自动重启，可能会黑屏几秒钟"
                            )
                            Handler(Looper.getMainLooper()).postDelayed(
                                TaskRunnable(preferences, 28, context),
                                2000L
                            )
                        }
                    }

                    override fun onNetworkRefresh() {
                        // The flag is set before switching to the screensaver screen so the
                        // controller's switch can already see it.
                        backgroundFlag = true
                        controller.showScreen(LauncherScreen.SCREENSAVER)
                    }

                    override fun onScanRequested() {
                        // The toast appears only when the package observer reports no network
                        // availability.
                        if (!container.packageObserver.openNetworkSettings()) {
                            onWifiSelected("设备没有可用的系统网络设置入口")
                        }
                    }

                    override fun onConnectRequested() {
                        // Clears the previous boost result before a new connection attempt.
                        container.appListStore.lastResult = null
                    }

                    override fun onWifiToggled(enabled: Boolean) {
                        setNetSpeedHudVisible(enabled)
                    }

                    override fun prepareBoost(done: (BoostPreparation) -> Unit) {
                        container.appListStore.prepare(done)
                    }

                    // Reports the boost manager's readiness.
                    override fun isWifiEnabled(): Boolean {
                        return container.appListStore.isReady()
                    }

                    override fun executeBoost(done: (BoostResult) -> Unit) {
                        container.appListStore.execute(done)
                    }

                    override fun onSettingsEntryMissing() {
                        if (!container.packageObserver.openSettings()) {
                            onWifiSelected("设备没有可用的系统设置入口")
                        }
                    }
                }, requestedDestination, requestedScreensaverSettings
            )
            // Kept in the field so onDetailOpened can reach it and restoreFocusAfterDialog leaves
            // focus to the overlay.
            settingsScreen = screen
            scaler.setOverlay(screen)
            return
        }
        if (!container.packageObserver.openSettings()) {
            showToast("设备没有可用的系统设置入口")
        }
        controller.returnToHome(fallbackKey)
    }

    fun showWallpaperOverlay() {
        if (topTool == null) {
            topTool = TopTool.WALLPAPER
        }
        // The wallpaper key is tried first, then the stored fallback, then the current focus. The
        // result is written back so later screens can use it.
        val focusKey =
            HomeTopBar.findToolKey(controller.state.desktopState, TopTool.WALLPAPER)
                ?: fallbackKey ?: controller.state.focusedKey
        fallbackKey = focusKey
        settingsScreen = null
        val wallpaperScreen: View = WallpaperScreen(
            this, container.preferences
        ) {
            // The key is resolved again at close time because the desktop state may have changed
            // while the screen was open.
            val state = controller.state
            val focusKey2 = HomeTopBar.findToolKey(
                state.desktopState,
                TopTool.WALLPAPER
            ) ?: fallbackKey ?: state.focusedKey
            // Returns home only if wallpaper is still the current screen, so a late callback
            // cannot pull focus from another screen.
            if (controller.state.screen == LauncherScreen.WALLPAPER) {
                controller.returnToHome(focusKey2)
            }
        }
        scaler.setDesignView(wallpaperScreen)
        // Posting queues the task until the view is attached and laid out.
        wallpaperScreen.post(TaskRunnable(wallpaperScreen, 22, this))
    }

    /**
     * Puts focus back on the current screen after a dialog closes. An explicit key is used before
     * the controller's focused key.
     */
    fun restoreFocusAfterDialog(focusKey: String?) {
        // While the settings overlay is open, it handles its own focus.
        if (settingsScreen != null) {
            return
        }
        val key = focusKey ?: controller.state.focusedKey
        when (controller.state.screen) {
            LauncherScreen.FILE_MANAGER -> fileManagerScreen?.restoreFocus()
            LauncherScreen.ALL_APPS, LauncherScreen.APP_PICKER -> allAppsScreen?.let {
                // Refocuses the tile that last held focus.
                it.focusBannerSlot(it.focusedTile)
            }
            else -> homeScreen?.restoreFocus(key, "dialog-close")
        }
    }

    /*
     * Hosts the launcher's screens and handles three jobs: restoring focus when the user comes back,
     * refreshing the marquee banner, and timing when the app list is mounted and shown.
     * restorePendingFocus reads the pending keys, slots and tool marks stored in this activity's
     * fields and chooses one target on the home screen or the app list. prewarmAppsScreen and
     * scheduleAppsShow pass work to the decor view's message queue through the shared Runnable fields.
     * Those fields stay fixed so that each posted callback can be cancelled before it is posted again.
     * sameBgConfig and sameBrandConfig compare desktop configs, ignoring the remote URL when a local
     * path is set.
     */

    /** 等待延迟显示的应用列表页。 */
    var allAppsPanel: AllAppsScreen? = null

    /** 等待预热挂载的状态。 */
    /**
     * State kept for the delayed prewarm runnable scheduled in prewarmAllApps.
     */
    var pendingPrewarmState: LauncherState? = null

    /**
     * Most recently pinned shortcut slot; reset to null together with pendingKeyCodes.
     */
    /** 待恢复焦点的主页快捷按钮槽位。 */
    /**
     * A null focusedSlot or activeTag matches any slot or tag in the focus checks.
     */
    /**
     * Slot to refocus after a package change, weighed against pendingFocusKey by timestamp.
     */
    var focusedSlot: Int? = null

    /** 待恢复焦点的主页 key。 */
    /**
     * Focus key to restore after a package change. render uses it only when focusSlotAt is later
     * than focusKeyAt and focusedSlot is set, or when focusedSlot is null.
     */
    var pendingFocusKey: String? by this::focusedTag

    /** [pendingFocusKey] 的写入时间，与 [focusedSlotAt] 比较决定恢复哪一个。 */
    var pendingFocusKeyAt: Long by this::focusSavedAt
    /**
     * A larger timestamp means a more recent write: with pendingFocusKeyAt=300 and
     * focusedSlotAt=200 the key wins, and with 100 and 200 the slot wins.
     */
    var focusedSlotAt: Long by this::focusRestoreTime

    /**
     * Copies desktopFlag each time refreshHome rebinds the home screen.
     */
    /** 首次进入主页时走 home-entry 焦点恢复。 */
    var homeEntryPending: Boolean = false

    /**
     * This has the same body as prewarmIdleRunnable, but it is a separate instance, so each
     * posting can be removed on its own; prewarmAppsScreen removes both.
     */
    val prewarmRunnable: Runnable = Runnable {
        pendingPrewarmState?.let { prewarmAppsScreen(it) }
    }

    val prewarmIdleRunnable: Runnable = Runnable {
        pendingPrewarmState?.let { prewarmAppsScreen(it) }
    }

    /**
     * The panel is taken and cleared first, so a second run finds null and does nothing; the
     * screen is shown only if it is still a child of scaler.
     */
    val showAppsRunnable: Runnable = Runnable {
        val screen = allAppsPanel
        allAppsPanel = null
        if (screen != null && screen.parent === scaler) {
            screen.show()
        }
    }

    /**
     * Checks run in a fixed order: an external tool return first, then the home screen (only if
     * settings is not open), then the app list or app picker, and nothing on any other screen.
     */
    fun restorePendingFocus() {
        if (isFinishing || isDestroyed) return
        val tool = topTool
        // The cached keys are cleared even when no key resolves; with a null key, control falls
        // through to normal home handling.
        if (tool != null && (tool == TopTool.CAST || tool == TopTool.CUSTOM_APP)) {
            val key = HomeTopBar.findToolKey(controller.state.desktopState, tool) ?: fallbackKey
            clearReturnTargets()
            if (key != null) {
                val home = homeScreen ?: return
                home.restoreFocus(key, "external-tool-return")
                return
            }
        }
        // If the home screen does not exist yet, this method posts itself again every 48 ms, but
        // only while some focus request is still pending.
        if (controller.state.screen == LauncherScreen.HOME && settingsScreen == null) {
            val home = homeScreen
            if (home == null) {
                // 主页尚未创建，稍后重试
                if (homeEntryPending || pendingFocusKey != null || focusedSlot != null) {
                    window.decorView.postDelayed({ restorePendingFocus() }, 48L)
                }
                return
            }
            // The first entry takes priority over stored keys and slots, and it is consumed even
            // when the home screen already holds content focus.
            if (homeEntryPending) {
                homeEntryPending = false
                if (!home.hasValidFocus()) {
                    home.restoreFocus(null, "home-entry")
                }
                return
            }
            val focusLost = home.isFocusLost()
            val keyAt = pendingFocusKeyAt
            val slotAt = focusedSlotAt
            val slot = focusedSlot
            // 槽位比 key 更新（或没有 key）时优先恢复槽位
            if ((keyAt <= slotAt || pendingFocusKey == null) && slot != null) {
                if (isFocusOn(controller.slotKeyAt(slot))) {
                    home.focusSlot(slot)
                    return
                }
                // Focus is moved only when the slot can take it or the home screen has lost focus,
                // so focus the user has placed elsewhere is kept.
                if (isSlotFocusable(slot) || focusLost) {
                    if (Logger.isLoggable(2)) {
                        runCatching { "restorePendingShortcutFocus slot=$slot" }
                            .getOrElse { "<log message evaluation failed: ${it.message}>" }
                    }
                    home.focusSlot(slot)
                    return
                }
                if (Logger.isLoggable(2)) {
                    runCatching { "skip restorePendingShortcutFocus slot=$slot (user or dialog holds focus)" }
                        .getOrElse { "<log message evaluation failed: ${it.message}>" }
                }
            } else {
                val key = pendingFocusKey
                if (key != null) {
                    // If the key already holds focus, focusKey is still called so the focus
                    // outline is drawn again.
                    if (isFocusOn(key)) {
                        if (Logger.isLoggable(2)) {
                            runCatching { "restorePendingHomeFocus already-on-origin key=$key, asserting outline" }
                                .getOrElse { "<log message evaluation failed: ${it.message}>" }
                        }
                        home.focusKey(key)
                        return
                    }
                    if (shouldRestoreFocus(key) || focusLost) {
                        if (Logger.isLoggable(2)) {
                            runCatching { "restorePendingHomeFocus key=$key" }
                                .getOrElse { "<log message evaluation failed: ${it.message}>" }
                        }
                        home.focusKey(key)
                        return
                    }
                    if (Logger.isLoggable(2)) {
                        runCatching { "skip restorePendingHomeFocus key=$key" }
                            .getOrElse { "<log message evaluation failed: ${it.message}>" }
                    }
                }
            }
            // 焦点已落在焦点引擎管理的 View 上时不再干预
            val focused = home.findFocus()
            if (focused != null) {
                // A view that the focus engine manages already has valid focus, so this path ends
                // here without moving it.
                if (home.focusEngine.reachableNodes().any { it.view === focused }) return
            }
            val focusedKey = controller.state.focusedKey
            if (focusedKey != null) {
                val node = home.focusEngine.findNode(focusedKey)
                if (node != null) {
                    val view = node.view
                    if (view != null && view.isFocused) return
                }
            }
            // This is the last fallback: it restores the controller's focused key, which may be
            // null.
            home.restoreFocus(focusedKey, "activity-resume")
            return
        }
        if (controller.state.screen != LauncherScreen.ALL_APPS) {
            if (controller.state.screen != LauncherScreen.APP_PICKER) return
        }
        allAppsScreen?.let { it.focusBannerSlot(it.focusedTile) }
    }

    /**
     * Clears the paused and hidden flags first, so every call starts from a visible state.
     */
    fun refreshBanner() {
        if (::container.isInitialized) {
            container.statsReporter.dialog?.isShowing
        }
        MarqueeGlobalOverlay.setPaused(false)
        if (!::controller.isInitialized) return
        val marquee = controller.state.desktopState.marquee
        val version = marquee.version
        val preferences = container.preferences
        val config = marquee.textMarquee
        BannerManager.paused = false
        // A disabled config or blank text falls to the end, which hides the banner and still
        // updates the global overlay with the config.
        if (config.enabled) {
            val text = config.content
            if (!text.isBlank()) {
                MarqueeLayout.configure(
                    config,
                    preferences.isMarqueeCompleted(version, text),
                    false,
                    preferences.getMarqueeRemainingCount(text)
                )
                MarqueeGlobalOverlay.showMarquee(this, config)
                // When the marquee layout reports an override, the in-desktop banner stays hidden.
                if (MarqueeLayout.finished) {
                    BannerManager.hide()
                    return
                }
                val globalShown = MarqueeGlobalOverlay.attached && MarqueeGlobalOverlay.overlayView != null
                // 全局浮层已显示时不再显示桌面内横幅
                if (config.displayScope == "global" && globalShown) {
                    BannerManager.hide()
                    return
                }
                // Shows the banner with the stored version, then forces the view visible and
                // starts scrolling.
                BannerManager.show(this, preferences, version, config, false, false)
                BannerManager.bannerView?.visibility = View.VISIBLE
                BannerManager.bannerView?.startOrResume()
                return
            }
        }
        BannerManager.hide()
        MarqueeGlobalOverlay.showMarquee(this, config)
    }

    /**
     * Two nulls are equal because they are the same reference; exactly one null gives false. When
     * a side has a non-blank imagePath, its imageUrl is cleared before comparison, so configs with
     * equal normalized paths but different URLs compare equal.
     */
    fun sameBgConfig(first: DesktopBgConfig?, second: DesktopBgConfig?): Boolean {
        if (first === second) return true
        if (first != null && second != null) {
            // 有本地路径时忽略 imageUrl 再比较
            val firstPath = first.localImagePath
            // The first side keeps its URL only when its path is blank; the second side's inverted
            // condition gives the same result.
            val normalizedFirst = first.copy(
                localImagePath = normalizePath(firstPath),
                bgImage = if (!firstPath.isBlank()) "" else first.bgImage
            )
            val secondPath = second.localImagePath
            return normalizedFirst == second.copy(
                localImagePath = normalizePath(secondPath),
                bgImage = if (secondPath.isBlank()) second.bgImage else ""
            )
        }
        return false
    }

    /**
     * This follows the same rules as sameBgConfig, with logoPath and logoUrl in place of imagePath
     * and imageUrl.
     */
    fun sameBrandConfig(first: DesktopBrandConfig?, second: DesktopBrandConfig?): Boolean {
        if (first === second) return true
        if (first != null && second != null) {
            val firstPath = first.localLogoPath
            val normalizedFirst = first.copy(
                localLogoPath = normalizePath(firstPath),
                logoUrl = if (!firstPath.isBlank()) "" else first.logoUrl
            )
            val secondPath = second.localLogoPath
            return normalizedFirst == second.copy(
                localLogoPath = normalizePath(secondPath),
                logoUrl = if (secondPath.isBlank()) second.logoUrl else ""
            )
        }
        return false
    }

    /**
     * Does nothing when the activity is ending, when secondary slide mode is off, or when the app
     * list is already mounted under scaler.
     */
    fun prewarmAppsScreen(state: LauncherState) {
        if (isFinishing || isDestroyed) return
        if (!SubScreenModes.usesSecondarySlide(false)) return
        val screen = allAppsScreen
        if (screen != null && screen.parent === scaler) return
        val ready = isScreensaverReady()
        // Queued prewarm callbacks and the pending state are cleared even if not ready, so a
        // skipped prewarm is not retried from this call.
        window.decorView.removeCallbacks(prewarmRunnable)
        window.decorView.removeCallbacks(prewarmIdleRunnable)
        pendingPrewarmState = null
        if (ready) {
            val start = SystemClock.uptimeMillis()
            prewarmAllApps(state)
            if (Logger.isLoggable(2)) {
                runCatching { "apps-prewarm hidden-mount ${SystemClock.uptimeMillis() - start}ms" }
                    .getOrElse { "<log message evaluation failed: ${it.message}>" }
            }
        }
    }

    /**
     * Always cancels the delayed show and clears allAppsPanel; with show=true the screen appears
     * at once, but only if it is still the current app list and attached to scaler.
     */
    fun finishPendingAppsShow(screen: AllAppsScreen, show: Boolean) {
        window.decorView.removeCallbacks(showAppsRunnable)
        if (show) {
            allAppsPanel = null
            if (allAppsScreen === screen && screen.parent === scaler) {
                screen.show()
            }
            return
        }
        allAppsPanel = null
    }

    /**
     * A screen not attached to scaler is ignored. When ready, the screen shows at once; otherwise
     * any earlier delayed show is replaced by one for this screen.
     */
    fun scheduleAppsShow(screen: AllAppsScreen) {
        if (screen.parent !== scaler) return
        if (isScreensaverReady()) {
            screen.show()
            return
        }
        val decorView = window.decorView
        decorView.removeCallbacks(showAppsRunnable)
        allAppsPanel = screen
        // showAppsRunnable checks again that the screen is attached after the 280 ms delay,
        // because it may have been detached in the meantime.
        window.decorView.postDelayed(showAppsRunnable, 280L)
    }

    /*
     * Hosts the launcher home screen: it routes every touch through boot completion, a switch into
     * touch-focus mode, and then either a swipe detector on touch devices or the gesture handler on TV
     * devices. It also resolves which app a home slot points to by walking stored slot keys and slot
     * modes. The container is lateinit and is checked before dispatch reads it, while
     * controllerReady and screensaverView decide whether gesture handling runs at all.
     * postDecorCheck debounces one shared decorRunnable, and ActivityAccess exposes the instance only
     * while isActivityAlive accepts it.
     */
    private lateinit var gestureHandler: SwipeGestureHandler
    /**
     * A single instance is kept so that postDecorCheck can cancel the pending post before
     * scheduling it again.
     */
    private val decorRunnable = LauncherTask(this, 4)
    private var secondaryWallpaperPresenter: LauncherWallpaperHost? = null

    var filePushHost: IncomingFilePushHost? = null

    /**
     * Key presses reach the shown device lock first, then NavCallbacks (screensaver wake, idle
     * reset, back block, key-app shortcuts and key-map rules), then InputHandler (back, settings,
     * controller key dispatch);
     * a key that neither takes goes to the window as usual.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // While the device lock is up its overlay takes the keys first, even when a home render
        // under it has taken the focus.
        if (deviceLockOverlay?.takeIf { it.isShown }?.dispatchKeyEvent(event) == true) return true
        if (keyRouter?.handleKeyEvent(event) == true) return true
        // A screen that uses SETTINGS as its menu key takes it before InputHandler opens the settings.
        if (event.keyCode == KeyEvent.KEYCODE_SETTINGS && window.superDispatchKeyEvent(event)) return true
        if (screenRouter?.handleKeyEvent(event) == true) return true
        return super.dispatchKeyEvent(event)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (!appsLoaded) {
            finishBoot()
        }
        // Only ACTION_DOWN counts as activating. On TV devices it also has to come from a
        // touchscreen, so remote or key-driven events never switch focus mode here.
        val activatedFromTouch = event.actionMasked == MotionEvent.ACTION_DOWN &&
            (!AppUtils.isTvDevice(this) || event.hasSource(InputDevice.SOURCE_TOUCHSCREEN))
        if (activatedFromTouch) {
            // The global flag is flipped only once, and every registered listener is notified at
            // that moment. Later touches skip the notification.
            if (!FocusListenerRegistry.enabled) {
                FocusListenerRegistry.enabled = true
                FocusListenerRegistry.listeners.forEach { it.onFocusChanged() }
            }
            // On touch devices, focus is taken from clickable views. Any focus that remains is
            // then dropped, unless an EditText holds it (so typing continues) or a
            // FocusOutlineFrame holds it.
            if (!AppUtils.isTvDevice(this)) {
                AppUtils.clearClickableFocus(window.decorView)
                val interceptorHolder = window.decorView?.findFocus()
                if (interceptorHolder != null && interceptorHolder !is EditText && interceptorHolder !is FocusOutlineFrame) {
                    interceptorHolder.clearFocus()
                }
            }
        }
        // The isInitialized check prevents the lateinit exception before the container is set.
        // While the launch queue is busy, touches skip all gesture handling.
        if (::container.isInitialized && container.launchQueue.lockVisible) return super.dispatchTouchEvent(event)
        // The pull-down refresh only watches the gesture; it never consumes an event.
        refreshHandler?.handleTouchEvent(event)
        // With no controller, or while a screensaver is showing, the platform's normal dispatch
        // handles the event unchanged.
        return if (!controllerReady || screensaverView != null) {
            super.dispatchTouchEvent(event)
        } else if (!AppUtils.isTvDevice(this)) {
            // The detector gets the decor width. When the settings screen is attached (its parent
            // is non-null), events go to desktopStateHolder with a settings forwarder; otherwise
            // gestureHandler receives them.
            animationHelper.onTouchEvent(event, window.decorView.width) { inner ->
                val settings = settingsScreen
                if (settings != null && settings.parent != null) tapGuard.handleTouch(inner, settings, SettingsMotionForwarder(this))
                else gestureHandler.handleTouchEvent(inner) { forwardTouchEvent(this, it) }
            }
        } else {
            // On TV devices, gestureHandler gets the raw event and passes the events it forwards
            // on to forwardTouchEvent.
            gestureHandler
                .handleTouchEvent(event) { forwardTouchEvent(this, it) }
        }
    }

    fun postDecorCheck() {
        val decorView = window.decorView
        // Removing before posting keeps at most one check pending. Repeated calls push it back, so
        // it runs 500 ms after the last call.
        decorView.removeCallbacks(decorRunnable)
        window.decorView.postDelayed(decorRunnable, 500L)
    }

    /**
     * Slot ids carry layout offsets. For example, if 212 is in MINIMAL_MID_SLOTS, midSlot is 212 -
     * 210 = 2, and the keys "minimal_mid_2" are tried. The container must be initialized before
     * this is called.
     */
    fun findAppForSlot(state: LauncherState, slot: Int): AppItem? {
        val lp = state.desktopState.activeTemplateId
        val topSlot = if (slot in LauncherSlotIds.MINIMAL_TOP_SLOTS) slot - 200 else null
        val midSlot = if (slot in LauncherSlotIds.MINIMAL_MID_SLOTS) slot - 210 else null
        val dockSlot = if (slot in LauncherSlotIds.MINIMAL_DOCK_SLOTS) slot - 220 else null
        val weatherIndex = LauncherSlotIds.weatherAppIndex(slot)
        val lingdongTheme = ThemePresets.isLingdongTheme(container.preferences, lp, state.desktopState.layoutType)
        // The home_slot keys are tried first only under the Lingdong theme, and the local tab wins
        // over preferences.
        val runtime = if (lingdongTheme) {
            state.desktopState.slots["home_slot_$slot"]
                ?: container.preferences.getSlot("home_slot_$slot")
        } else {
            null
        }
        // Falls back through the minimal-layout slots, the weather slot and finally the generic slot keys.
        val snackbarManager = runtime
            ?: topSlot?.let { slotIndex -> state.desktopState.slots["minimal_top_$slotIndex"] ?: container.preferences.getSlot("minimal_top_$slotIndex") }
            ?: midSlot?.let { slotIndex -> state.desktopState.slots["minimal_mid_$slotIndex"] ?: container.preferences.getSlot("minimal_mid_$slotIndex") }
            ?: dockSlot?.let { slotIndex -> state.desktopState.slots["minimal_dock_$slotIndex"] ?: container.preferences.getSlot("minimal_dock_$slotIndex") ?: state.desktopState.slots["shortcut_$slotIndex"] ?: container.preferences.getSlot("shortcut_$slotIndex") }
            ?: weatherIndex?.let { weatherSlotIndex -> state.desktopState.slots["home_recommend_app_$weatherSlotIndex"] ?: container.preferences.getSlot("home_recommend_app_$weatherSlotIndex") }
            ?: state.desktopState.slots["shortcut_$slot"] ?: state.desktopState.slots["home_slot_$slot"] ?: container.preferences.getSlot("shortcut_$slot") ?: container.preferences.getSlot("home_slot_$slot")
        // A null item counts as unlocked. For unlocked slots, mode "empty" returns null. Mode
        // "custom" with a bound package looks that package up, while "custom" without a package
        // falls through to the item's own package.
        if (snackbarManager?.isLockedOrCmsLocked != true) {
            if (container.preferences.getShortcutMode(slot, lp) == "empty") return null
            val binding = container.preferences.getShortcutPackage(slot, lp)
            if (container.preferences.getShortcutMode(slot, lp) == "custom" && binding != null) {
                return state.apps.find { it.packageName == binding } ?: container.settingsCache.findAppItem(binding)
            }
        }
        // The item's package is skipped when it is blank or contains the all-apps marker. In that
        // case non-Lingdong themes fall back to the shortcut's first candidate, and getOrNull
        // gives null for slots past the list.
        val packageName = snackbarManager?.packageName?.takeIf { it.isNotBlank() && !it.contains("com.sydavex.launcher.allapps") }
            ?: if (!lingdongTheme) state.shortcuts.getOrNull(slot)?.packageCandidates?.firstOrNull() else null
        return if (packageName != null) {
            // state.apps is searched before settingsCache, and null is returned when neither has
            // the package.
            state.apps.find { it.packageName == packageName } ?: container.settingsCache.findAppItem(packageName)
        } else {
            null
        }
    }


    /*
     * Decides whether the home screen should get focus back for a tag or a slot, and which slot
     * indices must be refreshed after app versions change. Both focus checks pass only when no
     * settings screen is open, the controller is on HOME, focus is not outside home and homeScreen
     * exists. They then accept when the target matches the active tag or slot and either already has
     * focus or the focus engine is not ready or is busy. filterSlotsForState compares the stored
     * appItems with the new state's apps, then resolves each slot's bound packages against the changed
     * set.
     */

    var currentState: LauncherState? = null
    /** 待恢复的焦点 slot。 */
    val pendingKeyCodes = CopyOnWriteArrayList<Int>()

    /**
     * The tag is first resolved through resolveFocusKey, and the raw tag is tried only when the
     * resolved key has no entry. For example, with activeTag "a" and tag "a", a view without focus
     * still restores when the engine is busy, because valid is then false.
     */
    fun shouldRestoreFocus(tag: String): Boolean {
        if (settingsScreen != null) return false
        if (controller.state.screen != LauncherScreen.HOME) return false
        if (hasFocusOutsideHome()) return false
        val home = homeScreen ?: return false
        val key = home.resolveFocusKey(tag)
        val safe = home.focusEngine.findNode(key)
        val view = safe?.view
            ?: home.focusEngine.findNode(tag)?.view
        // This is false when neither lookup finds an entry, so restoring then depends only on the
        // engine being not ready or busy.
        val hasFocus = view?.let { it.hasFocus() || home.findFocus() === it } == true
        val valid = home.isSettled() && !home.isBusy()
        val activeMatches = activeTag == null || activeTag == tag || activeTag == key
        val restore = activeMatches && (hasFocus || !valid)
        if (Logger.isLoggable(2)) {
            // The verbose message is only evaluated here; it is not written anywhere.
            runCatching {
                "download-focus decide key=$tag resolved=$key origin=$hasFocus valid=$valid " +
                    "latest=$activeMatches restore=$restore"
            }.getOrElse { "<log message evaluation failed: ${it.message}>" }
        }
        return restore
    }

    /**
     * This uses the same gates as shouldRestoreFocus. For example, with focusedSlot 3 and slot 3
     * not contained while the engine is ready and idle, the result is false.
     */
    fun isSlotFocusable(slot: Int): Boolean {
        if (settingsScreen != null) return false
        if (controller.state.screen != LauncherScreen.HOME) return false
        if (hasFocusOutsideHome()) return false
        val home = homeScreen ?: return false
        val focusedOk = focusedSlot == null || focusedSlot == slot
        val valid = home.isSettled() && !home.isBusy()
        val contained = home.canFocusSlot(slot)
        return focusedOk && (contained || !valid)
    }

    fun filterSlotsForState(state: LauncherState): Set<Int> {
        val oldItems = appItems
        val oldEmpty = oldItems.isNullOrEmpty()
        val items = oldItems ?: emptyList()
        val oldVersions = items.associateBy({ it.packageName }, { it.versionCode to it.versionName })
        val newVersions = state.apps.associateBy({ it.packageName }, { it.versionCode to it.versionName })
        // A package counts as changed when it was added, removed or had a different versionCode or
        // versionName. If a list repeats a packageName, associateBy keeps the last entry.
        val changed = (oldVersions.keys + newVersions.keys)
            .filter { pkg -> oldVersions[pkg] != newVersions[pkg] }
            .toSet()
        // With no version change, no slot is scanned.
        if (changed.isEmpty()) return emptySet()

        val theme = state.desktopState.activeTemplateId
        val desktop = state.desktopState.layoutType
        // Indices may repeat across these ranges, and the final toSet removes the duplicates.
        val indices = (0..6).toList() + LauncherSlotIds.weatherAppSlots + LauncherSlotIds.MINIMAL_TOP_SLOTS +
            LauncherSlotIds.MINIMAL_MID_SLOTS + LauncherSlotIds.MINIMAL_DOCK_SLOTS + LauncherSlotIds.LINGDONG_MATRIX_SLOTS
        // The live state's slot map wins over the stored preferences.
        fun findBinding(index: Int, prefix: String): DesktopSlotItem? {
            val key = "$prefix$index"
            return state.desktopState.slots[key]
                ?: container.preferences.getSlot(key)
        }
        return indices.filter { index ->
            val targeted = container.preferences.getShortcutPackage(index, theme)
            // The offset applies only when the index lies in MINIMAL_TOP_SLOTS. If 203 is in that
            // range, top is 3 and the lookup key is minimal_top_3. mid and dock work the same way.
            val top = ({ slot: Int ->
                slot
                    .takeIf { index in LauncherSlotIds.MINIMAL_TOP_SLOTS }
            })(index - 200)
            val mid = ({ slot: Int ->
                slot
                    .takeIf { index in LauncherSlotIds.MINIMAL_MID_SLOTS }
            })(index - 210)
            val dock = ({ slot: Int ->
                slot
                    .takeIf { index in LauncherSlotIds.MINIMAL_DOCK_SLOTS }
            })(index - 220)
            val recommended = LauncherSlotIds.weatherAppIndex(index)
            val lingdong = ThemePresets.isLingdongTheme(container.preferences, theme, desktop)
            // Lingdong themes read only home_slot_ keys; other themes try the lookups in this
            // order and use the first non-null binding.
            val binding = if (lingdong) {
                findBinding(index, "home_slot_")
            } else {
                top?.let { findBinding(it, "minimal_top_") }
                    ?: mid?.let { findBinding(it, "minimal_mid_") }
                    ?: dock?.let { findBinding(it, "minimal_dock_") ?: findBinding(it, "shortcut_") }
                    ?: recommended?.let { findBinding(it, "home_recommend_app_") }
                    ?: state.desktopState.slots["shortcut_$index"]
                    ?: state.desktopState.slots["home_slot_$index"]
                    ?: container.preferences.getSlot("shortcut_$index")
                    ?: container.preferences.getSlot("home_slot_$index")
            }
            // Shortcuts are matched by position, and an index past the list gives null.
            val shortcut = state.shortcuts.getOrNull(index)
            val candidates = listOfNotNull(
                targeted,
                binding?.packageName?.takeIf { it.isNotBlank() },
            ) + shortcut?.packageCandidates.orEmpty()
            if (candidates.isEmpty() || candidates.none { it in changed }) return@filter false
            // When old items existed, every affected slot is returned; the checks below run only
            // when the old list was null or empty.
            if (!oldEmpty) return@filter true
            // A locked binding forces the default strategy whatever slotMode says.
            val strategy = if (binding?.isLockedOrCmsLocked == true) "default" else container.preferences.getShortcutMode(index, theme)
            if (strategy == "empty") return@filter false
            if (strategy == "custom") {
                // A custom slot is kept when its targeted package is blank or missing from the new
                // apps.
                return@filter lingdong || targeted.isNullOrBlank() || targeted !in newVersions
            }
            if (lingdong) return@filter true
            val hasImage = listOfNotNull(
                shortcut?.localImagePath,
                shortcut?.iconUrl,
                binding?.localIconPath,
                binding?.localImagePath,
                binding?.icon,
                binding?.image,
            ).any { it.isNotBlank() }
            // A label counts only if it is neither one of these fixed placeholder texts nor
            // matches the pattern with optional trailing whitespace and digits.
            val hasLabel = listOfNotNull(
                binding?.title,
                binding?.targetApp,
                shortcut?.label,
            ).any { label ->
                label.isNotBlank() && label.trim().let { name ->
                    name != "添加应用" && name != "快捷应用" &&
                        name != "添加应用" && !Regex("^快捷应用\\s*\\d*$").matches(name)
                }
            }
            // A slot is kept when it lacks either an image or a real label.
            !hasImage || !hasLabel
        }.toSet()
    }


    /*
     * Runs the launcher's single activity: it builds the device lock overlay, enters the screensaver,
     * shows or hides the network speed HUD, opens the weather city picker and creates the all-apps
     * screen. The companion object exposes the live instance and its foreground flag to code that
     * holds no reference to the activity. Most members share the mutable fields below, so scaler,
     * container and wallpaperHost must be assigned before the methods that use them run.
     * applyLockState, showScreensaverIfIdle and setNetSpeedHudVisible all attach or detach views
     * through scaler, and each clears its cached view (screensaver, HUD) so the next call rebuilds it.
     */

    var dialogOpen = false
    /** 待恢复的桌面返回 key。 */
    /**
     * A thread-safe list: it can be iterated while other threads add or remove entries.
     */
    /**
     * Copy-on-write list, so a loop over it sees a fixed snapshot even if another thread adds keys
     * meanwhile.
     */
    val pendingKeys = CopyOnWriteArrayList<String>()
    var bootCoverRequired = false
    /**
     * Kept so that a newer USB popup can dismiss the one still showing before it opens.
     */
    var usbDialog: UsbPluggedDialog? = null
    /**
     * Set elsewhere and cleared by resetScreensaverPending, which then reschedules the idle timer.
     */
    /**
     * While true, gaining focus does not restart the idle timer.
     */
    var focusLocked = false
    var previousState: LauncherState? = null
    /**
     * Created eagerly with the activity; setNetSpeedHudVisible starts it with a listener and later
     * stops it.
     */
    val appRepository: NetworkSpeedMonitor = NetworkSpeedMonitor()
    /** 设备锁定覆盖层（懒创建） */
    /** 设备锁定态全局遮罩 */
    var deviceLockOverlay: DeviceLockOverlay? = null
    /** 屏保视图（进入屏保时创建） */
    /** 屏保全屏渲染视图 */
    var screensaverView: ScreensaverView? = null
    /** 网速指示器 HUD（懒创建） */
    var netSpeedHud: NetSpeedHud? = null
    /** 进入屏保前持有焦点的视图 */
    @set:JvmName("setFocusedContentView")
    var contentView: View? = null
    /** 路径中连续的斜杠 */
    val pathSlashes = Regex("/+")

    /**
     * With true, it reuses or creates the lock overlay, fills it from
     * container.launchQueue.config, attaches it through scaler and starts a background IP
     * refresh. With false, it may refresh dock data, detaches the overlay and reports the unlock.
     * Every lock call resets the overlay, so calling it twice rebuilds the content instead of
     * stacking it.
     */
    fun applyLockState(locked: Boolean) {
        if (locked) {
            // 进入锁定：先停掉屏保，再收起可能正在显示的弹窗
            dismissScreensaver()
            usbDialog?.takeIf { it.isShowing }?.dismiss()
            // Set to true on every lock, whatever the boot state was before.
            bootDone = true
            activeDialog?.takeIf { it.isShowing }?.dismiss()
            container.statsReporter.onDeviceLocked()

            // Built once and cached in deviceLockOverlay, so later locks reconfigure the same
            // instance.
            val overlay = deviceLockOverlay ?: DeviceLockOverlay(
                this,
                LauncherSupplierAction(this, 0),
                PinEntryHandler(this)
            ).also { deviceLockOverlay = it }

            // 已缓存的公网 IP 无效时先显示占位文字
            val cachedIp = container.preferences.getNetworkPublicIp()
            // A cached value such as a private LAN address fails isPublicIpv4 and shows the
            // placeholder. The raw cachedIp is still passed to the refresh task at the end.
            val cachedPublicIp = if (NetworkAddresses.isPublicIpv4(cachedIp)) cachedIp else "获取中…"
            val config = container.launchQueue.config
            val deviceId = container.itemRepository.getIdentity().deviceId ?: "—"
            // Mode 0 is MODE_PRIVATE. The stored channel is trimmed, and a missing or blank value
            // becomes "default".
            val channel = getSharedPreferences("xile_install_attribution", 0)
                .getString("install_channel", null)
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?: "default"
            val localAddress = NetworkAddresses.getMacAddress()
            val macAddress = NetworkAddresses.getWifiMacAddress(this)
            val info = DeviceLockDisplayInfo(deviceId, channel, cachedPublicIp, localAddress, macAddress)

            // PIN, input field, key buffer and last-input time are reset so keystrokes from an
            // earlier lock session do not carry over.
            overlay.pinCode = config.pinCode
            overlay.hintView.visibility = if (config.showHint) View.VISIBLE else View.GONE
            overlay.clearInput()
            val keyBuffer = overlay.keyBuffer
            keyBuffer.timestamps.clear()
            keyBuffer.windowStart = 0L

            // 亮度百分比限制在 50..100，同时作用于背景色和背景图
            val dim = config.brightness.coerceIn(50, 100) / 100f
            // An unparsable color string makes parseColor throw, and runCatching then falls back
            // to rgb(17,24,39). For example, "#808080" with dim 0.5 becomes rgb(64,64,64).
            val baseColor = runCatching { Color.parseColor(config.backgroundColor) }
                .getOrDefault(Color.rgb(17, 24, 39))
            overlay.setBackgroundColor(
                Color.rgb(
                    (Color.red(baseColor) * dim).toInt().coerceIn(0, 255),
                    (Color.green(baseColor) * dim).toInt().coerceIn(0, 255),
                    (Color.blue(baseColor) * dim).toInt().coerceIn(0, 255)
                )
            )
            val backgroundView = overlay.backgroundImageView
            // Only type "image" with a non-blank address shows the image view. Any other case
            // hides it and clears its bitmap, so an image from a previous lock does not linger.
            if (config.backgroundType == "image" && !config.backgroundImage.isBlank()) {
                backgroundView.visibility = View.VISIBLE
                val matrix = ColorMatrix()
                // Scales red, green and blue by dim and keeps alpha, so the image is dimmed the
                // same way as the background color.
                matrix.setScale(dim, dim, dim, 1f)
                backgroundView.colorFilter = ColorMatrixColorFilter(matrix)
                RemoteImageLoader.load(
                    overlay.context,
                    config.backgroundImage,
                    1920,
                    1080,
                    { bitmap -> ThemeDispatchLambda(9, overlay).invoke(bitmap) }
                )
            } else {
                backgroundView.visibility = View.GONE
                backgroundView.setImageBitmap(null)
            }
            overlay.displayInfo = info

            val frame = overlay.contentFrame
            // Cleared first so that repeated locks replace the template instead of adding to it.
            frame.removeAllViews()
            val context = overlay.context
            val subtitle = config.subtitle
            // Two styles are built inline here. "poster_fullscreen" and "frosted_glass_qr" go to
            // buildTemplate by name, and any other value, including an unknown one, falls back to
            // "classic_shield".
            val content: ViewGroup = when (config.style) {
                "poster_fullscreen" -> LockScreenViews.createLockScreen(context, config, info, "poster_fullscreen")
                "minimal_center" -> {
                    val column = LockScreenViews.createColumn(context, Gravity.CENTER_HORIZONTAL)
                    column.addView(LockScreenViews.createTitle(context, config.title, 72, Color.WHITE))
                    if (!subtitle.isBlank()) {
                        val subtitleView = LockScreenViews.createText(context, config.subtitle, 28, Gravity.CENTER, 0, 16)
                        val subtitleParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                        subtitleParams.topMargin = 16
                        column.addView(subtitleView, subtitleParams)
                    }
                    val panel = MediaCodecFilter.createLinearLayout(context, LinearLayout.VERTICAL, Gravity.CENTER_HORIZONTAL)
                    panel.background = LockScreenViews.roundedBackground(Color.argb(166, 0, 0, 0), 24f)
                    panel.setPadding(48, 26, 48, 26)
                    panel.addView(LockScreenViews.createDeviceInfo(context, config, info, true, false))
                    val panelParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    panelParams.topMargin = 32
                    column.addView(panel, panelParams)
                    val wrapper = FrameLayout(context)
                    wrapper.addView(column, FrameLayout.LayoutParams(1480, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
                    wrapper
                }
                "oriental_classic" -> {
                    val column = LockScreenViews.createColumn(context, Gravity.CENTER_HORIZONTAL)
                    column.background = LockScreenViews.roundedBackground(Color.argb(200, 28, 25, 23), 32f)
                    column.setPadding(56, 44, 56, 44)
                    val badgeParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    badgeParams.gravity = Gravity.CENTER_HORIZONTAL
                    val badgeColor = Color.argb(230, 185, 28, 28)
                    val badge = TextView(context)
                    badge.text = "系统锁定 · 暂停服务"
                    badge.gravity = Gravity.CENTER
                    badge.setTextColor(Color.WHITE)
                    badge.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18f)
                    badge.typeface = Typeface.DEFAULT_BOLD
                    badge.background = LockScreenViews.roundedBackground(badgeColor, 20f)
                    badge.setPadding(28, 8, 28, 8)
                    column.addView(badge, badgeParams)
                    val titleColor = Color.rgb(254, 243, 199)
                    val titleView = LockScreenViews.createTitle(context, config.title, 54, titleColor)
                    val titleParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    titleParams.topMargin = 20
                    column.addView(titleView, titleParams)
                    if (!subtitle.isBlank()) {
                        val subtitleColor = Color.argb(230, 253, 230, 138)
                        val subtitleView =
                            LockScreenViews.createText(context, config.subtitle, 28, Gravity.CENTER, subtitleColor, 0)
                        val subtitleParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                        subtitleParams.topMargin = 14
                        column.addView(subtitleView, subtitleParams)
                    }
                    val infoView = LockScreenViews.createDeviceInfo(context, config, info, true, true)
                    val infoParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    infoParams.topMargin = 24
                    column.addView(infoView, infoParams)
                    val wrapper = FrameLayout(context)
                    wrapper.addView(column, FrameLayout.LayoutParams(1380, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
                    wrapper
                }
                "frosted_glass_qr" -> LockScreenViews.createLockScreen(context, config, info, "frosted_glass_qr")
                else -> LockScreenViews.createLockScreen(context, config, info, "classic_shield")
            }
            frame.addView(content, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

            // 二维码：类型为 image 或内容像图片地址时加载远程图片，否则本地生成
            val qrView = frame.findViewWithTag<View>("lockQr") as? ImageView
            val qrEnabled = config.qrEnabled
            if (qrView != null && qrEnabled) {
                val qrContent = config.qrContent
                if (!qrContent.isBlank()) {
                    val qrType = config.qrType
                    // Type "image" always loads a remote image and type "url" always generates a
                    // code locally. Any other type generates locally unless
                    // QrCodeGenerator.isImageUrl accepts the content, in which case it is loaded
                    // remotely.
                    if (qrType != "image" && (qrType == "url" || !QrCodeGenerator.isImageUrl(qrContent))) {
                        // The last callback argument is 0 here and 1 for the second code, which
                        // ties each result to its own slot.
                        QrCodeGenerator.loadBitmap(qrContent, 512, 2, LockQrBitmapCallback(overlay, qrView, 0))
                    } else {
                        RemoteImageLoader.load(
                            overlay.context,
                            config.qrContent,
                            960,
                            960,
                            LockQrFallbackCallback(overlay, qrView, 0)
                        )
                    }
                }
            }
            val secondQrView = frame.findViewWithTag<View>("lockQr2") as? ImageView
            // The second code needs both the main qrEnabled switch and secondQrEnabled, so turning
            // off the first also hides the second.
            if (secondQrView != null && qrEnabled && config.secondQrEnabled) {
                val secondContent = config.secondQrContent
                if (!secondContent.isBlank()) {
                    val secondType = config.secondQrType
                    if (secondType != "image" &&
                        (secondType == "url" || !QrCodeGenerator.isImageUrl(secondContent))
                    ) {
                        QrCodeGenerator.loadBitmap(secondContent, 512, 2, LockQrBitmapCallback(overlay, secondQrView, 1))
                    } else {
                        RemoteImageLoader.load(
                            overlay.context,
                            config.secondQrContent,
                            960,
                            960,
                            LockQrFallbackCallback(overlay, secondQrView, 1)
                        )
                    }
                }
            }

            // Removes any pending post of tickRunnable before running it right away, so a repeated
            // lock does not leave an earlier queued tick beside the new one.
            overlay.clockHandler.removeCallbacks(overlay.tickRunnable)
            overlay.tickRunnable.run()
            overlay.requestFocus()
            scaler.setLockOverlay(overlay)
            overlay.requestFocus()

            // 后台刷新公网 IP，避免阻塞 UI
            Executors.newSingleThreadExecutor().execute(MultiTaskRunnable(cachedIp, this, cachedPublicIp, overlay, 2))
        } else {
            // The dock check runs only when the overlay is actually attached. The scaler detach
            // and onUnlocked below run on every unlock, even when nothing was shown.
            deviceLockOverlay?.takeIf { it.parent != null }?.let {
                // 解锁时若当前模板解析为 kids_toy，刷新一次 dock 数据
                var dockTemplateId = container.dockRepository.defaultConfig.activeTemplateId
                // A blank dock template id falls back to the template id stored in preferences
                // before the alias is resolved.
                if (dockTemplateId.isBlank()) {
                    dockTemplateId = container.preferences.getActiveTemplateId()
                }
                val templateAlias = ThemePresets.resolveAlias(dockTemplateId)
                if (templateAlias == "kids_toy") {
                    container.dockRepository.refresh()
                }
            }
            scaler.setLockOverlay(null)
            container.statsReporter.showDeferredUpgrade(this)
        }
    }

    /**
     * Returns early while the launch queue is busy or when a screensaver already exists, so
     * repeated idle ticks never create a second one. With no dialog and no overlay it pauses the
     * home screen, wallpaper video, marquee, banners and device-info refresh, then attaches a new
     * ScreensaverView.
     */
    fun showScreensaverIfIdle() {
        // isBusy is checked only once container is initialized.
        if (this::container.isInitialized && container.launchQueue.lockVisible) return
        if (screensaverView != null) return
        val dialogShowing = isDialogShowing()
        val overlayActive = isOverlayActive()
        if (!dialogShowing && !overlayActive) {
            DialogTracker.enabled = true
            DialogTracker.dismissAll()
            homeScreen?.let {
                DialogTracker.dismissAll()
                it.pause()
            }
            // 记录当前焦点，退出屏保时恢复
            contentView = (currentFocus ?: window.decorView.findFocus())
            homeScreen?.pause()
            // The wallpaper host may not be assigned yet, so its video stop and hiding are skipped
            // in that case.
            if (this::wallpaperHost.isInitialized) {
                wallpaperHost.suspendVideo()
                wallpaperHost.stopVideo()
                wallpaperHost.visibility = View.INVISIBLE
            }
            // 屏保期间暂停跑马灯与轮播
            MarqueeGlobalOverlay.setPaused(true)
            BannerManager.setSuppressed(true)
            container.deviceInfo.stopRefresh()
            // The lambda is the screensaver's exit path and calls dismissScreensaver.
            val view = ScreensaverView(this, container.preferences, container.settingsWriter) { dismissScreensaver() }
            screensaverView = view
            // The HUD is detached before the screensaver is attached. setNetSpeedHudVisible will
            // not reattach it while screensaverView is non-null.
            scaler.setHud(null)
            scaler.setScreensaver(view)
            return
        }
        // 有对话框或覆盖层时不进入屏保
        suspendScreensaver()
    }

    /**
     * Only visible == true with no screensaver attaches the HUD. Every other case runs the
     * teardown, so calling it with true during a screensaver hides the HUD. Teardown drops
     * netSpeedHud, so the next show builds a new one.
     */
    fun setNetSpeedHudVisible(visible: Boolean) {
        if (visible && screensaverView == null) {
            // 屏保显示时不挂载 HUD
            val hud = netSpeedHud ?: NetSpeedHud(this).also { netSpeedHud = it }
            scaler.setHud(hud)
            // The monitor is given an updater bound to this HUD instance.
            appRepository.start(NetSpeedUpdater(hud))
            return
        }
        // Removing tickTask and clearing the listener stops further updates from reaching a
        // detached HUD.
        appRepository.handler.removeCallbacks(appRepository.tickTask)
        appRepository.listener = null
        scaler.setHud(null)
        netSpeedHud = null
    }

    fun showWeatherCityPicker(initialKey: String?) {
        // initialKey 为 null 时取当前焦点键（天气时钟或顶部工具），否则回落到顶部天气
        val key = initialKey ?: controller.state.focusedKey?.let { id ->
            if (id == "home_weather_clock" || id.startsWith("home_top_")) id else null
        } ?: "home_top_weather"
        // topTool and fallbackKey are set before the dialog shows. Closing the dialog calls
        // restoreFocusAfterDialog with the same key.
        topTool = TopTool.WEATHER
        fallbackKey = key
        WeatherCityPickerDialog(this, container.preferences, LocationSwitchAction(this, key)) {
            restoreFocusAfterDialog(key)
        }.show()
    }

    /** 根据当前状态新建 [AllAppsScreen]。 */
    fun createAllAppsScreen(
        state: LauncherState,
        fromRight: Boolean,
        hideBgLayer: Boolean
    ): AllAppsScreen {
        val apps = state.apps
        val entryColumn = state.entryColumn
        // Receives the entry side, this activity and the state, and is passed to the screen as its
        // focus-change callback.
        val onFocusChanged = HomeSlotController(fromRight, this, state)
        val desktopSnapshot = state.desktopState
        return AllAppsScreen(
            this, apps, fromRight, entryColumn,
            container.preferences, container.iconCache,
            onFocusChanged, hideBgLayer,
            desktopSnapshot
        )
    }

    /** 去掉查询参数并合并连续斜杠；http(s) 地址原样保留 */
    fun normalizePath(path: String): String =
        if (UrlResolver.isRemoteUrl(path)) path else pathSlashes.replace(path.substringBefore('?'), "/")

    /*
     * Hosts the launcher's single activity: it keeps per-screen views, boot-reveal flags and
     * back-navigation memory in mutable fields, and publishes the live instance through its companion
     * so other code can check whether the launcher is alive and in the foreground. updateBootCover
     * runs on state changes and either hides the splash and finishes the reveal at once, or lays a
     * black cover over the wallpaper and posts the reveal. applyWallpaper re-applies the background
     * only when its key changes. onBackPressed sends the back key first to file-push viewers and then
     * to the current screen's handler. That handler usually asks the LauncherController to return
     * home, focusing the top-bar tool that opened the screen.
     */

    /**
     * Shortcut list that changedSlots treats as the previously rendered state; while null, a slot
     * counts as changed unless its normalized new value is also null.
     */
    var recents: List<HomeShortcut>? by this::boundShortcuts
    /**
     * Previous slot triples, matched to current ones by their first element and compared by full
     * equality in changedSlots.
     */
    var lastPackages: ArrayList<Triple<Int, String?, String?>>? = null
    /**
     * The theme-switch callback resets this to zero.
     */
    /**
     * Deadline on the uptimeMillis clock; the initial 0 never blocks because uptime is always
     * positive.
     */
    /** 在此时间点之前屏蔽返回键 */
    var backBlockedUntil = 0L
    var bootDone = false
    /**
     * Set once the cover-and-reveal path begins, so later updateBootCover calls don't start a
     * second reveal.
     */
    var bootRevealStarted = false
    /**
     * The black cover view; while its parent is null it counts as detached, and updateBootCover
     * builds a new one.
     */
    var bootCover: View? = null
    /**
     * Read and cleared by returnFromTheme; when true, back from the theme screen reopens settings
     * at the theme center instead of going home.
     */
    var hasOverlay = false
    var openAboutSettings = false
    /**
     * When set, back from the screensaver reopens settings on the screensaver page;
     * returnFromScreensaver clears it.
     */
    var backgroundFlag = false
    /**
     * defaultKey, fallbackKey and defaultSlotKey are focus-key fallbacks for returning home;
     * clearReturnTargets resets them together with topTool.
     */
    var defaultKey: String? = null
    /**
     * Set only on API 24+ when the wallpaper had no first frame at creation. The root's
     * dispatchDraw posts the reveal task only while this equals that root.
     */
    var rootLayout: FrameLayout? = null
    /**
     * Fallback focus key for the swipe-to-home handler when the theme reports zero slots;
     * "home_slot_0" is used if this is null.
     */
    var defaultSlotKey: String? = null
    var shortcutReplacer: ShortcutReplacer? = null
    var inputHandler: InputHandler? = null
    var navCallbacks: NavCallbacks? = null
    /**
     * Key of the last applied background; a matching key lets applyWallpaper skip applyBackground.
     */
    /**
     * Key from resolveScreenKey for the wallpaper applied at startup.
     */
    var lastWallpaperKey: String? = null
    internal val coverRunnable = LauncherDelayedAction(this, 1)

    /** Indices of shortcut slots whose content differs from the last rendered state. */
    fun changedSlots(state: LauncherState, slots: ArrayList<Triple<Int, String?, String?>>): LinkedHashSet<Int> {
        // A LinkedHashSet keeps indices in the order found and drops duplicates, since both passes
        // below can flag the same slot.
        val changed = LinkedHashSet<Int>()
        val previousShortcuts = recents
        // If two triples share an index, the later one wins.
        val slotsByIndex = slots.associateBy { it.first }
        for (index in state.shortcuts.indices) {
            // Old and new shortcuts are normalized with the same custom flag, so only a real
            // content difference counts.
            val isCustom = slotsByIndex[index]?.second == "custom"
            // An index past the end of the previous list gives null; e.g. growing from 3 to 4
            // shortcuts compares null with the new shortcut 3, so index 3 is marked.
            val before = previousShortcuts?.getOrNull(index)?.let { normalizeHomeShortcutUrls(it, isCustom) }
            if (before != normalizeHomeShortcutUrls(state.shortcuts[index], isCustom)) {
                changed.add(index)
            }
        }
        // Second pass: each current triple must equal the previous triple at its index; e.g.
        // (2,"app",x) becoming (2,"custom",x) adds 2. Slots that were removed are never reported,
        // because only current slots are walked.
        val previousSlots = lastPackages?.associateBy { it.first } ?: emptyMap()
        for (slot in slots) {
            if (previousSlots[slot.first] != slot) {
                changed.add(slot.first)
            }
        }
        return changed
    }

    fun updateBootCover(state: LauncherState) {
        // Flags, launch queue and dialog host all live in the container, so nothing can be decided
        // before it exists.
        if (!::container.isInitialized) return
        val config = state.desktopState.marquee
        // With the cover disabled, the splash is dropped and the reveal finishes directly once
        // home is ready, no reveal has started, nothing is launching and settings is closed.
        if (!container.startupFlags.bootCoverEnabled.get()) {
            if (isSplashVisible() || isHoldingForBoot()) {
                hideSplash()
            }
            if (container.startupFlags.homeReady.get() && !bootRevealStarted &&
                !container.launchQueue.lockVisible && settingsScreen == null
            ) {
                // Order matters: the reveal completes before pending dialogs are shown and before
                // onHomeRevealed runs.
                completeBootReveal()
                container.statsReporter.showDeferredUpgrade(this)
                onHomeRevealed()
            }
            return
        }
        val bootFinished = bootDone
        val launching = container.launchQueue.lockVisible
        val onHome = state.screen == LauncherScreen.HOME
        val settingsOpen = settingsScreen != null
        // The reveal is wanted only on HOME, before boot is done, with no launch running, settings
        // closed and the reveal enabled in the config.
        val revealNeeded = !bootFinished && !launching && onHome && !settingsOpen && MediaChecker.hasMedia(config)
        if (isSplashVisible() || isHoldingForBoot()) {
            hideSplash()
        }
        if (revealNeeded && !bootRevealStarted) {
            // A dialog on screen is dismissed, a task is posted to the decor view, and this call
            // returns without starting the reveal.
            val dialog = container.statsReporter.dialog
            if (dialog != null && dialog.isShowing) {
                container.statsReporter.onDeviceLocked()
                window.decorView.post(LauncherTask(this, 1))
                return
            }
            val hasFocus = hasWindowFocus()
            val windowAttached = window.decorView.windowToken != null
            val homeAttached = homeScreen?.isAttachedToWindow == true
            // If any of these four checks fails, bootRevealStarted stays false, so a later call
            // can try again.
            if (resumed && hasFocus && windowAttached && homeAttached) {
                // Set before any work, so a call made during the setup below skips this branch.
                bootRevealStarted = true
                // && binds tighter than ||, so a cover is added when the reveal is enabled and
                // boot isn't done, or whenever boot is being held.
                if (MediaChecker.hasMedia(config) && !bootDone || isHoldingForBoot()) {
                    if (Logger.isLoggable(2)) {
                        val message = runCatching {
                            "cover hold wallpaper, coverAttached=${bootCover?.parent != null}"
                        }.getOrElse {
                            LogFormatter.appendFailure(it, StringBuilder("<log message evaluation failed: "), '>')
                        }
                    }
                    if (::wallpaperHost.isInitialized) {
                        wallpaperHost.setHoldForBoot(true)
                    }
                    // Only one cover is made; an attached one is reused.
                    if (bootCover?.parent == null) {
                        val wallpaperParent = if (::wallpaperHost.isInitialized) wallpaperHost.parent as? ViewGroup else null
                        val content = window?.decorView?.findViewById<ViewGroup>(android.R.id.content)
                        // The wallpaper host's parent is preferred, so the cover lies directly
                        // over the wallpaper; the content frame is used otherwise, and no cover is
                        // added if neither exists.
                        val host = wallpaperParent ?: content
                        if (host != null) {
                            // Black, touch-absorbing cover laid over the wallpaper while booting
                            val cover = View(this)
                            cover.setBackgroundColor(Color.BLACK)
                            // Clickable so it absorbs touches, but not focusable, so D-pad focus
                            // never lands on it, and hidden from accessibility services.
                            cover.isClickable = true
                            cover.isFocusable = false
                            cover.isFocusableInTouchMode = false
                            cover.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                            host.addView(
                                cover,
                                ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                ),
                            )
                            bootCover = cover
                        }
                    }
                }
                hideSplash()
                // The reveal is marked active before its action is posted, so code running
                // meanwhile already sees it.
                BootRevealState.setActive(true)
                window.decorView.post(ActivityRunnable(this, 13, config))
            }
            return
        }
        // Here the cover is enabled but no reveal is needed. Finishing directly also requires the
        // reveal to be disabled in the config, so an enabled reveal that is merely deferred (e.g.
        // by a running launch) does nothing on this call.
        if (!revealNeeded && !bootRevealStarted &&
            container.startupFlags.homeReady.get() && !MediaChecker.hasMedia(config) &&
            !container.launchQueue.lockVisible && settingsScreen == null
        ) {
            completeBootReveal()
            container.statsReporter.showDeferredUpgrade(this)
            onHomeRevealed()
        }
    }

    fun applyWallpaper(state: LauncherState, instant: Boolean = false, animate: Boolean = true) {
        if (!::wallpaperHost.isInitialized) return
        // On HOME the focused shortcut may supply its own background; when resolve returns null,
        // the desktop background is used.
        val background = if (state.screen == LauncherScreen.HOME) {
            FocusBackgrounds.resolve(
                state.desktopState,
                state.focusedKey,
                container.preferences.getWallpaper(),
            ) { index: Int -> state.shortcuts.getOrNull(index)?.let { normalizeHomeShortcutUrls(it, false) } }
                ?: state.desktopState.bgConfig
        } else {
            state.desktopState.bgConfig
        }
        // The hold flag is refreshed on every call, even when the background stays the same.
        wallpaperHost.setHoldForBoot(isHoldingForBoot())
        // The key combines the current wallpaper id with the chosen background; if it matches,
        // only the screen switch runs, with the caller's animation choice.
        val key = buildAppKey(container.preferences.getWallpaper(), background)
        if (key == lastWallpaperKey) {
            wallpaperHost.showScreen(state.screen, animate)
            return
        }
        if (Logger.isLoggable(2)) {
            val message = runCatching {
                "wallpaper apply theme=${state.desktopState.activeTemplateId} cmsType=${background.bgType}" +
                    " wallpaperId=${container.preferences.getWallpaper().take(80)}" +
                    " source=${background.bgImage.ifBlank { background.localImagePath }.ifBlank { background.bgColor }}" +
                    " instant=$instant"
            }.getOrElse {
                LogFormatter.appendFailure(it, StringBuilder("<log message evaluation failed: "), '>')
            }
        }
        // Apply first, then record the key, so a failed apply doesn't mark the background as
        // shown; the screen then switches without animation.
        wallpaperHost.applyBackground(container.preferences, background, instant)
        lastWallpaperKey = key
        wallpaperHost.showScreen(state.screen, false)
    }

    fun clearReturnTargets() {
        topTool = null
        fallbackKey = null
        defaultKey = null
        defaultSlotKey = null
    }

    private fun handleFileManagerBack(state: LauncherState) {
        // A true result means the file manager used the back press itself.
        if (fileManagerScreen?.handleBack() == true) return
        // Focus falls back from the file-manager tool key to defaultKey, then fallbackKey, then
        // the focused key.
        returnToHome(
            HomeTopBar.findToolKey(state.desktopState, TopTool.FILE_MANAGER)
                ?: defaultKey ?: fallbackKey ?: state.focusedKey
        )
    }

    private fun returnToHome(focusKey: String?) {
        controller.returnToHome(focusKey)
    }

    override fun onBackPressed() {
        // 防误触：backBlockedUntil 之前的返回键直接忽略
        if (android.os.SystemClock.uptimeMillis() < backBlockedUntil) return
        // Viewer overlays are checked before the launch guard, so they close even while an app is
        // launching.
        if (handleFileManagerTopOverlayBack()) return
        // While a launch is running, back is ignored.
        if (::container.isInitialized && container.launchQueue.lockVisible) return
        val c = controller
        val state = c.state
        when (state.screen) {
            LauncherScreen.SETTINGS -> handleSettingsBack(c, state)
            LauncherScreen.FILE_MANAGER -> handleFileManagerBack(state)
            LauncherScreen.WALLPAPER -> returnToTopTool(c, state, LauncherScreen.WALLPAPER, TopTool.WALLPAPER)
            LauncherScreen.THEME -> returnFromTheme(c, state)
            LauncherScreen.PIN_LOCK -> returnToTopTool(c, state, LauncherScreen.PIN_LOCK, TopTool.PIN_LOCK, TopTool.SETTINGS)
            LauncherScreen.ABOUT -> returnFromAbout(c, state)
            LauncherScreen.SCREENSAVER -> returnFromScreensaver(c, state)
            else -> if (state.screen != LauncherScreen.HOME) { c.returnToHome(state.focusedKey) }
        }
    }

    private fun handleFileManagerTopOverlayBack(): Boolean {
        // Without a push host there is nothing to close.
        val manager = filePushHost ?: return false
        // Viewers are checked in the order video, text, image, pdf, and one press closes only the
        // first one found.
        if (manager.videoPlayer?.isShowing() == true) {
            manager.videoPlayer?.close()
            return true
        }
        if (manager.textViewer?.visibility == android.view.View.VISIBLE) {
            manager.textViewer?.dismiss()
            return true
        }
        if (manager.imageViewer?.visibility == android.view.View.VISIBLE) {
            manager.imageViewer?.close()
            return true
        }
        if (manager.pdfViewer?.visibility == android.view.View.VISIBLE) {
            manager.pdfViewer?.dismiss()
            return true
        }
        return false
    }

    private fun handleSettingsBack(c: LauncherController, state: LauncherState) {
        // Without a settings view, back leaves settings at once.
        val settings = settingsScreen ?: run {
            returnFromSettingsWithoutScreen(c, state)
            return
        }
        // The callback consumes the press only if it returns true; a null callback or false falls
        // through.
        if (runSettingsPendingCallback(settings)) return
        if (handleSettingsWifiBack(settings)) return
        val destination = settings.selectedDestination
        // A selected destination is cleared, and settings expands to DESKTOP_TOOLS instead of
        // closing.
        if (destination != null) {
            settings.selectedDestination = null
            settings.expandToDestination(SettingsDestination.DESKTOP_TOOLS)
            return
        }
        when {
            // A collapsed sidebar is expanded; if a detail is open it also collapses to the
            // sidebar and stops, otherwise the same press leaves settings.
            settings.sidebarCollapsed -> {
                settings.sidebarCollapsed = false
                if (settings.detailOpen) {
                    settings.collapseToSidebar()
                    return
                }
            }
            settings.detailOpen -> {
                settings.collapseToSidebar()
                return
            }
        }
        returnFromSettingsWithoutScreen(c, state)
    }

    private fun runSettingsPendingCallback(settings: LauncherSettingsScreen): Boolean {
        val pendingCallback = settings.pendingCallback
        return pendingCallback?.invoke() == true
    }

    private fun handleSettingsWifiBack(settings: LauncherSettingsScreen): Boolean {
        return when {
            settings.pendingWifiTarget != null -> {
                settings.applyPendingWifi()
                true
            }
            settings.pendingWifiLoad -> {
                settings.openWifiPanelDefault()
                true
            }
            else -> false
        }
    }

    private fun returnFromSettingsWithoutScreen(c: LauncherController, state: LauncherState) {
        val topTool = topTool
        // Any topTool other than NETWORK, including null, sends focus to the settings tool.
        val target = if (topTool == TopTool.NETWORK) TopTool.NETWORK else TopTool.SETTINGS
        val key = HomeTopBar.findToolKey(state.desktopState, target) ?: fallbackKey ?: state.focusedKey
        // The live controller state is checked, so nothing happens if the screen has already
        // changed.
        if (c.state.screen == LauncherScreen.SETTINGS) c.returnToHome(key)
    }

    private fun returnToTopTool(
        c: LauncherController,
        state: LauncherState,
        screen: LauncherScreen,
        primaryTool: TopTool,
        fallbackTool: TopTool? = null,
    ) {
        // Order: primary tool key, fallback tool key, fallbackKey, focused key; e.g. for PIN_LOCK
        // with no PIN_LOCK tool in the top bar, the SETTINGS tool gets focus.
        val key = HomeTopBar.findToolKey(state.desktopState, primaryTool)
            ?: fallbackTool?.let { HomeTopBar.findToolKey(state.desktopState, it) }
            ?: fallbackKey ?: state.focusedKey
        if (c.state.screen == screen) {
            c.returnToHome(key)
        }
    }

    private fun returnFromTheme(c: LauncherController, state: LauncherState) {
        // Cleared on every call, so the return to settings happens only once per flag set.
        val themeClosedSettings = hasOverlay
        hasOverlay = false
        val themeKey = HomeTopBar.findToolKey(state.desktopState, TopTool.THEME)
        val settingsKey = HomeTopBar.findToolKey(state.desktopState, TopTool.SETTINGS)
        // The key is used only on the path back home.
        val key = (if (themeClosedSettings) settingsKey else themeKey) ?: fallbackKey ?: state.focusedKey
        if (themeClosedSettings) {
            settingsDestination = SettingsDestination.THEME_CENTER
            c.showScreen(LauncherScreen.SETTINGS)
        } else {
            c.returnToHome(key)
        }
    }

    private fun returnFromAbout(c: LauncherController, state: LauncherState) {
        // One-shot flag: cleared as soon as it sends back to the About page in settings.
        if (openAboutSettings) {
            openAboutSettings = false
            settingsDestination = SettingsDestination.ABOUT
            c.showScreen(LauncherScreen.SETTINGS)
        } else {
            c.returnToHome(state.focusedKey)
        }
    }

    private fun returnFromScreensaver(c: LauncherController, state: LauncherState) {
        // Besides choosing the screensaver page, this sets openScreensaverSettings so settings
        // knows it was reopened from the screensaver.
        if (backgroundFlag) {
            backgroundFlag = false
            settingsDestination = SettingsDestination.SCREENSAVER
            openScreensaverSettings = true
            c.showScreen(LauncherScreen.SETTINGS)
        } else {
            c.returnToHome(state.focusedKey)
        }
    }


    /*
     * Hosts the launcher's only window and routes every LauncherState the controller emits into views.
     * onCreate wires the app container, the LauncherController and the callback helpers for keys,
     * swipes, shortcuts and refresh. It paints a boot background before any UI exists, then builds a
     * root FrameLayout with the wallpaper host below the TvScreenScaler. The home page stays hidden
     * until the wallpaper reports its first frame or an 800 ms timeout fires. render() compares each
     * new state with cached "last*" snapshots and picks one of four paths: a marquee-only update, a
     * deferred first render, in-place rebinding of the mounted home screen, or a full screen switch.
     */
    /**
     * Shortcuts last bound into the home slots, written after the slots are rebound.
     */
    private var boundShortcuts: List<HomeShortcut>? = null
    /**
     * Timestamp compared with focusSlotAt to choose between restoring focus by key or by slot.
     */
    private var focusKeyAt: Long by this::focusSavedAt
    /**
     * Package list from slotPackages(themeId) at the last bind. A different list marks the slots
     * dirty.
     */
    private var lastSlotPackages: ArrayList<Triple<Int, String?, String?>>? = null
    /**
     * Timestamp of the last slot-focus request. When it is not later than focusKeyAt, slot
     * restoration wins.
     */
    private var focusSlotAt: Long by this::focusRestoreTime
    /**
     * layoutSignature of the desktop state at the last in-place render. A mismatch forces the full
     * rebuild path.
     */
    private var lastLayoutSignature: String? = null
    /**
     * Background last applied. isSameBackground compares against it to decide whether the all-apps
     * theme must be reapplied.
     */
    private var lastBackground: DesktopBgConfig? = null
    /**
     * Header, clock and widget snapshots. render compares them to decide decor and widget
     * refreshes, and the settings preview path overwrites them.
     */
    private var lastHeader: DesktopBrandConfig? = null
    private var lastClock: DesktopTopBarConfig? = null
    private var lastWidgets: List<DesktopWidgetInstance>? = null
    /**
     * App list last bound into home. A change also rebinds the app-dependent slots.
     */
    private var lastHomeApps: List<AppItem>? = null
    /**
     * Theme id the all-apps screen was built with. Together with allAppsStandalone it decides
     * whether that screen can be refreshed in place.
     */
    private var allAppsThemeId: String? by this::lastDesktopKey
    private var allAppsStandalone: Boolean? by this::lastSecondary
    /**
     * Text-style key and page style from the last in-place render. A text-style change
     * disqualifies in-place reuse.
     */
    private var lastTextStyle: String? = null
    private var lastPageStyle: String? = null
    /**
     * Marquee snapshot last shown. Comparing it lets a marquee-only change skip decor work.
     */
    private var lastMarquee: DesktopMarqueeSnapshot? = null
    /**
     * Slot layouts at the last render, part of the sameLayout test together with
     * lastLayoutSignature.
     */
    private var lastSlotLayouts: String? = null
    private var revealEffect: FirstHomeReveal? = null
    /**
     * One-shot guard so LauncherSetupTask is posted at most once per activity.
     */
    private var setupTaskPosted = false
    /**
     * Latest HomeRenderMode.isSimplified() reading and the value last applied to decor. A
     * difference between them forces a decor refresh.
     */
    private var homeRenderSimplified = false
    private var appliedHomeRenderSimplified = false

    /**
     * reloadDesktopBackground only checks controller before reading container, so container must
     * be assigned no later than controller.
     */
    /**
     * These must be assigned before most methods run; refreshBanner checks isInitialized on
     * container and controller and does nothing if controller is unset.
     */
    /**
     * Assigned first in onCreate from the application. Callbacks that may run early check
     * isInitialized before touching it.
     */
    // Core dependencies
    /**
     * These must be assigned before any HomeCallbacks handler runs, because every handler reads
     * them directly; reading one earlier throws UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
    /**
     * Set only after every helper and callback in onCreate has been constructed.
     */
    private var controllerReady = false
    private var lastPauseAt: Long = 0
    private var resumedFlag = false
    /**
     * Keeps the scaler content invisible until the wallpaper's first frame or the forced timeout,
     * then runs onRevealed.
     */
    private var homeReveal: FirstHomeReveal? = null
    private var refreshHandler: TouchRefreshHandler? = null
    /**
     * While non-null, onRevealed skips preparing the all-apps slide.
     */
    private var queuedState: LauncherState? by this::deferredState
    private var screenRouter: InputHandler? = null
    /**
     * Stays false until a HOME state renders with a home view available. Before that, HOME states
     * are only cached in deferredState.
     */
    private var firstRenderDone = false
    /**
     * One-shot guard for the icon preload done on the first deferred HOME render.
     */
    private var appsPrewarmed = false
    private var keyRouter: NavCallbacks? = null
    /**
     * Latest HOME state received before the home view existed, cleared once the first real render
     * happens.
     */
    private var deferredState: LauncherState? = null
    private var marqueeController: BannerManager? = null
    /**
     * Added to the static WallpaperUtils.listeners list in onCreate.
     */
    // System callback listeners
    private val wallpaperListener: () -> Unit = reloadDesktopBackground
    private var focusGained = false
    /**
     * Wallpaper source seen at the last in-place render. When it differs, the all-apps screen
     * re-themes.
     */
    private var lastWallpaperSource: String? = null
    private var lastThemeId: String = ""
    /**
     * Posted 280 ms after the home reveal. It is removed before each repost so at most one is
     * pending.
     */
    internal val coverRemoveRunnable = LauncherDelayedAction(this, 2)
    /**
     * Registered with the static ScreensaverManager.listeners list in onCreate.
     */
    private val screensaverListener: () -> Unit = { if (::screensaver.isInitialized && screensaverView == null) screensaver.reschedule() }

    /**
     * Order matters here. The instance and container come first, the controller next, then the
     * helpers that capture it, then the initial render, and broadcast receivers last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Published first so companion lookups and the IdleTimer's instance === this check see
        // this activity.
        instance = this
        if (Logger.isLoggable(2)) {
            runCatching { "LauncherActivity onCreate" }
                .getOrElse { "<log message evaluation failed: $it>" }
        }
        // Applied here before content exists, and applied again right after setContentView
        // installs the root.
        applyImmersiveMode()

        // Casts the application to LauncherApplication, so any other Application class throws
        // ClassCastException here.
        val app = application as LauncherApplication
        container = app.container
        val appCatalog = container.settingsCache
        controller = LauncherController(appCatalog, container.preferences, container.dockRepository)

        // Gets the replacement callback plus a closeDialog hook keyed by a dialog type string.
        router = ShortcutReplacer(
            container,
            controller,
            MessageFunctionRef(this),
            { type: String -> restoreFocusAfterDialog(type) }
        )
        shortcuts = router
        uninstallCoordinator = InputHandler(this)
        observer = PackageChangeMonitor(this, controller)

        // Receives back navigation, the controller's key dispatch and the settings opener as plain
        // callbacks.
        screenRouter = InputHandler(
            this::onBackPressed,
            controller::dispatchKey,
            this::openSettings
        )

        iconCache = BootStartupCoordinator(container.preferences, this)

        // 首次冷启动（非重建）时标记开机启动待处理
        if (!container.preferences.getBootStartupPackage().isBlank() && savedInstanceState == null) {
            container.preferences.launcherPrefs.edit().putBoolean("boot_startup_pending", true).commit()
        }

        // Phones and tablets are locked to sensor landscape. TV devices keep the manifest
        // orientation.
        if (!AppUtils.isTvDevice(this)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }

        val manager = getSystemService(WINDOW_SERVICE) as? WindowManager
        if (manager != null) {
            val point = Point()
            manager.defaultDisplay.getRealSize(point)
            // Passes the long side as width and the short side as height regardless of rotation.
            // For example, a real size of 1080x2340 becomes a design size of 2340x1080.
            TvScreenScaler.ScaleMath.updateDesignSize(max(point.x, point.y), min(point.x, point.y), AppUtils.isTvDevice(this))
        }

        val sdk = Build.VERSION.SDK_INT
        // Non-TV only. API 28 and 29 use SHORT_EDGES, and API 30+ uses ALWAYS so content can draw
        // into the cutout on every edge.
        if (sdk >= 28 && !AppUtils.isTvDevice(this)) {
            val attributes = window.attributes
            attributes.layoutInDisplayCutoutMode = if (sdk >= 30) {
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            } else {
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
            window.attributes = attributes
        }

        val newScaler = TvScreenScaler(this)
        newScaler.ownsDesignWidth = true
        scaler = newScaler

        wallpaperHost = LauncherWallpaperHost(this)

        // The listener goes into a static list shared beyond this activity's lifetime.
        WallpaperUtils.listeners.add(wallpaperListener)

        // Default desktop data is created only while setup is not yet done.
        if (!container.preferences.hasUserConfig()) {
            container.preferences.initDefaults()
        }

        val state = controller.state
        // Chooses the startup background from the desktop state, focused key, wallpaper source and
        // a slot-to-shortcut lookup. A null result falls back to the state's default background.
        val background = FocusBackgrounds.resolve(
            state.desktopState,
            state.focusedKey,
            container.preferences.getWallpaper(),
            { slot: Int -> shortcutFor(state, slot) }
        ) ?: state.desktopState.bgConfig

        // When the built-in home background doesn't apply, the window itself gets the fallback
        // color so its first draw is not blank.
        if (!LauncherWallpaperHost.usesBuiltinHome(container.preferences, background)) {
            window.setBackgroundDrawable(ColorDrawable(LauncherWallpaperHost.BACKGROUND_COLOR))
        }

        // 界面构建前先铺好开机背景，避免白屏
        val host = wallpaperHost
        val preferences = container.preferences
        val builtinBootBg = LauncherWallpaperHost.usesBuiltinHome(preferences, background)
        val views = host.wallpaperViews
        val fallback = LauncherWallpaperHost.BACKGROUND_COLOR
        // The built-in drawable is loaded only when the built-in background applies. A null result
        // sends startup to the color branch below.
        val builtinDrawable: Drawable? = if (builtinBootBg) host.context.getDrawable(2131230799) else null

        // Built-in path: the active image view is reset and shown at full alpha with the drawable,
        // and the host records that it is showing the built-in background.
        if (builtinBootBg && builtinDrawable != null) {
            host.setBackgroundColor(fallback)
            val activeImgView = views[host.activeIndex]
            LauncherWallpaperHost.resetImageLayout(activeImgView)
            activeImgView.setImageDrawable(builtinDrawable)
            activeImgView.alpha = 1f
            activeImgView.visibility = View.VISIBLE
            host.showingBuiltinBackground = true
        } else {
            // Picks the boot color in order: solid color if set, then the gradient start for type
            // "gradient", then a value computed from preferences. Each parse falls back to
            // BACKGROUND_COLOR on exception; a malformed string makes Color.parseColor throw
            // IllegalArgumentException, which yields the fallback.
            val bgConfig = preferences.getBgConfig()
            val solidColorStr = bgConfig.getColor()
            val colorInt = if (solidColorStr != null) {
                runCatching { Color.parseColor(solidColorStr) }.getOrDefault(fallback)
            } else if (bgConfig.bgType == "gradient") {
                runCatching { Color.parseColor(bgConfig.gradientStart) }.getOrDefault(fallback)
            } else {
                runCatching { ThemePresets.getThemeOrDefault(preferences.getActiveTemplateId()).backgroundColor }.getOrDefault(fallback)
            }

            host.setBackgroundColor(colorInt)
            // Every wallpaper view gets the color as its background. Views with no drawable also
            // get a ColorDrawable and are made visible, so none of them draws transparent.
            views.forEach { imgView ->
                imgView.setBackgroundColor(colorInt)
                if (imgView.drawable == null) {
                    imgView.setImageDrawable(ColorDrawable(colorInt))
                    imgView.alpha = 1f
                    imgView.visibility = View.VISIBLE
                }
            }
        }

        // Root container whose first draws trigger the home-reveal task and a one-time
        // Choreographer frame callback.
        val root = RootFrame()
        root.setBackgroundColor(LauncherWallpaperHost.BACKGROUND_COLOR)
        // With clipping off, scaled or animating children may draw outside their bounds.
        root.clipChildren = false
        root.clipToPadding = false

        if (sdk >= 30 && !AppUtils.isTvDevice(this)) {
            // On API 30+ non-TV devices, inset handling goes through ZeroPaddingInsetsListener.
            root.setOnApplyWindowInsetsListener(ZeroPaddingInsetsListener())
        }

        // Add order sets z-order: the wallpaper host sits under the scaler. Both fill the root (-1
        // is MATCH_PARENT).
        root.addView(wallpaperHost, FrameLayout.LayoutParams(-1, -1))
        root.addView(scaler, FrameLayout.LayoutParams(-1, -1))

        val overlayTag = "xile_marquee_surface_warmup"
        // Below API 21 only, adds a 0x0 translucent SurfaceView at index 0, ordered on top, unless
        // one with this tag already exists. It takes no focus, clicks or accessibility, and
        // SurfaceHideCallback receives its surface events.
        if (sdk < 21 && root.findViewWithTag<View>(overlayTag) == null) {
            val elevatedView = SurfaceView(root.context)
            elevatedView.tag = overlayTag
            elevatedView.setZOrderOnTop(true)
            elevatedView.holder.setFormat(PixelFormat.TRANSLUCENT)
            elevatedView.isFocusable = false
            elevatedView.isClickable = false
            elevatedView.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            elevatedView.holder.addCallback(SurfaceHideCallback(elevatedView))
            root.addView(elevatedView, 0, FrameLayout.LayoutParams(0, 0))
        }

        setContentView(root)
        applyImmersiveMode()

        val presenter = FirstHomeReveal(scaler)
        homeReveal = presenter
        desktopPresenter = presenter
        // On reveal, pendingRetries is cleared and the cover-removal task is rescheduled. If the
        // activity is alive, the controller exists and no state is queued, the all-apps slide is
        // prepared for HOME, unless all-apps is already mounted.
        presenter.onRevealed = onRevealed@{
            pendingRetries = 0
            val decorView = window.decorView
            decorView.removeCallbacks(coverRemoveRunnable)
            window.decorView.postDelayed(coverRemoveRunnable, 280L)
            if (isActivityAlive() && ::controller.isInitialized && queuedState == null) {
                val apps = allAppsScreen
                if (apps != null && apps.parent === scaler) {
                    return@onRevealed
                }
                val current = controller.state
                if (currentScreen == LauncherScreen.HOME && SubScreenModes.usesSecondarySlide(false)) {
                    prewarmAllApps(current)
                }
            }
        }
        // 首页先隐藏，超时后强制显示
        if (!presenter.revealing && !presenter.revealed) {
            presenter.revealing = true
            val target = presenter.contentRoot
            target.animate().setListener(null).cancel()
            target.alpha = 0f
            target.visibility = View.INVISIBLE
            presenter.handler.postDelayed(presenter.hideRunnable, 800L)
        }

        // The wallpaper's first frame normally triggers the reveal before the 800 ms fallback.
        wallpaperHost.setOnFirstFrameReady(presenter::onWallpaperReady)

        val wallpaperSource = container.preferences.getWallpaper()
        // Playback is deferred unless the source is a remote or local URL that already has a local
        // copy.
        val deferPlayback = !WallpaperUtils.isPathOrUrl(wallpaperSource) ||
            !WallpaperUtils.hasLocalFile(this, wallpaperSource)
        wallpaperHost.setDeferColdStartPlayback(deferPlayback)

        // On API 24+ with no wallpaper frame yet, the renderer skips its first draw and rootLayout
        // is set, which enables the reveal hook in dispatchDraw.
        if (sdk >= 24) {
            val hostView = wallpaperHost
            if (!hostView.hasFirstFrame) {
                hostView.renderer.suppressFirstDraw = true
                rootLayout = root
            }
        }

        // The boot hold is set before preferences are applied, so it is in effect for this first
        // application.
        wallpaperHost.setHoldForBoot(shouldHoldForBoot())
        wallpaperHost.applyPreferences(container.preferences, background, true)
        lastWallpaperKey = buildAppKey(container.preferences.getWallpaper(), background)

        // The marquee layer lives in a static holder and is reused across activity instances. A
        // new one is built only when none exists. It blocks descendant focus so it can never take
        // D-pad focus.
        val existingLayer = FirstTopBarLayer.layer
        if (existingLayer != null) {
            scaler.setMarqueeLayer(existingLayer)
        } else {
            val layer = FrameLayout(scaler.context)
            layer.isFocusable = false
            layer.isFocusableInTouchMode = false
            layer.isClickable = false
            layer.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            layer.clipChildren = false
            layer.clipToPadding = false
            layer.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            FirstTopBarLayer.layer = layer
            scaler.setMarqueeLayer(layer)
        }

        // Any marquee layer change now re-runs refreshMarquee on this activity.
        FirstTopBarLayer.onChanged = this::refreshBanner

        // The timer may fire only while the activity is resumed, alive and still the published
        // instance, and while it or one of its dialogs has window focus. On timeout it calls
        // onStopHome.
        val idleTimer = IdleTimer(
            container.preferences,
            {
                resumed && instance === this && isActivityAlive()
            },
            {
                hasWindowFocus() || hasFocusedDialog()
            }
        )
        idleTimer.listener = { showScreensaverIfIdle() }
        screensaver = idleTimer
        this.idleTimer = idleTimer

        ScreensaverManager.changeListeners.add(screensaverListener)

        // NavCallbacks reaches activity state only through these lambdas: screensaver visibility,
        // idle resets, the back-block deadline, the current screen, two app-launch handlers and
        // the mounted screen views.
        keyRouter = NavCallbacks(
            { screensaverView != null },
            { screensaverView?.onKeyPressed?.invoke() },
            { screensaver.reschedule() },
            { SystemClock.uptimeMillis() < backBlockedUntil },
            { controller.state.screen },
            { keyCode: Int ->
                val autoPkg = container.preferences.keyAppPackage(keyCode)
                var launched = false
                if (!autoPkg.isBlank()) {
                    val appItem = container.settingsCache.findAppItem(autoPkg)
                    if (appItem != null) {
                        launched = container.iconProvider.launch(appItem)
                    } else if (container.iconProvider.launchPackage(autoPkg)) {
                        launched = true
                    } else {
                        val packageDetail = runCatching {
                            packageManager.getPackageInfo(autoPkg, 0)
                        }.getOrNull()
                        if (packageDetail == null) {
                            container.preferences.clearKeyApp(keyCode)
                        }
                    }
                }
                launched
            },
            keyMapLaunch@{ event: KeyEvent ->
                val shortcutRule = container.keyMapStore.currentRules.firstOrNull { rule ->
                    rule.status == 1 && rule.keyCode == event.keyCode && !rule.packageName.isBlank()
                } ?: return@keyMapLaunch false

                val targetPkg = shortcutRule.packageName
                val cachedAppItem = container.settingsCache.findAppItem(targetPkg)
                // Tries, in order, the catalog item, launchPackage, then the package's launch
                // intent if it is installed. If all fail, it toasts "not installed" when there is
                // neither a download URL nor remote info, and otherwise starts
                // download-and-install. Once a rule matched, it always returns true.
                if (cachedAppItem != null && container.iconProvider.launch(cachedAppItem)) return@keyMapLaunch true
                if (!container.iconProvider.launchPackage(targetPkg)) {
                    val appExists = runCatching {
                        packageManager.getPackageInfo(targetPkg, 0)
                    }.getOrNull()
                    if (appExists != null) {
                        val launch = packageManager.getLaunchIntentForPackage(targetPkg)
                        if (launch != null) {
                            if (runCatching { startActivity(launch) }.isSuccess) return@keyMapLaunch true
                        }
                    }

                    val displayName = shortcutRule.appName.ifBlank { targetPkg }
                    if (shortcutRule.downloadUrl.isBlank() && AppDownloadCoordinator.getRemoteInfo(targetPkg) == null) {
                        ToastHelper.show(this, "$displayName 未安装")
                    } else {
                        ToastHelper.show(this, "正在为您安装 $displayName…")
                        AppDownloadCoordinator.startDownloadAndInstall(
                            this, targetPkg, displayName, shortcutRule.downloadUrl, shortcutRule.versionCode
                        )
                    }
                }
                true
            },
            { settingsScreen },
            { homeScreen },
            { allAppsScreen },
            { currentFocus }
        )

        gestureHandler = SwipeGestureHandler(
            this,
            { window.decorView.height },
            { if (::controller.isInitialized) controller.state.screen else LauncherScreen.HOME },
            {
                val apps = allAppsScreen
                // All-apps counts as scrolled to the top when scrollY is at most 8 px.
                apps != null && apps.scrollView.scrollY <= 8
            },
            {
                val desktopState = controller.state.desktopState
                // Opens the sub-screen through controller.openAllApps unless the desktop's
                // subScreenMode disables it. The standalone flag comes from shouldOpenStandalone.
                if (!SubScreenModes.isDisabled(desktopState.subScreenMode)) {
                    controller.openAllApps(
                        6,
                        false,
                        SubScreenModes.shouldOpenStandalone(desktopState.subScreenMode),
                        null
                    )
                }
            },
            {
                // Picks the home focus key for the entry column clamped to [0, slotCount-1]. For
                // example, with 5 slots and column 7 the slot is 4, giving "home_all_apps" if slot
                // 4 opens all apps and "home_slot_4" otherwise. In APP_PICKER a null pickerSlot
                // becomes 6 before clamping.
                val current = controller.state
                val slotCount = ThemePresets.getShortcutBarCount(current.desktopState, container.preferences.getActiveTemplateId())
                val entryColumn = if (current.screen == LauncherScreen.APP_PICKER) {
                    current.pickerSlot ?: 6
                } else {
                    current.entryColumn
                }
                val targetKey = if (slotCount > 0) {
                    val lastSlot = (slotCount - 1).coerceAtLeast(0)
                    val targetSlot = entryColumn.coerceIn(0, lastSlot)
                    val shortcut = current.shortcuts.getOrNull(targetSlot)
                    if (shortcut != null && shortcut.opensAllApps && targetSlot == lastSlot) {
                        "home_all_apps"
                    } else {
                        "home_slot_$targetSlot"
                    }
                } else {
                    defaultSlotKey ?: "home_slot_0"
                }
                controller.returnToHome(targetKey)
            }
        )

        // A touch refresh reloads controller data and, once the container exists, schedules a
        // device report in 1500 ms.
        refreshHandler = TouchRefreshHandler(this) {
            controller.refreshApps()
            if (::container.isInitialized) {
                container.deviceReporter.scheduleReport(1500L, false)
            }
        }

        controllerReady = true

        val boundController = controller
        // A released controller gets no listener. Otherwise render is bound and called
        // synchronously with the current state, so the first frame reflects it.
        if (!boundController.destroyed) {
            boundController.stateListener = ::render
            render(boundController.state)
        }

        // Intent handling runs after the initial render.
        handleIntent(intent)

        // Media broadcasts carry file: data URIs. Without the "file" scheme in the filter they
        // would not match.
        val usbFilter = IntentFilter(Intent.ACTION_MEDIA_MOUNTED).apply {
            addAction(Intent.ACTION_MEDIA_UNMOUNTED)
            addAction(Intent.ACTION_MEDIA_REMOVED)
            addAction(Intent.ACTION_MEDIA_BAD_REMOVAL)
            addAction(Intent.ACTION_MEDIA_EJECT)
            addDataScheme("file")
        }
        registerReceiver(usbReceiver, usbFilter)

        val hwIntentFilter = IntentFilter("android.hardware.usb.action.USB_DEVICE_ATTACHED").apply {
            addAction("android.hardware.usb.action.USB_DEVICE_DETACHED")
        }
        registerReceiver(hardwareUsbReceiver, hwIntentFilter)
    }

    /**
     * Root container of the activity window; onCreate adds the wallpaper host and the scaler to
     * it.
     */
    inner class RootFrame : FrameLayout(this@LauncherActivity) {
        private var frameCallbackPosted = false
        var revealPosted = false

        override fun dispatchDraw(canvas: Canvas) {
            super.dispatchDraw(canvas)
            // Posts the reveal task once, and only when all of these hold: this root is the
            // registered rootLayout, the activity is resumed, the reveal has finished, and a
            // home screen exists.
            if (rootLayout === this && !revealPosted && resumed) {
                val presenter = homeReveal
                if (presenter != null && presenter.revealed && homeScreen != null) {
                    revealPosted = true
                    post(TaskRunnable(this@LauncherActivity, 25, this))
                }
            }
            // The frame callback is posted on the first draw only; the flag stops it from
            // being queued again.
            if (!frameCallbackPosted) {
                frameCallbackPosted = true
                Choreographer.getInstance()
                    .postFrameCallback(RootFrameCallback(this, this@LauncherActivity))
            }
        }
    }

    /**
     * Connectivity receiver that LauncherSetupTask registers: each change schedules the debounced
     * decor check, which does the network work once a network is up.
     */
    class NetworkChangeReceiver(private val activity: LauncherActivity) : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            activity.postDecorCheck()
        }
    }

    /**
     * 是否有属于本窗体、且持有窗口焦点的对话框正在显示。
     */
    private fun hasFocusedDialog(): Boolean {
        val dialogs = DialogTracker.activeDialogs
        // Iteration is synchronized on the shared tracker list.
        return synchronized(dialogs) {
            dialogs.any { dialog ->
                if (!dialog.isShowing) return@any false
                val decor = dialog.window?.peekDecorView()
                if (decor == null || !decor.hasWindowFocus()) return@any false
                val owner = dialog.ownerActivity
                if (owner != null) return@any owner === this
                var context: Context = dialog.context
                while (context is ContextWrapper) {
                    if (context is Activity) return@any context === this
                    val base = context.baseContext
                    // Stops the context walk on a null or self-referencing base, so the loop
                    // cannot spin forever.
                    if (base == null || base === context) return@any false
                    context = base
                }
                false
            }
        }
    }

    /**
     * 根据控制器状态刷新界面，尽量复用已挂载的首页。
     */
    fun render(state: LauncherState) {
        // The old state is kept before overwriting so the marquee-only comparison can see both.
        val previous = launcherState
        launcherState = state
        // Fast path: when home is mounted and current, and only marquee data changed, it updates
        // wallpaper, home state and marquee, then returns. Views and focus are left untouched.
        if (homeScreen?.parent === scaler && currentScreen == LauncherScreen.HOME &&
            isHomeScreenOnlyChange(previous, state)
        ) {
            applyWallpaper(state)
            homeScreen?.let { home ->
                home.state = state
                home.recommendationBinder.desktopState = state.desktopState
            }
            lastMarquee = state.desktopState.marquee
            refreshBanner()
            if (Logger.isLoggable(2)) {
                runCatching { "render marquee-only: home/wallpaper/focus retained" }
                    .getOrElse { "<log message evaluation failed: $it>" }
            }
            return
        }

        applyWallpaper(state)
        val prev = currentScreen
        // A full render is needed when the previous screen was THEME, or when lastThemeId is
        // non-blank and differs. For example, going from theme "a" to "b" on HOME gives true,
        // while the same theme gives false.
        val fullRender = !(prev != LauncherScreen.THEME &&
            (lastThemeId.isBlank() || lastThemeId == state.desktopState.activeTemplateId))

        // 首页尚未创建时，先缓存状态并预热图标
        if (!firstRenderDone && state.screen == LauncherScreen.HOME && homeScreen == null) {
            deferredState = state
            currentScreen = LauncherScreen.HOME
            if (!appsPrewarmed) {
                appsPrewarmed = true
                val packages = ArrayList<String>()
                for (shortcut in state.shortcuts) {
                    packages.addAll(shortcut.packageCandidates)
                }
                container.iconCache.prefetchPackages(packages)
                window.decorView.postDelayed(LauncherTask(this, 7), 2500L)
            }
            return
        }

        // A page style is looked up only for the ALL_APPS to HOME return; otherwise it stays null.
        val pageStyle = if (prev == LauncherScreen.ALL_APPS && state.screen == LauncherScreen.HOME) {
            currentPageTurnStyle()
        } else {
            null
        }
        // The third argument is true only for a "cover" return to an existing home with the same
        // theme, secondary slide mode, and all-apps still attached.
        prepareRender(
            state,
            fullRender || prev == null,
            pageStyle == "cover" && state.desktopState.activeTemplateId == lastThemeId && homeScreen != null &&
                SubScreenModes.usesSecondarySlide(allAppsStandalone == true) && isAttached(allAppsScreen)
        )
        // The first real render clears the deferred state and posts the setup task once.
        if (!firstRenderDone) {
            firstRenderDone = true
            deferredState = null
            if (!setupTaskPosted) {
                setupTaskPosted = true
                val appContext = applicationContext
                window.decorView.post(LauncherSetupTask(this, appContext))
            }
        }
        // After a non-full screen change, the back key is ignored for 140 ms; a full render clears
        // the block. For example, a change at uptime 10000 blocks back until 10140.
        if (prev != null && prev != state.screen) {
            backBlockedUntil = if (fullRender) 0L else SystemClock.uptimeMillis() + 140L
        }

        // Staying in settings only previews on home and caches header, clock and widgets. Because
        // the caches are updated here, a later HOME render will not count those fields as changed.
        if (prev == LauncherScreen.SETTINGS && state.screen == LauncherScreen.SETTINGS && settingsScreen != null) {
            lastWidgets = state.desktopState.widgets
            lastClock = state.desktopState.topbarConfig
            lastHeader = state.desktopState.brandConfig
            homeScreen?.let { HomeScreen.applySettingsPreview(state.desktopState, it) }
            currentScreen = state.screen
            return
        }
        // Settings is closed before any other screen is handled.
        if (prev == LauncherScreen.SETTINGS && state.screen != LauncherScreen.SETTINGS) {
            closeSettingsScreen()
        }
        // Screens whose enum ordinal is 4, 5, 7, 8, 9 or 10 are left alone when the same screen
        // renders again.
        val selfManagedScreen = when (state.screen.ordinal) {
            4, 5, 7, 8, 9, 10 -> true
            else -> false
        }
        if (prev == state.screen && selfManagedScreen) {
            return
        }

        // Re-rendering the file manager only reloads it.
        if (prev == LauncherScreen.FILE_MANAGER && state.screen == LauncherScreen.FILE_MANAGER &&
            fileManagerScreen != null
        ) {
            currentScreen = state.screen
            fileManagerScreen?.reload()
            return
        }

        // In all-apps, a blank theme id falls back to preferences. If apps, theme and standalone
        // flag all match, it refreshes. If only the apps changed, it submits the new list. A theme
        // or standalone change falls through to a rebuild.
        if ((prev == LauncherScreen.ALL_APPS || prev == LauncherScreen.SETTINGS) &&
            state.screen == LauncherScreen.ALL_APPS && allAppsScreen != null
        ) {
            var appsThemeId = state.desktopState.activeTemplateId
            if (appsThemeId.isBlank()) {
                appsThemeId = container.preferences.getActiveTemplateId()
            }
            val sameTheme = appsThemeId == allAppsThemeId
            val sameApps = state.apps == lastAllApps
            val sameStandalone = state.standaloneApps == allAppsStandalone
            if (sameApps && sameTheme && sameStandalone) {
                allAppsScreen?.refreshState()
                return
            }
            if (sameTheme && sameStandalone) {
                allAppsScreen?.submitApps(state.apps)
                lastAllApps = state.apps
                return
            }
        }

        val themeId = state.desktopState.activeTemplateId
        // The same theme lets the mounted home screen be reused instead of rebuilt.
        val sameThemeId = themeId == lastThemeId
        if (sameThemeId) {
            // Covers returns to an existing home from any of these screens.
            if ((prev == LauncherScreen.HOME || prev == LauncherScreen.SETTINGS ||
                    prev == LauncherScreen.FILE_MANAGER || prev == LauncherScreen.ALL_APPS ||
                    prev == LauncherScreen.APP_PICKER || prev == LauncherScreen.WALLPAPER ||
                    prev == LauncherScreen.THEME || prev == LauncherScreen.PIN_LOCK ||
                    prev == LauncherScreen.WEATHER || prev == LauncherScreen.ABOUT ||
                    prev == LauncherScreen.SCREENSAVER) &&
                state.screen == LauncherScreen.HOME && homeScreen != null
            ) {
                val style = pageStyle ?: currentPageTurnStyle()
                // The slide animation plays only for an animated style, coming from ALL_APPS, in
                // secondary slide mode.
                val animate = PageTurnStyles.isAnimated(style) && prev == LauncherScreen.ALL_APPS &&
                    SubScreenModes.usesSecondarySlide(allAppsStandalone == true)
                val startedAt = SystemClock.uptimeMillis()
                if (prev == LauncherScreen.ALL_APPS && Logger.isLoggable(2)) {
                    runCatching {
                        "page-turn home<-apps start style=$style animate=$animate homeAttached=" +
                            (homeScreen?.parent === scaler) + " first=" + !firstRenderDone
                    }.getOrElse { "<log message evaluation failed: $it>" }
                }

                // 需要重新挂载首页或播放翻页动画
                if (homeScreen?.parent !== scaler || animate) {
                    homeScreen?.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                    homeScreen?.findFocus()?.clearFocus()
                    fileManagerScreen = null
                    if (::wallpaperHost.isInitialized) {
                        wallpaperHost.setSubScreenSettled(false)
                        LauncherWallpaperHost.refreshAfterSubScreen(wallpaperHost)
                    }
                    if (animate) {
                        homeScreen?.prepareSlideIn()
                        val now = SystemClock.uptimeMillis()
                        // Back stays blocked for the transition plus 40 ms; a 300 ms style blocks
                        // it for 340 ms.
                        backBlockedUntil = TvScreenScaler.ScaleMath.getTransitionDuration(style) + now + 40L
                        scaler.startTransition(
                            homeScreen!!,
                            TvScreenScaler.TransitionDirection.BACKWARD,
                            true,
                            PageTurnStyles.keepsOutgoing(style),
                            style,
                            isAttached(allAppsScreen),
                            { AllAppsReturnTrace(this, state, prev, startedAt).invoke() }
                        )
                    } else {
                        if (homeScreen?.parent !== scaler) {
                            scaler.setDesignView(homeScreen!!)
                        }
                    }
                }

                val packages = buildSlotBindings(themeId)
                val changed = changedSlots(state, packages)
                val noSlotChanges = changed.isEmpty()
                val samePackages = packages == lastSlotPackages
                val sameSlotLayouts = state.desktopState.layoutParamsJson == lastSlotLayouts
                val sameLayout = encodeDesktopState(state.desktopState) == lastLayoutSignature && sameSlotLayouts
                val backgroundKept = sameBgConfig(state.desktopState.bgConfig, lastBackground)
                val family = ThemeLayouts.family(themeId)
                // A changed background rules out in-place reuse only for the "kids_toy" and "ktv"
                // theme families.
                val backgroundCompatible = !(!backgroundKept && (family == "kids_toy" || family == "ktv"))
                val sameHeader = sameBrandConfig(state.desktopState.brandConfig, lastHeader)
                // Both clocks are normalized before comparing. While lastClock is null, the
                // comparison is against null.
                val sameClock = normalizeClock(state.desktopState.topbarConfig) == lastClock?.let { normalizeClock(it) }
                val sameWidgets = state.desktopState.widgets == lastWidgets
                val sameHomeApps = state.apps == lastHomeApps
                val wallpaperSource = container.preferences.getWallpaper()
                val sameTextStyle = state.desktopState.activePaletteId == lastTextStyle
                val samePageStyle = state.desktopState.pageAnimationStyle == lastPageStyle
                val sameMarquee = state.desktopState.marquee == lastMarquee
                homeScreen?.let { home ->
                    home.state = state
                    home.recommendationBinder.desktopState = state.desktopState
                }
                if (!samePageStyle && Logger.isLoggable(2)) {
                    runCatching {
                        "page animation style " + lastPageStyle + " -> " + state.desktopState.pageAnimationStyle +
                            " (home kept, live style=" + currentPageTurnStyle() + ")"
                    }.getOrElse { "<log message evaluation failed: $it>" }
                }
                val simplified = HomeRenderMode.isSimplified()
                homeRenderSimplified = simplified
                // modeChanged flags a simplified-mode switch not yet applied to decor.
                val modeChanged = appliedHomeRenderSimplified != simplified

                // In-place update path: same theme, layout, text style and a compatible
                // background.
                if (sameThemeId && sameLayout && backgroundCompatible && sameTextStyle) {
                    if (wallpaperSource != lastWallpaperSource || !backgroundKept) {
                        allAppsScreen?.applyDesktopState(state.desktopState)
                    }
                    lastWallpaperSource = wallpaperSource
                    lastBackground = state.desktopState.bgConfig
                    lastPageStyle = state.desktopState.pageAnimationStyle
                    // Slots are dirty unless the apps, changed slots and slot packages are all
                    // unchanged. The focused view is captured before rebinding, while it still
                    // exists.
                    val slotsDirty = !(sameHomeApps && noSlotChanges && samePackages)
                    val focusedView: View? = if (slotsDirty) homeScreen?.findFocus() else null
                    if (slotsDirty) {
                        val bindStart = SystemClock.uptimeMillis()
                        homeScreen?.bindApps(state.apps, state)
                        // A new app list also rebinds the slots that depend on apps, on top of the
                        // changed ones.
                        val slots = if (!sameHomeApps) changed + filterSlotsForState(state) else changed
                        for (slot in slots) {
                            homeScreen?.bindSlot(slot, shortcutFor(state, slot), state)
                        }
                        boundShortcuts = state.shortcuts
                        lastSlotPackages = packages
                        lastHomeApps = state.apps
                        if (prev == LauncherScreen.ALL_APPS && Logger.isLoggable(2)) {
                            runCatching {
                                "page-turn home<-apps bind-shortcuts slots=" + slots.size + " sameApps=" +
                                    sameHomeApps + ' ' + (SystemClock.uptimeMillis() - bindStart) + "ms"
                            }.getOrElse { "<log message evaluation failed: $it>" }
                        }
                        // New apps are pushed to all-apps. While home shows, descendant focus is
                        // blocked so all-apps cannot take focus, and its scroll is reset. With no
                        // push, the slide is prepared if all-apps is unmounted.
                        if (allAppsScreen != null && state.apps != lastAllApps) {
                            if (state.screen == LauncherScreen.HOME) {
                                allAppsScreen?.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                            }
                            allAppsScreen?.submitApps(state.apps)
                            if (state.screen == LauncherScreen.HOME) {
                                allAppsScreen?.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                                allAppsScreen?.let { resetAllAppsScroll(it) }
                            }
                            lastAllApps = state.apps
                        } else {
                            val apps = allAppsScreen
                            if (!(apps != null && apps.parent === scaler)) {
                                if (SubScreenModes.usesSecondarySlide(false)) {
                                    prewarmAllApps(state)
                                }
                            }
                        }
                    }
                    if (!sameHeader || !sameClock || !sameWidgets || !sameMarquee || modeChanged) {
                        // If only widgets changed, decor refreshes only when home asks for it; a
                        // header, clock or mode change always refreshes decor. For example, a pure
                        // marquee change gives false, so only refreshMarquee runs.
                        val refreshDecor = if (sameHeader && sameClock && !modeChanged) {
                            !sameWidgets && homeScreen?.needsDecorRefresh(state.desktopState) == true
                        } else {
                            true
                        }
                        lastHeader = state.desktopState.brandConfig
                        lastClock = state.desktopState.topbarConfig
                        lastWidgets = state.desktopState.widgets
                        appliedHomeRenderSimplified = simplified
                        lastMarquee = state.desktopState.marquee
                        if (refreshDecor) {
                            homeScreen?.applyDecor(state.desktopState)
                        }
                        if (!sameWidgets) {
                            homeScreen?.applyWidgets(state.desktopState, false)
                        }
                        refreshBanner()
                    }
                    // Restores focus after any visible change, then records the screen and
                    // returns.
                    if (slotsDirty || !sameHeader || !sameClock || !sameWidgets || !sameMarquee || modeChanged) {
                        val focusedSlotChanged = changed.any { slot ->
                            controller.slotKeyAt(slot) == state.focusedKey
                        }
                        val home = homeScreen
                        val hadFocus = focusedView != null && focusedView.isFocused ||
                            focusedView != null && focusedView.hasFocus()
                        val focusedKey = state.focusedKey
                        val keyFocused = focusedKey != null && home != null &&
                            home.focusEngine.findNode(focusedKey)?.view?.isFocused == true
                        // focusInside means focus is on the captured view, the key's view or a
                        // slot. focusIdle lets restoration override focus that home reports as
                        // idle.
                        val focusInside = hadFocus || keyFocused || (home != null && home.hasFocusedSlot())
                        val focusIdle = !hadFocus && !keyFocused && home != null && home.isFocusIdle()
                        // 包安装后恢复焦点：优先按槽位，其次按焦点键
                        if (!animate) {
                            val slot = focusedSlot
                            // Slot restoration wins when focusSlotAt is not later than focusKeyAt,
                            // or when no key is pending. It acts only if focus is outside home,
                            // idle, or already on that slot.
                            if ((focusSlotAt <= focusKeyAt || pendingFocusKey == null) && slot != null) {
                                if (!focusInside || focusIdle || home != null && isFocusOn(controller.slotKeyAt(slot))) {
                                    if (Logger.isLoggable(2)) {
                                        runCatching { "render PACKAGE_ADDED restore focus to slot=$slot" }
                                            .getOrElse { "<log message evaluation failed: $it>" }
                                    }
                                    home?.focusSlot(slot)
                                }
                            } else {
                                val key = pendingFocusKey
                                if (key != null) {
                                    if (!focusInside || focusIdle || isFocusOn(key)) {
                                        if (Logger.isLoggable(2)) {
                                            runCatching { "render PACKAGE_ADDED restore focus to key=$key" }
                                                .getOrElse { "<log message evaluation failed: $it>" }
                                        }
                                        home?.focusKey(key)
                                    }
                                } else if (!focusInside || focusIdle) {
                                    // If the focused slot was rebound, the same key is refocused
                                    // by a posted task. Otherwise the return focus target is
                                    // resolved and pending focus cleared.
                                    if (focusedSlotChanged) {
                                        val targetKey = state.focusedKey
                                        home?.post(KeyedTask(home, 15, targetKey))
                                    } else {
                                        val targetKey = resolveScreenKey(state.desktopState, prev, state.focusedKey)
                                        clearPendingFocus()
                                        if (targetKey != null) home?.post(TaskRunnable(home, 20, targetKey))
                                    }
                                }
                            }
                        }
                        currentScreen = state.screen
                        if (SubScreenModes.usesSecondarySlide(false)) {
                            prewarmAllApps(state)
                        }
                        return
                    }
                }

                // Reached when everything matched and nothing was dirty: only decor catches up,
                // and a home that wasn't kept is reset and refocused.
                if (sameThemeId && noSlotChanges && samePackages && sameLayout && backgroundCompatible &&
                    sameHomeApps && sameWidgets && sameTextStyle
                ) {
                    if (wallpaperSource != lastWallpaperSource || !backgroundKept) {
                        allAppsScreen?.applyDesktopState(state.desktopState)
                    }
                    lastWallpaperSource = wallpaperSource
                    lastBackground = state.desktopState.bgConfig
                    if (!sameHeader || !sameClock || !sameMarquee || modeChanged) {
                        lastHeader = state.desktopState.brandConfig
                        lastClock = state.desktopState.topbarConfig
                        appliedHomeRenderSimplified = simplified
                        lastMarquee = state.desktopState.marquee
                        homeScreen?.applyDecor(state.desktopState)
                        refreshBanner()
                    }
                    // Home counts as kept only if it was already current and mounted; then focus
                    // stays where it is.
                    val homeKept = prev == LauncherScreen.HOME && homeScreen?.parent === scaler
                    if (!homeKept && !animate) {
                        homeScreen?.resetForReturn()
                        refreshBanner()
                        val targetKey = resolveScreenKey(state.desktopState, prev, state.focusedKey)
                        clearPendingFocus()
                        homeScreen?.restoreFocus(targetKey, "return-from-overlay")
                    }
                    currentScreen = state.screen
                    if (SubScreenModes.usesSecondarySlide(false)) {
                        prewarmAllApps(state)
                    }
                    return
                }
            }
        }

        // Fallback: a full switch to the state's screen view.
        currentScreen = state.screen
        val screenChanged = prev != state.screen
        // Leaving HOME aborts any pending first reveal.
        if (state.screen != LauncherScreen.HOME) {
            homeReveal?.abort("navigate")
        }
        when (state.screen) {
            LauncherScreen.FILE_MANAGER -> showFileManager()
            LauncherScreen.WALLPAPER -> showWallpaperOverlay()
            LauncherScreen.THEME -> showThemeScreen()
            LauncherScreen.SETTINGS -> showSettingsScreen()
            LauncherScreen.PIN_LOCK -> showPinLock()
            // All-apps is told whether it came from HOME. APP_PICKER reuses all-apps in picker
            // mode, never standalone.
            LauncherScreen.ALL_APPS -> showAllApps(state, false, state.standaloneApps, prev == LauncherScreen.HOME)
            LauncherScreen.APP_PICKER -> showAllApps(state, true, false, false)
            LauncherScreen.WEATHER -> showWeatherScreen()
            LauncherScreen.ABOUT -> showAboutUs()
            LauncherScreen.SCREENSAVER -> showScreensaver()
            LauncherScreen.HOME -> showHome(state, true, prev)
            else -> Unit
        }
        // After a screen change, KeyedTask 16 runs with the new screen 220 ms later.
        if (screenChanged) {
            val target = state.screen
            window.decorView.postDelayed(KeyedTask(this, 16, target), 220L)
        }
    }

    /*
     * The launcher's main Activity holds the home, all-apps, file manager and settings screens, and
     * connects the Android lifecycle to them and to several process-wide singletons. onResume re-arms
     * work: it re-posts unfinished downloads, restores immersive mode, re-checks the screensaver and
     * applies the net-speed HUD preference. It also resumes wallpaper video on home or all-apps,
     * replays the controller's current state and schedules delayed boot tasks. onPause suspends video,
     * cancels the idle and app-refresh callbacks, and debounces a save of the file manager's path.
     * onDestroy undoes registrations on receivers, listener lists, static overlay holders and
     * decor-view callbacks, then shuts down the controller and file-push executors.
     */
    private var bootMonitor: BootMonitor? = null
    private var layoutReady = false
    private var screenSwitchPending = false

    // Network receiver
    var networkReceiver: BroadcastReceiver? = null
    /**
     * Copy-on-write lets iteration proceed while other threads add or remove package names.
     */
    private val pendingPackages: CopyOnWriteArrayList<String> = CopyOnWriteArrayList()
    val decorPostRunner: LauncherTask = decorRunnable
    private val runner: Runnable = usbStateRefresh
    val showStatusRunner: LauncherTask = refreshTopBar
    private val recommendRunner: LauncherTask = refreshHome
    val deviceInfoListener: () -> Unit = { window.decorView.post(showStatusRunner) }
    private val appStoreListener: () -> Unit = onAppListChanged
    private val bannerListener: () -> Unit = onShortcutListChanged
    val appEventListener: () -> Unit = decorPostRunner::run

    override fun onDestroy() {
        // The identity check keeps a newer launcher instance from being cleared by an older one's
        // teardown.
        if (instance === this) instance = null
        // The reveal runnable is removed from the presenter's own handler before the reference is
        // dropped, so it cannot fire afterwards.
        desktopPresenter?.let { it.handler.removeCallbacks(it.hideRunnable) }
        desktopPresenter = null
        rootLayout = null
        // unregisterReceiver throws if the receiver is not registered; catching keeps the rest of
        // teardown running.
        try { unregisterReceiver(usbReceiver) } catch (_: Throwable) {}
        try { unregisterReceiver(hardwareUsbReceiver) } catch (_: Throwable) {}
        window.decorView.removeCallbacks(decorPostRunner)
        window.decorView.removeCallbacks(runner)
        window.decorView.removeCallbacks(showStatusRunner)
        currentState = null
        window.decorView.removeCallbacks(recommendRunner)
        // container is lateinit, so the isInitialized guard avoids an
        // UninitializedPropertyAccessException when destruction comes before setup.
        if (::container.isInitialized) {
            container.widgetRegistry.pendingActivationCallbacks.remove(appEventListener)
        }
        // Unregister network receiver
        networkReceiver?.let { receiver ->
            try { unregisterReceiver(receiver) } catch (_: Throwable) {}
            networkReceiver = null
        }
        WallpaperUtils.listeners.remove(wallpaperListener)

        if (::wallpaperHost.isInitialized) {
            wallpaperHost.onFirstFrameReady = null
            val host = wallpaperHost
            // Listeners are cleared before cancelling, so the animation end callbacks do not run
            // against a host that is being torn down.
            host.imageViews.forEach { it.animate().setListener(null).cancel() }
            host.videoLayer.releasePlayer()
            host.currentWallpaperKey = ""
            host.lastShownKey = ""
            host.videoMode = false
            host.videoSuspended = false
            host.clearWallpaper()
        }
        homeScreen?.release()
        BannerManager.bannerView?.let { MarqueeBannerView.stopScrollAnimation(it) }
        // The holder is static and outlives the activity; clearing its view, container and
        // listeners and detaching the view stops it from keeping this activity's views alive.
        BannerManager.apply {
            val view = bannerView
            bannerView = null
            config = null
            (view?.parent as? ViewGroup)?.removeView(view)
            container = null
            preferences = null
            paused = false
            onVisibilityChanged = null
        }
        scaler.setMarqueeLayer(null)
        MarqueeGlobalOverlay.removeOverlay()
        // 저장된 Runnable만 정리
        pendingTasks.forEach { window.decorView.removeCallbacks(it) }
        pendingTasks.clear()
        if (::screensaver.isInitialized) {
            screensaver.handler.removeCallbacks(screensaver.tickRunnable)
        }
        ScreensaverManager.changeListeners.remove(screensaverListener)

        filePushHost?.let { host ->
            val prompts = host.transferOverlay
            prompts.mainHandler.removeCallbacks(prompts.flushTask)
            prompts.dialog?.dismiss()
            prompts.dialog = null
            prompts.pendingFiles.clear()
            PushServer.listeners.remove(host.pushListener)
            // Each release step is wrapped on its own, so a failure in one viewer or the player
            // does not skip the others.
            runCatching {
                host.videoPlayer?.let { player ->
                    val handler = player.handler
                    // Progress and controls-hider callbacks are cancelled before release so they
                    // never touch a released player.
                    handler.removeCallbacks(player.progressUpdater)
                    handler.removeCallbacks(player.controlsHider)
                    player.playWhenReady = false
                    player.isPrepared = false
                    player.releasePlayer()
                }
            }
            runCatching { host.imageViewer?.close() }
            runCatching { host.pdfViewer?.dismiss() }
            runCatching { host.textViewer?.dismiss() }
            // shutdownNow interrupts running tasks and discards queued ones.
            runCatching { host.bgExecutor.shutdownNow() }
        }
        filePushHost = null

        scaler.setIncomingLayer(null)

        // Same cancellation as in onPause, repeated in case destruction happens without a prior
        // pause.
        appRepository.handler.removeCallbacks(appRepository.tickTask)
        appRepository.listener = null

        // container 쪽 Activity 참조 콜백 해제
        if (::container.isInitialized) {
            // The dispatcher and the global session hook hold lambdas bound to this activity, so
            // they are replaced with no-ops.
            container.launchQueue.onVisibilityChanged = null
            container.launchQueue.homeCheck = { false }
            SessionHooks.onTimeout = {}
            // only forces the lazy store to exist
            container.screenState.value
            container.deviceInfo.weatherProvider.observers.remove(deviceInfoListener)
            container.widgetStore.listeners.remove(idleTimer2)
            container.desktopLayoutStore.refreshListeners.remove(hideStatusRunner)
        }
        // Order matters: mark released, detach the state observer, drop the callback, then remove
        // all handler messages (a null token matches everything) before the executor is shut down.
        controller.destroyed = true
        controller.desktopRepository.removeListener(controller.desktopObserver)
        controller.stateListener = null
        controller.mainHandler.removeCallbacksAndMessages(null)
        controller.executor.shutdownNow()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls return this one.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onPause() {
        // Cleared first so ActivityAccess.isActiveForeground already reports false for the rest of
        // the pause.
        resumed = false
        // 파일관리자 현재 경로 저장 예약
        val fileManager = fileManagerScreen
        // The path is only saved when the file manager is live, attached and not restoring, and
        // when the current path is non-blank.
        if (fileManager != null && !fileManager.released && fileManager.attached && !fileManager.restoring) {
            if (!fileManager.currentPath.isNullOrBlank()) {
                val browser = fileManager.browserView
                val path = fileManager.currentPath
                val category = fileManager.currentCategory
                if (!path.isNullOrBlank()) {
                    // Both generation counters are bumped before the new pending path and category
                    // are stored.
                    browser.saveGeneration += 1L
                    browser.requestGeneration += 1L
                    browser.pendingPath = path
                    browser.pendingCategory = category ?: browser.defaultCategory
                    browser.savePending = true
                    val handler = browser.handler
                    val saveTask = browser.saveTask
                    // Removing before posting debounces the save: pauses at t=0 and t=1000 ms give
                    // a single save at t=2500 ms using the latest path.
                    handler.removeCallbacks(saveTask)
                    handler.postDelayed(saveTask, 1500L)
                }
            }
        }
        if (::wallpaperHost.isInitialized) wallpaperHost.suspendVideo()
        homeScreen?.pause()

        runCatching {
            MobclickAgent.onPause(this)
            if (Logger.isLoggable(0)) {
                // debug message is evaluated but not emitted
                runCatching { "Umeng onPause: LauncherActivity" }
                    .getOrElse { "<log message evaluation failed: ${it.message}>" }
            }
        }.exceptionOrNull()?.let { Logger.w("Umeng onPause error", it) }

        // The idle runnable is cancelled so the screensaver cannot start while paused, and any
        // screensaver already showing is dismissed.
        screensaver.handler.removeCallbacks(screensaver.tickRunnable)
        dismissScreensaver()
        appRepository.handler.removeCallbacks(appRepository.tickTask)
        appRepository.listener = null

        // The passive preempt trigger fires only after the exit guard's cooldown has elapsed.
        if (ExitGuardHolder.get().isCooldownElapsed()) {
            PreemptController.getInstance().onTrigger(this, TriggerGroup.PASSIVE, "PASSIVE_ON_PAUSE")
        }

        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST) {
            settingsScreen?.restoreNetworkPanel()
        }
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        rootLayout?.invalidate()

        // 남은 다운로드 작업을 800ms 후 다시 처리
        val appContext = applicationContext
        // Keeps only installs that wait in the system installer; if 2 of 5 match, one
        // DispatchRunnable with code 7 carrying those 2 runs on the coordinator's handler 800 ms later.
        val pendingDownloads = AppDownloadCoordinator.installingRecords.values.asSequence()
            .filter { it.isPromptLaunched }
            .toList()
        if (pendingDownloads.isNotEmpty()) {
            AppDownloadCoordinator.mainHandler.postDelayed(DispatchRunnable(pendingDownloads, 7, appContext), 800L)
        }
        // elapsedRealtime is monotonic, so the resume timestamp is unaffected by wall-clock
        // changes.
        SessionClock.resumedAt = SystemClock.elapsedRealtime()

        runCatching {
            MobclickAgent.onResume(this)
            if (Logger.isLoggable(0)) {
                // debug message is evaluated but not emitted
                runCatching { "Umeng onResume: LauncherActivity" }
                    .getOrElse { "<log message evaluation failed: ${it.message}>" }
            }
        }.exceptionOrNull()?.let { Logger.w("Umeng onResume error", it) }

        applyImmersiveMode()
        fileManagerScreen?.onResumed()
        window.decorView.postDelayed(LauncherTask(this@LauncherActivity, 5), 48L)

        // The screensaver is only re-evaluated with no dialog or overlay showing; otherwise it is
        // kept suspended.
        if (!isDialogShowing() && !isOverlayActive()) {
            screensaver.reschedule()
        } else {
            suspendScreensaver()
        }

        // Apply net speed HUD preference
        setNetSpeedHudVisible(container.preferences.launcherPrefs.getBoolean("net_speed_enabled", false))

        // Posts code-3 actions at 2.2 s, 6 s and 12 s plus a code-6 task at 25 s, all tracked in
        // pendingTasks so onDestroy can cancel them; every resume while the flag is set posts
        // another full set.
        if (container.preferences.launcherPrefs.getBoolean("boot_startup_pending", false)) {
            listOf(2200L, 6000L, 12000L).forEach { delay ->
                val task = LauncherDelayedAction(this@LauncherActivity, 3)
                pendingTasks.add(task)
                window.decorView.postDelayed(task, delay)
            }
            val task25s = LauncherTask(this@LauncherActivity, 6)
            pendingTasks.add(task25s)
            window.decorView.postDelayed(task25s, 25_000L)
        }

        // Only touches the singleton; the result is not used.
        PreemptController.getInstance()
        if (Logger.isLoggable(1)) {
            // debug message is evaluated but not emitted
            runCatching { "LauncherActivity onResume observed in coordinator" }
                .getOrElse { "<log message evaluation failed: ${it.message}>" }
        }

        // Home resumes the wallpaper video and also the home screen and USB scan when homeScreen
        // exists; all-apps resumes video only, and other screens leave it suspended from onPause.
        if (::controller.isInitialized && controller.state.screen == LauncherScreen.HOME) {
            if (::wallpaperHost.isInitialized) wallpaperHost.resumeVideo()
            homeScreen?.let {
                it.resetForReturn()
                startUsbScan()
            }
        } else if (::controller.isInitialized && controller.state.screen == LauncherScreen.ALL_APPS) {
            if (::wallpaperHost.isInitialized) wallpaperHost.resumeVideo()
        }

        if (::controller.isInitialized) {
            val stateForResume = controller.state
            // Replays the controller's current state so the UI matches it after returning from the
            // background.
            render(stateForResume)

            if (!isOverlayActive()) promptOverlayPermission(this@LauncherActivity)

            // bootScheduled makes this run at most once per activity, and only before boot is done
            // and when the home layout is home-screen-only.
            if (!bootScheduled && !bootDone && !MediaChecker.hasMedia(stateForResume.desktopState.marquee)) {
                bootScheduled = true
                val delays = longArrayOf(400L, 1200L, 2800L)
                delays.forEachIndexed { i, delay ->
                    val task = MainThreadTask(this@LauncherActivity, i, delays)
                    pendingTasks.add(task)
                    window.decorView.postDelayed(task, delay)
                }
            }
        }
    }

    /*
     * Hosts the launcher's screens and ties them to the activity lifecycle, window focus and user
     * input. onStart registers a package-change receiver through the observer and refreshes apps
     * unless a one-shot skip flag is set, and onStop undoes that registration, clears the uninstall
     * callback and stops wallpaper video. When the window gains focus, it re-renders the controller
     * state, restarts the idle timer and restores home focus to whichever of the last slot or last key
     * was focused later. Other methods remove the boot cover, tear down the settings overlay and mount
     * a hidden, pre-measured all-apps page in the scaler.
     */

    /**
     * Key last focused on home, restored when lastKeyFocusAt is strictly greater than
     * lastSlotFocusAt.
     */
    var activeTag: String? by this::focusedTag
    /**
     * Compared against lastKeyFocusAt on focus gain; when the two are equal, the slot wins.
     */
    var lastSlotFocusAt: Long by this::focusRestoreTime
    var lastKeyFocusAt: Long by this::focusSavedAt
    var prewarmedApps: List<AppItem>? = null
    /**
     * Keeps LauncherSetupTask from being posted more than once.
     */
    var setupPosted: Boolean by this::setupTaskPosted
    /**
     * One-shot flag, cleared by the next onStart instead of refreshing apps.
     */
    var skipRefreshOnStart = false
    lateinit var observer: PackageChangeMonitor
    lateinit var uninstallCoordinator: InputHandler
    /**
     * Makes runPostStartSetup do its work once; it is set even if the activity is already dead.
     */
    var postStartHandled = false
    /**
     * State to render in runPostStartSetup; it is taken once and then cleared.
     */
    var pendingHomeState: LauncherState? by this::deferredState

    public override fun onStart() {
        super.onStart()
        container.appCommands.uninstallCallback =
            SilentUninstallCallback(uninstallCoordinator)
        val observer = observer
        // pendingRefresh works as a registered flag. It is set only when registerReceiver does not
        // throw, so a failed registration leaves it false and the next onStart tries again.
        if (!observer.pendingRefresh) {
            val f = IntentFilter()
            f.addAction("android.intent.action.PACKAGE_ADDED")
            f.addAction("android.intent.action.PACKAGE_REMOVED")
            f.addAction("android.intent.action.PACKAGE_REPLACED")
            f.addAction("android.intent.action.PACKAGE_CHANGED")
            // Package broadcasts carry package: data URIs, and without this scheme the filter
            // would match none of them.
            f.addDataScheme("package")
            runCatching {
                observer.activity.registerReceiver(
                    observer.receiver,
                    f
                )
                observer.pendingRefresh = true
            }
        }
        if (skipRefreshOnStart) {
            skipRefreshOnStart = false
        } else {
            controller.refreshApps()
        }
    }

    public override fun onStop() {
        // A USB dialog still showing is dismissed so it does not outlive the visible activity.
        usbDialog?.takeIf { it.isShowing }?.dismiss()
        container.appCommands.uninstallCallback = null
        val observer = observer
        // Drops any queued refresh so it cannot run while the activity is stopped.
        observer.handler.removeCallbacks(observer.refreshTask)
        if (observer.pendingRefresh) {
            // The flag is cleared even if unregistering throws, which keeps it in step with the
            // next onStart.
            runCatching { observer.activity.unregisterReceiver(observer.receiver) }
            observer.pendingRefresh = false
        }
        // wallpaperHost is lateinit; this check avoids an access error when stop comes before
        // setup.
        if (::wallpaperHost.isInitialized) {
            wallpaperHost.stopVideo()
        }
        super.onStop()
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        InteractionTracker.lastInteraction = SystemClock.elapsedRealtime()
        if (::screensaver.isInitialized && screensaverView == null) {
            // With no screensaver showing, each input restarts the idle countdown, but while a
            // dialog or overlay is open the screensaver is suspended instead.
            if (!isDialogShowing() && !isOverlayActive()) screensaver.reschedule() else suspendScreensaver()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Immersive mode is applied only on non-TV devices.
        if (hasFocus && !AppUtils.isTvDevice(this)) {
            applyImmersiveMode()
        }
        if (hasFocus) {
            if (::controller.isInitialized) {
                render(controller.state)
            }
        }
        if (hasFocus) {
            if (::screensaver.isInitialized && screensaverView == null && !focusLocked) {
                screensaver.reschedule()
            }
        }
        // Focus restore runs only with no settings screen open; the all-apps and picker screens
        // handle focus themselves.
        if (hasFocus && settingsScreen == null) {
            if (!::controller.isInitialized) return
            if (controller.state.screen == LauncherScreen.ALL_APPS || controller.state.screen == LauncherScreen.APP_PICKER) {
                allAppsScreen?.onWindowFocused()
                return
            }
            if (controller.state.screen != LauncherScreen.HOME) {
                return
            }
            val homeScreen = homeScreen ?: return
            // The key focused more recently than the slot wins when restoring.
            val keyFocusIsNewer = lastKeyFocusAt > lastSlotFocusAt && activeTag != null
            // While home is busy and not yet settled, focus moves only to a target that can take
            // it now: the key if isFocusOn passes, otherwise the slot if canFocusSlot allows it,
            // otherwise nothing.
            if (homeScreen.isBusy() && !homeScreen.isSettled()) {
                if (keyFocusIsNewer) {
                    val key = activeTag
                    if (key != null && isFocusOn(key)) {
                        homeScreen.focusKey(activeTag!!)
                        return
                    }
                }
                val slot = focusedSlot
                if (slot != null && homeScreen.canFocusSlot(slot)) {
                    homeScreen.focusSlot(focusedSlot!!)
                }
                return
            }
            if (!keyFocusIsNewer) {
                val slot = focusedSlot
                // Once home has settled, the slot is focused even if isSlotFocusable rejects it.
                if (slot != null && (isSlotFocusable(slot) || homeScreen.isSettled())) {
                    if (Logger.isLoggable(Log.VERBOSE)) Logger.v(
                        "LauncherActivity"
                    ) { "onWindowFocusChanged restore slot=$slot" }
                    homeScreen.focusSlot(slot)
                    return
                }
            }
            // Falls back to the key when the slot was older or could not be restored.
            val key = activeTag ?: return
            if (shouldRestoreFocus(key) || homeScreen.isSettled()) {
                if (Logger.isLoggable(Log.VERBOSE)) Logger.v(
                    "LauncherActivity"
                ) { "onWindowFocusChanged restore key=$key" }
                homeScreen.focusKey(key)
            }
        }
    }

    /**
     * Pairs each slot id with its stored key and source for the given desktop. Slots 0 to 6 come
     * first, then the named groups in order. Ids repeated across groups are kept as separate
     * entries, because the lists are concatenated without removing duplicates.
     */
    fun buildSlotBindings(desktopName: String): ArrayList<Triple<Int, String?, String?>> {
        val slots = (0..6).toList() +
            LauncherSlotIds.weatherAppSlots +
            LauncherSlotIds.MINIMAL_TOP_SLOTS +
            LauncherSlotIds.MINIMAL_MID_SLOTS +
            LauncherSlotIds.MINIMAL_DOCK_SLOTS +
            LauncherSlotIds.LINGDONG_MATRIX_SLOTS
        return slots.mapTo(ArrayList(slots.size)) { slot ->
            Triple(
                slot,
                container.preferences.getShortcutPackage(slot, desktopName),
                container.preferences.getShortcutMode(slot, desktopName),
            )
        }
    }

    /**
     * Does nothing when there is no cover and the wallpaper is not held for boot, so repeated
     * calls are harmless.
     */
    fun dismissBootCover() {
        val coverAttached = bootCover != null
        val wallpaperHeld = ::wallpaperHost.isInitialized && wallpaperHost.holdForBoot
        if (!coverAttached && !wallpaperHeld) {
            return
        }
        if (Logger.isLoggable(Log.VERBOSE)) Logger.v(
            "BootCover"
        ) {
            "uncover coverAttached=${bootCover?.parent != null} wallpaperVis=" +
                "${if (::wallpaperHost.isInitialized) wallpaperHost.visibility else -1}"
        }
        bootCover?.let { cover -> (cover.parent as? ViewGroup)?.removeView(cover) }
        bootCover = null
        if (::wallpaperHost.isInitialized) {
            // Cancels the scheduled cover removal so it cannot fire after the cover is already
            // gone.
            window.decorView.removeCallbacks(coverRemoveRunnable)
            wallpaperHost.setDeferColdStartPlayback(false)
            wallpaperHost.setHoldForBoot(false)
            if (::controller.isInitialized) {
                // Re-rendering after the hold is released lets the wallpaper reflect the current
                // state.
                render(controller.state)
            }
        }
    }

    /**
     * A plain overlay view is detached and unset from the scaler. An OverlayContainer stays
     * attached, is emptied and has focus blocked so it cannot take key focus while empty.
     */
    fun closeSettingsScreen() {
        val scaler = scaler
        val overlay = scaler.overlay
        val overlayContainer = overlay as? TvScreenScaler.OverlayFrame
        if (overlayContainer == null) {
            if (overlay != null) {
                scaler.overlay = null
                if (overlay.parent == scaler) {
                    scaler.removeView(overlay)
                }
                scaler.restackChildren()
            }
        } else {
            // The container stays attached and is emptied for reuse.
            overlayContainer.removeAllViews()
            overlayContainer.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            overlayContainer.visibility = View.VISIBLE
            scaler.clipChildren = false
            scaler.clipToPadding = false
            scaler.restackChildren()
            scaler.requestLayout()
            scaler.invalidate()
        }
        settingsScreen = null
        // Home takes focus only when none of its descendants wants it.
        homeScreen?.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        if (Build.VERSION.SDK_INT >= 18) {
            homeScreen?.let { resetFocusState(it) }
        }
    }

    /**
     * Returns true only when the panel asks for host blur, the wallpaper host exists, blur is not
     * suppressed and the source key starts with one of the three prefixes; for example,
     * "builtin:x" passes and any other prefix fails.
     */
    fun canUseHostBlur(screen: AllAppsScreen?): Boolean {
        if (screen == null || !screen.usesHostBlur) return false
        if (!::wallpaperHost.isInitialized) return false
        val host = wallpaperHost
        return !host.blurSuppressed && (host.sourceKey.startsWith("builtin:") ||
            host.sourceKey.startsWith("custom:") || host.sourceKey.startsWith("cms:"))
    }

    fun prewarmAllApps(state: LauncherState) {
        if (isFinishing || isDestroyed) {
            return
        }
        // Cancels any pending show and prewarm runnables so only the latest call schedules work.
        window.decorView.removeCallbacks(showAppsRunnable)
        val prewarmRunnable = this.prewarmRunnable
        window.decorView.removeCallbacks(prewarmRunnable)
        pendingPrewarmState = null
        var desktopName = state.desktopState.activeTemplateId
        // A blank desktop key falls back to the stored current desktop name.
        if (desktopName.isBlank()) {
            desktopName = container.preferences.getActiveTemplateId()
        }
        // Example: the panel was built for desktop "A" and the state now names "B", so the panel
        // is dropped and rebuilt.
        if (allAppsScreen != null && lastDesktopKey != desktopName) {
            allAppsScreen = null
        }
        val pageTurn = SystemClock.uptimeMillis() < pageTurnUntil
        val previous = allAppsScreen
        // Read before any rebuild, so it records whether the discarded panel was mounted.
        val wasMounted = previous != null && previous.parent === scaler
        var screen = allAppsScreen
        val created = screen == null
        if (screen == null) {
            screen = createAllAppsScreen(state, false, false)
            allAppsScreen = screen
            prewarmedApps = state.apps
            lastDesktopKey = desktopName
            lastSecondary = false
            screen.preload()
        }
        if (screen.parent === scaler) {
            finishPendingAppsShow(screen, pageTurn)
            return
        }
        // A new panel that replaces a mounted one outside a page turn is mounted 250 ms later by
        // the prewarm runnable, using pendingPrewarmState.
        if (created && !pageTurn && wasMounted) {
            pendingPrewarmState = state
            window.decorView.removeCallbacks(prewarmRunnable)
            window.decorView.postDelayed(prewarmRunnable, 250L)
            return
        }
        if (isFinishing || isDestroyed) {
            return
        }
        // Stops if another call has swapped the panel in the meantime.
        if (allAppsScreen !== screen) {
            return
        }
        val scaler = scaler
        if (screen.parent !== scaler) {
            // Mount the page hidden and measure it so the first page turn has no layout pass.
            (screen.parent as? ViewGroup)?.removeView(screen)
            screen.visibility = View.INVISIBLE
            screen.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            val params = TvScreenScaler.ScaledLayoutParams(TvScreenScaler.designWidth, TvScreenScaler.designHeight)
            params.height = TvScreenScaler.designHeight
            screen.layoutParams = params
            val baseLayer = scaler.baseLayer
            // Places the page just above the base layer when that layer is a child of the scaler,
            // otherwise at the bottom; the index is clamped to childCount before adding.
            val insertIndex = if (baseLayer == null || baseLayer.parent !== scaler) 0 else 1
            val childCount = scaler.childCount
            scaler.addView(screen, if (insertIndex > childCount) childCount else insertIndex, params)
            // Measures and lays out at the exact design size so the page is ready before it is
            // shown.
            screen.measure(
                View.MeasureSpec.makeMeasureSpec(TvScreenScaler.designWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(TvScreenScaler.designHeight, View.MeasureSpec.EXACTLY)
            )
            screen.layout(0, 0, TvScreenScaler.designWidth, TvScreenScaler.designHeight)
            scaler.applyDesignTransform(screen)
            scaler.restackChildren()
            if (Logger.isLoggable(Log.VERBOSE)) Logger.v(
                "LauncherActivity"
            ) { "page-turn prewarm secondary page mounted and measured" }
        }
        finishPendingAppsShow(screen, pageTurn)
    }

    fun runPostStartSetup() {
        if (postStartHandled) {
            return
        }
        postStartHandled = true
        if (!isActivityAlive()) {
            return
        }
        // Uses the pending state if there is one, otherwise the controller's current state.
        val state = pendingHomeState ?: if (::controller.isInitialized) controller.state else null
        pendingHomeState = null
        if (state != null && state.screen == LauncherScreen.HOME && homeScreen == null) {
            showHome(state, true, null)
        }
        if (!setupPosted) {
            setupPosted = true
            val applicationContext = applicationContext
            // The setup task is queued on the decor view instead of running inline in this call.
            window.decorView.post(LauncherSetupTask(this, applicationContext))
        }
    }

    fun normalizeHomeShortcutUrls(
        shortcut: HomeShortcut,
        useLocalIcons: Boolean,
    ): HomeShortcut = if (useLocalIcons) {
        // With local icons, every remote and downloaded field is cleared.
        shortcut.copy(
            localImagePath = "",
            iconUrl = "",
            downloadUrl = "",
            remoteVersionCode = 0L,
            remoteVersionName = "",
        )
    } else {
        shortcut.copy(
            iconUrl = normalizePath(shortcut.iconUrl),
            localImagePath = if (shortcut.iconUrl.isBlank()) shortcut.localImagePath else "",
            downloadUrl = normalizePath(shortcut.downloadUrl),
        )
    }

    /*
     * Hosts the launcher and routes incoming intents either to a theme switch or to a named screen. It
     * also tears down the screensaver and puts focus back where it was, applies fullscreen window
     * settings by API level, and encodes desktop state as a string. The inner HomeCallbacks class
     * turns home-screen events into navigation. The lateinit container, controller, scaler and
     * shortcuts must be assigned before these paths run, because the methods read them directly. Other
     * code can check the companion's volatile instance and resumed fields to find a live, foreground
     * activity.
     */
    val idleTimer2 = onSubScreenSnapshot
    /**
     * Holds the BootStartupCoordinator built from preferences and this activity.
     */
    lateinit var iconCache: BootStartupCoordinator

    // A theme extra switches the template; otherwise a screen extra opens that screen.
    fun handleIntent(intent: Intent?) {
        // The lowercase "theme" key wins and "THEME" is read only when it is absent; a blank value
        // falls through to the screen handling below.
        val theme = intent?.getStringExtra("theme") ?: intent?.getStringExtra("THEME")
        if (theme != null && theme.isNotBlank()) {
            // One resolved id drives everything: it is saved as the active theme, passed to
            // switchTemplate with HOME, applied to the desktop layout store, then handed to a task
            // on the sub-screen sync executor; the return keeps a screen extra in the same intent
            // from also being acted on.
            val promoId = ThemePresets.resolveAlias(theme)
            container.preferences.applyTemplate(promoId)
            controller.switchTemplate(promoId, LauncherScreen.HOME, null)
            container.desktopLayoutStore.applyCachedTemplate(promoId, false)
            val subScreenSync = container.widgetStore
            subScreenSync.executor.execute(TaskRunnable2(subScreenSync, 24, ResultIgnoringLambda.booleanSink))
            return
        }

        // Matching is case-insensitive, so "settings" and "SETTINGS" both open settings; unknown
        // values are ignored, and SHOW_SCREENSAVER calls showScreensaverIfIdle instead of
        // navigating.
        intent?.getStringExtra("screen")?.let { target ->
            when (target.uppercase()) {
                "HOME" -> controller.returnToHome(null)
                "SETTINGS" -> controller.showScreen(LauncherScreen.SETTINGS)
                "WALLPAPER" -> controller.showScreen(LauncherScreen.WALLPAPER)
                "THEME" -> controller.showScreen(LauncherScreen.THEME)
                "FILE_MANAGER" -> controller.showScreen(LauncherScreen.FILE_MANAGER)
                "SCREENSAVER" -> controller.showScreen(LauncherScreen.SCREENSAVER)
                "ABOUT" -> controller.showScreen(LauncherScreen.ABOUT)
                "WEATHER" -> controller.showScreen(LauncherScreen.WEATHER)
                "SHOW_SCREENSAVER" -> showScreensaverIfIdle()
            }
        }
    }

    /**
     * Returns a copy in which each tool's icon, appIcon and downloadUrl go through normalizePath;
     * the blank test below uses the raw values, so a tool with icon "" and appIcon "" keeps its
     * localIconPath, while one with any icon set gets "".
     */
    fun translateEntries(m: DesktopTopBarConfig): DesktopTopBarConfig {
        val tools = m.tools.map { t ->
            t.copy(
                icon = normalizePath(t.icon),
                appIcon = normalizePath(t.appIcon),
                // The local icon path is only kept when neither icon is set.
                localIconPath = if (t.appIcon.isBlank() && t.icon.isBlank()) t.localIconPath else "",
                downloadUrl = normalizePath(t.downloadUrl)
            )
        }
        return m.copy(tools = tools)
    }

    /**
     * The null check makes repeat calls do nothing; otherwise overlays are resumed, the idle timer
     * restarted, wallpaper and HUD restored, focus put back, and a task posted last.
     */
    fun dismissScreensaver() {
        if (screensaverView == null) return
        DialogTracker.enabled = false
        scaler.setScreensaver(null)
        screensaverView = null
        MarqueeGlobalOverlay.setPaused(false)
        BannerManager.setSuppressed(false)
        idleTimer?.reschedule()
        homeScreen?.onScreensaverDismissed()
        // wallpaperHost is lateinit, so this guard keeps a dismissal that comes before it is
        // assigned from throwing UninitializedPropertyAccessException.
        if (::wallpaperHost.isInitialized) {
            wallpaperHost.visibility = View.VISIBLE
            wallpaperHost.resumeVideo()
        }
        // With the preference missing, the HUD is hidden, since the default is false.
        val netSpeedEnabled = container.preferences.launcherPrefs.getBoolean("net_speed_enabled", false)
        setNetSpeedHudVisible(netSpeedEnabled)

        // The saved view is cleared before use, so it serves as a focus target at most once.
        val view = contentView
        contentView = null
        // A null view, or one that is detached, hidden or refuses focus, yields false and triggers
        // the fallback chain.
        val focusRestored = view?.let {
            it.isAttachedToWindow && it.isShown && it.requestFocus()
        } ?: false
        // Fallback order: the settings detail panel's first child when a detail is open, else the
        // settings sidebar; if settings is not attached and shown, the home screen.
        if (!focusRestored) {
            val settingsView = settingsScreen
            if (settingsView != null && settingsView.isAttachedToWindow && settingsView.isShown) {
                val content = settingsView.contentHost.getChildAt(0)
                if (settingsView.detailOpen && content != null) {
                    settingsView.focusPanel(content)
                } else {
                    settingsView.sidebar.requestFocus()
                }
            } else {
                homeScreen?.requestFocus()
            }
        }
        // Posting to the decor view runs LauncherTask only after the current message finishes, so
        // the focus changes above are handled first.
        window.decorView.post(LauncherTask(this, 0))
    }

    /**
     * Sets focusLocked and removes the pending tick so the idle timer stops firing; nothing here
     * restarts it, and dismissScreensaver is what calls reschedule.
     */
    fun suspendScreensaver() {
        focusLocked = true
        idleTimer?.let { timer -> timer.handler.removeCallbacks(timer.tickRunnable) }
    }

    /**
     * Slots are sorted by key so the string does not depend on map order, e.g. {2→(A,x),1→(B,y)}
     * gives "1:B:y;2:A:x"; a non-dynamic canvas returns just that, otherwise "#", the widgets
     * joined by ";" through WidgetKeyFormatter, "#" and the skin JSON are appended.
     */
    fun encodeDesktopState(e: DesktopState): String {
        val slots = e.slots.entries
            .sortedBy { slot -> slot.key }
            .joinToString(";") { slot -> slot.key.toString() + ":" + slot.value.type + ":" + slot.value.displayMode }
        if (!e.isDynamicCanvas) return slots
        return "$slots#${e.widgets.joinToString(";", transform = WidgetKeyFormatter)}#${e.skinConfigJson}"
    }

    /**
     * The API checks stack: 21+ gets drawn system-bar backgrounds with colors cleared, 29+ also
     * gets the bar and cursor helpers, and then 30+ hides bars through the insets controller while
     * older levels use systemUiVisibility flags.
     */
    fun applyImmersiveMode() {
        val apiLevel = Build.VERSION.SDK_INT
        if (apiLevel >= 21) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            AppInfoCache.clearStatusBarColor(window)
            ViewApiHelper.clearNavigationBarColor(window)
        }
        if (apiLevel >= 29) {
            SystemBarHelper.apply(window)
            CursorHelper.apply(window)
        }
        if (apiLevel >= 30) {
            window.decorView
            // FLAG_LAYOUT_NO_LIMITS is added only when the device is not a TV.
            if (!AppUtils.isTvDevice(this)) window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            InsetsHelper.prepareWindow(window)
            // If insetsController is null, the bars are not hidden on this path.
            window.insetsController?.let { controller ->
                controller.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                InsetsHelper.applyBehavior(controller)
            }
        } else {
            // Below API 21 IMMERSIVE_STICKY is left out, so only the fullscreen and
            // hide-navigation flags are set.
            var flags =
                if (apiLevel >= 21) View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY else 0
            flags = flags or (View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
            window.decorView.systemUiVisibility = flags
        }
    }

    /**
     * True when dialogHidden is set even if no dialog exists, or when the active dialog reports
     * that it is showing; false when both are absent.
     */
    fun isDialogShowing(): Boolean = dialogHidden || activeDialog?.isShowing == true

    /**
     * True only while a reveal is under way: a presenter exists, revealing is set and revealed is
     * not yet set.
     */
    fun isScreensaverReady(): Boolean {
        val e = desktopPresenter
        return e != null && e.revealing && !e.revealed
    }

    /*
     * Hosts the launcher home screen and handles its events. HomeCallbacks receives slot menu
     * requests, focus changes and launches of apps that are not installed from HomeScreen, and routes
     * them to the LauncherController, ShortcutReplacer and AppContainer held in fields. The controller's
     * state is the shared source for shortcuts, desktop template data and the focused key. The config
     * store overrides that state whenever it has an entry for a slot. A static instance lets other
     * code reach the running activity, filtered by a liveness check.
     */
    lateinit var shortcuts: ShortcutReplacer
    /**
     * Top-tool selection state; onFocusChanged clears all three whenever focus moves to a home
     * key.
     */
    var selectedTopTool: TopTool? = null
    var selectedTopToolKey: String? = null
    var topToolFocused = false

    // Slot whose focus should be restored instead of the requested one, if set.
    var pendingFocusSlot: Int? by this::focusedSlot

    // ---------------------------------------------------------------------
    // Members that the parts above call and that none of them declared
    // ---------------------------------------------------------------------

    /** App list last handed to the all-apps screen; the same value showAllApps keeps. */
    private var lastAllApps: List<AppItem>? by this::filteredApps

    /**
     * Records what the home that showHome just built shows, so that the next render of the same
     * theme can rebind it in place instead of building a new one.
     */
    fun bindState(state: LauncherState) {
        val desktopState = state.desktopState
        lastThemeId = desktopState.activeTemplateId
        lastLayoutSignature = encodeDesktopState(desktopState)
        lastSlotLayouts = desktopState.layoutParamsJson
        lastBackground = desktopState.bgConfig
        lastHeader = desktopState.brandConfig
        lastClock = desktopState.topbarConfig
        lastWidgets = desktopState.widgets
        lastTextStyle = desktopState.activePaletteId
        lastPageStyle = desktopState.pageAnimationStyle
        lastMarquee = desktopState.marquee
        lastHomeApps = state.apps
        boundShortcuts = state.shortcuts
        lastSlotPackages = buildSlotBindings(desktopState.activeTemplateId)
        lastWallpaperSource = container.preferences.getWallpaper()
        appliedHomeRenderSimplified = homeRenderSimplified
    }

    /**
     * Runs before render picks a path: the boot cover follows the new state, and a reset drops the
     * layout snapshot so the home is built anew rather than rebound.
     */
    fun prepareRender(state: LauncherState, reset: Boolean, coverReturn: Boolean) {
        updateBootCover(state)
        if (reset && !coverReturn) {
            lastLayoutSignature = null
        }
    }

    /** True when the view is mounted in the scaler. */
    fun isAttached(view: View?): Boolean = view != null && view.parent === scaler

    /** The state's shortcut for a slot with its URLs normalized, or null past the list. */
    fun shortcutFor(state: LauncherState, slot: Int): HomeShortcut? =
        state.shortcuts.getOrNull(slot)?.let { normalizeHomeShortcutUrls(it, false) }

    /** Puts the all-apps grid back at its first row. */
    fun resetAllAppsScroll(screen: AllAppsScreen) {
        val scrollView = screen.scrollView
        scrollView.setScrollOffset(0)
        if (scrollView.scrollY != 0) {
            scrollView.scrollTo(0, 0)
        }
        (screen.recyclerView.layoutManager as? GridLayoutManager)?.scrollToPositionWithOffset(0, 0)
    }

    /** Drops every pinned return slot and key at once. */
    fun clearPendingFocus() {
        pendingKeyCodes.clear()
        pendingKeys.clear()
        focusedSlot = null
        focusedTag = null
        pinHoldUntil = 0L
    }

    /** Pins the slot as the home return target, so focus comes back to it. */
    fun prepareSlotFocus(slot: Int) {
        pinShortcutReturnSlot(this, slot)
    }

    /** Keeps the home state that a sub-screen was opened from. */
    fun rememberHomeState(state: LauncherState) {
        previousState = state
    }

    /**
     * The top-bar settings as compared between renders: a blank time format counts as the
     * default "HH:mm", so it is not taken for a change.
     */
    fun normalizeClock(config: DesktopTopBarConfig): DesktopTopBarConfig =
        config.copy(timeFormat = config.timeFormat.trim().ifBlank { "HH:mm" })

    /** Title shown for the desktop: its brand name, while the brand shows a title. */
    fun displayTitleFor(desktopState: DesktopState): String? =
        desktopState.brandConfig.desktopName.takeIf { desktopState.brandConfig.showTitle }

    /** A boot splash still up before the boot is done; the shown popup marks the boot done, so renders keep it. */
    fun isSplashVisible(): Boolean = activeDialog?.isShowing == true && !bootDone

    /** The boot reveal's own popup stays up while the reveal runs, also before its show marks the boot done. */
    fun hideSplash() {
        activeDialog?.takeIf { it.isShowing && !(it is SplashDialog && BootRevealState.active) }?.dismiss()
    }

    /** Whether the wallpaper waits for the boot reveal: the boot cover is on and boot not done. */
    fun shouldHoldForBoot(): Boolean {
        bootCoverRequired = container.startupFlags.bootCoverEnabled.get() && !bootDone
        return bootCoverRequired
    }

    fun isHoldingForBoot(): Boolean = bootCoverRequired && !bootDone

    /** Ends the boot reveal: the cover goes and the wallpaper is released. */
    fun completeBootReveal() {
        bootDone = true
        bootCoverRequired = false
        bootRevealStarted = true
        container.startupFlags.bootCoverEnabled.set(false)
        BootRevealState.setActive(false)
        dismissBootCover()
    }

    /** After the home is revealed, focus goes where it was asked for. */
    fun onHomeRevealed() {
        restorePendingFocus()
    }

    /** A touch before the apps loaded ends the boot state at once. */
    fun finishBoot() {
        appsLoaded = true
        if (!bootDone) {
            completeBootReveal()
        }
    }

    /** Opens settings the way the top bar's settings tool does, behind the PIN check. */
    fun openSettings() {
        LauncherNavigator(this).openScreen(LauncherScreen.SETTINGS)
    }

    /** Redraws the home top bar, whose USB mark follows the storage presence just read. */
    fun refreshUsbState() {
        refreshStatusBar()
    }

    /** Rebuilds the shown home, so the top bar's clock, network and USB marks are current. */
    fun refreshStatusBar() {
        if (currentScreen == LauncherScreen.HOME) homeScreen?.refresh()
    }

    /** The view that takes focus when nothing in the window holds it: the current page. */
    val defaultFocusView: View?
        get() = if (currentScreen == LauncherScreen.ALL_APPS || currentScreen == LauncherScreen.APP_PICKER) allAppsScreen else homeScreen

    /**
     * Whether the network was up when LauncherSetupTask wired this activity; without it the
     * launcher waits for the network (see awaitingNetwork).
     */
    var settingsOpen = false
    val awaitingNetwork: Boolean get() = !settingsOpen

    /** The network came back after a start without it: the network work runs now. */
    fun onNetworkRestored() {
        settingsOpen = true
        postDecorCheck()
    }

    /** One-shot: the next network callback is skipped (LauncherTask kind 4 clears it). */
    var skipNextNetworkRefresh = false

    /** Desktop refreshes put focus back once they are bound (see recommendRunner). */
    val hideStatusRunner: () -> Unit = { window.decorView.post(recommendRunner) }

    /** A delayed prewarm's state, its mount, and the all-apps page still waiting to be shown. */
    var pendingState: LauncherState? by this::pendingPrewarmState
    var allAppsOverlay: AllAppsScreen? by this::allAppsPanel
    val activeOverlay: View? get() = allAppsScreen

    fun applyLauncherState(state: LauncherState) {
        prewarmAllApps(state)
    }

    /** Mounts a prewarmed all-apps page again from the state kept in pendingPrewarmState. */
    fun applyPendingLayout() {
        pendingPrewarmState?.let { prewarmAppsScreen(it) }
    }

    /**
     * Home state whose view still has to reach the scaler; LauncherTask kind 3 checks it and
     * posts homeAttachRetry, which shows that home again, up to three times.
     */
    var pendingHomeAttach: LauncherState? = null
    val homeView: View? get() = homeScreen
    private var homeAttachRetries = 0
    val homeAttachRetry = Runnable {
        pendingHomeAttach?.let { showHome(it, true, currentScreen) }
        window.decorView.post(LauncherTask(this, 3))
    }

    fun shouldRetryHomeAttach(): Boolean {
        homeAttachRetries++
        return homeAttachRetries <= 3
    }

    companion object {
        /**
         * Length of each pin window and the repost interval of the pin-clearing runnable.
         */
        private const val MAX_FOCUS_RESTORE_WINDOW_MS: Long = 8000L

        private const val PREF_KEY_OVERLAY_PERMISSION_PROMPTED = "overlay_permission_prompted"

        /**
         * Only a permission result carrying this request code makes the settings screen re-read
         * its permissions.
         */
        private const val PERMISSION_REQUEST = 4201

        /**
         * Volatile makes a write to these fields visible to reads from other threads.
         * Volatile so other threads see the latest write; onDestroy clears it only while it still
         * points at the activity being destroyed.
         */
        @Volatile
        @JvmField
        var instance: LauncherActivity? = null

        /**
         * 当前前台状态。
         * Shared by every instance because it lives in the companion; onResume sets it true first
         * thing and onPause sets it false first thing.
         * Only the class itself writes this; handleUsbIntent and isActiveForeground read it.
         */
        @Volatile
        var resumed: Boolean = false
            private set

        /** 当前实例存活且处于前台时返回 true */
        fun isLauncherForeground(): Boolean {
            // Both conditions must hold, so a destroyed instance reports false even if resumed was
            // left true.
            val activity = instance ?: return false
            return activity.isActivityAlive() && resumed
        }

        @JvmStatic
        fun pinHomeReturnKey(activity: LauncherActivity, key: String) {
            // focusedTag keeps only the newest key, while the list keeps every distinct key.
            // Example: pinning "a", "b", then "a" leaves the list [a, b] and focusedTag "a".
            activity.focusedTag = key
            val pinned = activity.pendingKeys
            if (!pinned.contains(key)) pinned.add(key)
            activity.focusSavedAt = SystemClock.uptimeMillis()
            activity.pinHoldUntil = activity.pinHoldUntil
            val pendingDecorView = activity.window.decorView
            val clearPins = activity.callbacks
            // Removing before reposting restarts the window on every pin. Example: pins at 0 ms
            // and 5000 ms lead to a single check at 13000 ms.
            pendingDecorView.removeCallbacks(clearPins)
            activity.window.decorView.postDelayed(clearPins, MAX_FOCUS_RESTORE_WINDOW_MS)
            if (Logger.isLoggable(2)) {
                runCatching { "pinHomeReturnKey key=" + key + " forceMs=0 totalPinned=" + pinned.size }
                    .getOrElse {
                        LogFormatter.appendFailure(it, StringBuilder("<log message evaluation failed: "), '>')
                    }
            }
        }

        @JvmStatic
        fun pinShortcutReturnSlot(activity: LauncherActivity, slot: Int) {
            // Mirrors pinHomeReturnKey for numeric slots, updating focusedSlot and
            // focusRestoreTime instead.
            activity.focusedSlot = slot
            val pinned = activity.pendingKeyCodes
            // contains compares boxed Int values by equality, so the same slot number is never
            // stored twice.
            if (!pinned.contains(slot)) pinned.add(slot)
            activity.focusRestoreTime = SystemClock.uptimeMillis()
            activity.pinHoldUntil = activity.pinHoldUntil
            val pendingDecorView = activity.window.decorView
            val clearPins = activity.callbacks
            pendingDecorView.removeCallbacks(clearPins)
            activity.window.decorView.postDelayed(clearPins, MAX_FOCUS_RESTORE_WINDOW_MS)
            if (Logger.isLoggable(2)) {
                // slotKeyAt runs inside runCatching, so an uninitialized controller or a failed
                // lookup affects only the log text, not the pin itself.
                runCatching {
                    "pinShortcutReturnSlot slot=" + slot + " key=" + activity.controller.slotKeyAt(slot) +
                        " forceMs=" + 0L + " totalPinned=" + pinned.size
                }.getOrElse {
                    LogFormatter.appendFailure(it, StringBuilder("<log message evaluation failed: "), '>')
                }
            }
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
            val desktopState = activity.container.preferences.getTopbarConfig()
            val config = desktopState.tools.firstOrNull { it.topToolKey == storedUrl }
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
                    if (!activity.container.iconProvider.launchPackage(decision.packageName)) {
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
                            surface = AppDownloadSurface.TOP_BAR,
                            slotId = storedUrl
                        ),
                        onComplete = { PinConfirmCallback(activity, tool, decision, 0)(it) }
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
                context = activity,
                title = title,
                callback = LauncherResultCallback(activity, 1, PIN_LOCK)
            ).show()
        }

        /**
         * Shows the marquee banner first, then, only when every condition holds, schedules a
         * one-time prompt 2.8 s later.
         */
        fun promptOverlayPermission(activity: LauncherActivity) {
            if (!activity::controller.isInitialized) return
            val marquee = activity.controller.state.desktopState.marquee
            BannerManager.show(
                context = activity,
                preferences = activity.container.preferences,
                sessionId = marquee.version,
                config = marquee.textMarquee,
                force = activity.isOverlayActive(),
                useGlobal = false
            )
            val scopeConfig = marquee.textMarquee
            // The SDK check comes before canDrawOverlays, which needs API 23. The stored flag
            // keeps the hint from repeating once it has been recorded.
            val needsGlobalOverlayHint = scopeConfig.enabled &&
                scopeConfig.content.isNotBlank() &&
                scopeConfig.displayScope == "global" &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                !Settings.canDrawOverlays(activity) &&
                !activity.container.preferences.launcherPrefs.getBoolean(PREF_KEY_OVERLAY_PERMISSION_PROMPTED, false) &&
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

    /**
     * Static accessors that let code outside the Activity reach the current instance only while it
     * is still usable.
     */
    object ActivityAccess {
        /**
         * True only when an instance exists, is alive and is resumed; a null instance gives null,
         * and the comparison with true turns that into false.
         */
        fun isActiveForeground(): Boolean = instance?.let { it.isActivityAlive() && resumed } == true
        /**
         * Returns null both when no instance is stored and when the stored one is no longer alive.
         */
        fun getActiveInstance(): LauncherActivity? = instance?.takeIf { it.isActivityAlive() }
    }



    inner class HomeCallbacks : HomeScreen.HomeActions, HomeScreen.Listener {
        override fun onToolSelected(tool: TopTool) {
            // The tool and a fallback key are recorded before dispatch: the key is the tool's own
            // entry in the desktop state, else the currently focused key.
            topTool = tool
            fallbackKey = HomeTopBar.findToolKey(controller.state.desktopState, tool) ?: controller.state.focusedKey
            val navigator = LauncherNavigator(this@LauncherActivity)

            when (tool) {
                TopTool.WEATHER -> {
                    showWeatherCityPicker(null)
                }
                TopTool.SETTINGS -> navigator.openScreen(LauncherScreen.SETTINGS)
                TopTool.WALLPAPER -> navigator.navigateTo(LauncherScreen.WALLPAPER)
                TopTool.THEME -> navigator.navigateTo(LauncherScreen.THEME)
                // BOOST passes the navigator, wrapped in ThemeDispatchLambda, to the boost start
                // call instead of navigating directly.
                TopTool.BOOST -> container.appListStore.start(ThemeDispatchLambda(3, navigator))
                TopTool.FILE_MANAGER -> navigator.navigateTo(LauncherScreen.FILE_MANAGER)
                TopTool.CAST -> launchTopToolApp(this@LauncherActivity, TopTool.CAST, "CAST", "请先在后台配置投屏应用", "投屏")
                TopTool.CUSTOM_APP -> launchTopToolApp(this@LauncherActivity, TopTool.CUSTOM_APP, "CUSTOM_APP", "请先在后台配置目标应用包名", "快捷应用")
                TopTool.PIN_LOCK -> navigator.openScreen(LauncherScreen.PIN_LOCK)
                // The in-app network page opens only when the settings menu is enabled (default
                // true), its sidebar lists NETWORK, and the device is connected or enableWifi
                // returned true; otherwise the system network settings are tried, and if that
                // returns false a message is shown, and any throwable takes the same fallback.
                TopTool.NETWORK -> {
                    try {
                        topTool = TopTool.NETWORK
                        fallbackKey =
                            HomeTopBar.findToolKey(controller.state.desktopState, TopTool.NETWORK) ?: fallbackKey
                        val hasNetworkSettings = container.preferences.launcherPrefs.getBoolean("settings_menu_enabled", true) && SettingsSidebar.MenuItems.loadItems(container.preferences).any { it.destination == SettingsDestination.NETWORK }
                        val connected = NetworkInfoProvider.isEthernetConnected(this@LauncherActivity)
                        // Evaluated before the condition, so enableWifi is called on every NETWORK
                        // selection, even when already connected.
                        val wifiToggled = WifiEnabler.enableWifi(container.packageObserver.context)

                        if (hasNetworkSettings && (connected || wifiToggled)) {
                            // Both fields are set before showScreen, so they are in place when the
                            // settings screen is shown.
                            settingsDestination = SettingsDestination.NETWORK
                            openScreensaverSettings = true
                            controller.showScreen(LauncherScreen.SETTINGS)
                        } else if (!container.packageObserver.openNetworkSettings()) {
                            navigator.showMessage("设备没有可用的网络设置入口")
                        }
                    } catch (t: Throwable) {
                        if (!container.packageObserver.openNetworkSettings()) {
                            navigator.showMessage("设备没有可用的网络设置入口")
                        }
                    }
                }
                else -> {}
            }
        }

        override fun onTextSubmitted(text: String) {
            showToast(text)
        }

        /**
         * Clears dialogOpen, pins the key as the home return target, then tells the controller, in
         * that order.
         */
        override fun onItemSelected(key: String) {
            dialogOpen = false
            pinHomeReturnKey(this@LauncherActivity, key)
            controller.setFocusedKey(key)
        }

        override fun onRestoreFocus(key: String) {
            // With no home screen there is nothing to focus, so the call returns at once.
            val view = homeScreen ?: return
            // A stored activeTag overrides the key passed in.
            val savedKey = activeTag ?: key
            // If focus is already on the key, it only re-focuses it and skips pinning and the
            // controller update.
            if (isFocusOn(savedKey)) {
                view.focusKey(savedKey)
                return
            }
            // A home screen that already has valid focus and does not flag a need for restore is
            // left alone.
            if (view.hasValidFocus() && !view.needsFocusRestore()) {
                Logger.i("download-focus screen already has valid focus, skipping restore key=$key")
                return
            }
            // Restores only when shouldRestoreFocus allows the key or the view asks for a restore;
            // then it pins, updates the controller and focuses, matching onItemSelected's order.
            if (!shouldRestoreFocus(savedKey) && !view.needsFocusRestore()) return
            pinHomeReturnKey(this@LauncherActivity, savedKey)
            controller.setFocusedKey(savedKey)
            view.focusKey(savedKey)
        }

        override fun onShortcutSelected(index: Int) {
            // The index is passed on unchanged; ShortcutReplacer decides what replacing that
            // shortcut means.
            router.replaceShortcut(this@LauncherActivity, index)
        }


        /**
         * Builds and shows the long-press menu for a home slot. Slots whose shortcut opens all
         * apps, and locked slots, get no menu. An empty-mode slot with nothing to restore goes
         * straight to the app picker.
         */
        override fun onSlotMenuRequested(slot: Int, item: AppItem?, anchor: View) {
            val activity = this@LauncherActivity
            val shortcut = activity.controller.state.shortcuts.getOrNull(slot)
            if (shortcut != null && shortcut.opensAllApps) {
                return
            }
            val shortcuts = activity.shortcuts
            val controller = shortcuts.host
            val state = controller.state
            val slotShortcut = state.shortcuts.getOrNull(slot)
            if (slotShortcut != null && slotShortcut.opensAllApps) {
                return
            }
            val ids = LauncherSlotIds
            // Minimal-layout slots map to a zero-based index by subtracting their range base; for
            // example, if slot 212 is in MINIMAL_MID_SLOTS, relativeIndex is 2 and the key becomes
            // minimal_mid_2. Any other slot yields null for both values.
            val relativeIndex: Int? = when (slot) {
                in ids.MINIMAL_TOP_SLOTS -> slot - 200
                in ids.MINIMAL_MID_SLOTS -> slot - 210
                in ids.MINIMAL_DOCK_SLOTS -> slot - 220
                else -> null
            }
            val minimalKey: String? = when (slot) {
                in ids.MINIMAL_TOP_SLOTS -> "minimal_top_$relativeIndex"
                in ids.MINIMAL_MID_SLOTS -> "minimal_mid_$relativeIndex"
                in ids.MINIMAL_DOCK_SLOTS -> "minimal_dock_$relativeIndex"
                else -> null
            }
            val recommendIndex = ids.weatherAppIndex(slot)
            val templateId = state.desktopState.activeTemplateId
            val layoutVariant = state.desktopState.layoutType
            val container = shortcuts.container
            val usesSlotKeys = ThemePresets.isLingdongTheme(container.preferences, templateId, layoutVariant)
            val configStore = container.preferences
            // A minimal-layout entry, when one is found, takes precedence over the generic slot
            // lookup below.
            val minimalItem = if (minimalKey != null) {
                configStore.getSlot(minimalKey) ?: state.desktopState.slots[minimalKey]
            } else {
                null
            }
            // Stored config wins over the desktop state; the keys are tried from most to least specific.
            val slotItem = if (usesSlotKeys) {
                configStore.getSlot("home_slot_$slot") ?: state.desktopState.slots["home_slot_$slot"]
            } else {
                (if (relativeIndex != null) {
                    configStore.getSlot("shortcut_$relativeIndex")
                        ?: state.desktopState.slots["shortcut_$relativeIndex"]
                        ?: configStore.getSlot("home_slot_$relativeIndex")
                        ?: state.desktopState.slots["home_slot_$relativeIndex"]
                } else {
                    null
                })
                    ?: configStore.getSlot("shortcut_$slot")
                    ?: configStore.getSlot("home_slot_$slot")
                    ?: (if (recommendIndex != null) configStore.getSlot("home_recommend_app_$recommendIndex") else null)
                    ?: (if (slot in ids.MINIMAL_DOCK_SLOTS) configStore.getSlot("shortcut_${slot - 220}") else null)
                    ?: state.desktopState.slots["shortcut_$slot"]
                    ?: state.desktopState.slots["home_slot_$slot"]
                    ?: (if (recommendIndex != null) state.desktopState.slots["home_recommend_app_$recommendIndex"] else null)
            }
            val slotConfig = minimalItem ?: slotItem
            // Locked slots show no menu at all, not even the replace action.
            if (slotConfig != null && slotConfig.isLockedOrCmsLocked) {
                return
            }
            val slotMode = configStore.getShortcutMode(slot, templateId)
            val isEmptyMode = slotMode == "empty"
            val isCustomMode = slotMode == "custom"
            // Whether the slot has a default app that can be restored.
            val hasDefault = if (slotConfig == null || !SubScreenModes.isAllAppsJump(slotConfig.jumpType, slotConfig.packageName)) {
                // An all-apps jump always counts as restorable. Otherwise, any non-blank target,
                // package or class counts, and failing those, a label that survives cleanLabel.
                // For example, a blank package with title "Video" gives true, while no config at
                // all gives false.
                if (slotConfig != null) {
                    if (!slotConfig.targetApp.isBlank() || !slotConfig.packageName.isBlank() || !slotConfig.downloadUrl.isBlank()) {
                        true
                    } else {
                        cleanLabel(slotConfig.title) != null || cleanLabel(slotConfig.targetApp) != null
                    }
                } else {
                    false
                }
            } else {
                true
            }
            // With nothing assigned and nothing to restore, a menu could only offer replacement,
            // so the picker opens directly.
            if (isEmptyMode && !hasDefault) {
                shortcuts.pickAppForSlot(activity, slot)
                return
            }
            val customLabel = configStore.getShortcutTitle(slot, templateId)?.trim()?.takeUnless { it.isBlank() }
            val shortcutLabel = cleanLabel(state.shortcuts.getOrNull(slot)?.label)
            val configLabel = cleanLabel(slotConfig?.targetApp) ?: cleanLabel(slotConfig?.title)
            // Label fallback order is the item's own title, then the custom label, the shortcut
            // label, and the config label or title, ending at a fixed default string; cleanLabel
            // filters out placeholders.
            val displayLabel = item?.title?.trim()?.takeUnless { it.isBlank() }
                ?: customLabel
                ?: shortcutLabel
                ?: configLabel
                ?: "\u5e94\u7528"
            val actions = ArrayList<ShortcutAction>()
            // Empty mode offers restore (when possible) then replace. Other modes offer replace,
            // optional moves and remove, plus restore only in custom mode with a default.
            if (isEmptyMode) {
                if (hasDefault) {
                    actions.add(ShortcutAction("\u6062\u590d\u9ed8\u8ba4\u5e94\u7528") { shortcuts.restoreDefault(slot) })
                }
                actions.add(ShortcutAction("\u66ff\u6362\u5e94\u7528") { shortcuts.pickAppForSlot(activity, slot) })
            } else {
                actions.add(ShortcutAction("\u66ff\u6362\u5e94\u7528") { shortcuts.pickAppForSlot(activity, slot) })
                if (slot in ids.LINGDONG_MATRIX_SLOTS) {
                    // A move is offered only toward a neighbour that has a package in the config
                    // store. The left neighbour is checked only for slots above 300, so slot 301
                    // checks 300 while slot 300 gets no left move.
                    val leftPackage = if (slot > 300) configStore.getShortcutPackage(slot - 1, templateId) else null
                    val rightPackage = configStore.getShortcutPackage(slot + 1, templateId)
                    if (leftPackage != null) {
                        actions.add(ShortcutAction("\u5411\u5de6\u79fb\u52a8") { shortcuts.moveLeft(slot) })
                    }
                    if (rightPackage != null) {
                        actions.add(ShortcutAction("\u5411\u53f3\u79fb\u52a8") { shortcuts.moveRight(slot) })
                    }
                }
                actions.add(ShortcutAction("\u79fb\u9664") { shortcuts.remove(slot, displayLabel) })
                if (isCustomMode && hasDefault) {
                    actions.add(ShortcutAction("\u6062\u590d\u9ed8\u8ba4\u5e94\u7528") { shortcuts.restoreDefault(slot) })
                }
            }
            val slotKey = controller.slotKeyAt(slot)
            // When the menu closes, focus returns to the controller's focused key, falling back to
            // the slot's own key when that is blank or null.
            val focusKey = controller.state.focusedKey?.takeUnless { it.isBlank() } ?: slotKey
            ActionMenuDialog(activity, anchor, actions) { shortcuts.restoreFocus(anchor, activity, focusKey) }.show()
        }

        /**
         * Tries the app opener first. Only when that fails does it offer a download from the
         * catalog, or show a resource message when the catalog has no non-blank URL. A missing
         * catalog size is passed as 0.
         */
        override fun onAppNotInstalled(app: AppItem) {
            val activity = this@LauncherActivity
            if (activity.container.iconProvider.launch(app)) {
                return
            }
            val entry = DownloadCatalog.find(app.packageName)
            val url = entry?.url ?: ""
            if (url.isNotBlank()) {
                val size = entry?.size ?: 0L
                val focusKey = activity.controller.state.focusedKey ?: ""
                val request = DownloadPrompt.Request(
                    app.packageName, app.title, url, size, AppDownloadSurface.BACKGROUND,
                    focusKey
                )
                DownloadPrompt.show(this@LauncherActivity, request)
            } else {
                val message = activity.getString(2131755038)
                showToast(message)
            }
        }

        override fun onFocusChanged(key: String) {
            val activity = this@LauncherActivity
            activity.selectedTopTool = null
            activity.selectedTopToolKey = null
            activity.topToolFocused = false
            // The key is stored before rendering, so the rerender done when slots bring their own
            // backgrounds (which follow focus) already sees the new focus.
            activity.controller.setFocusedKey(key)
            val state = activity.controller.state
            if (state.desktopState.slots.values.any { it.backgroundImage.isNotBlank() || it.localBgPath.isNotBlank() }) {
                render(state)
            }
            AnalyticsManager.tracker.logEvent("focus_change", mapOf("focus_key" to key))
        }

        /**
         * Records and forwards home-slot focus unless the sub-screen mode is disabled. With no key
         * given, slot 6 maps to home_all_apps when its shortcut opens all apps and to home_slot_6
         * otherwise. Other slots are clamped to 0..5, so slot 9 becomes home_slot_5 and -1 becomes
         * home_slot_0.
         */
        override fun onHomeSlotFocus(slot: Int, userInitiated: Boolean, animate: Boolean, key: String?) {
            val activity = this@LauncherActivity
            val state = activity.controller.state
            val desktopState = state.desktopState
            if (SubScreenModes.isDisabled(desktopState.subScreenMode)) {
                return
            }
            var focusKey = key
            if (focusKey == null) {
                focusKey = if (slot == 6) {
                    val shortcut = state.shortcuts.getOrNull(6)
                    if (shortcut != null && shortcut.opensAllApps) {
                        "home_all_apps"
                    } else {
                        "home_slot_6"
                    }
                } else {
                    "home_slot_" + slot.coerceIn(0, 5)
                }
            }
            activity.lastHomeFocusKey = focusKey
            activity.controller.openAllApps(slot, userInitiated, animate, focusKey)
        }

        override fun onSlotVisible(slot: Int) {
            // Delegates to prepareSlotFocus, so a slot that becomes visible is readied for focus
            // the same way as in a post-download restore.
            prepareSlotFocus(slot)
        }

        /**
         * Restores home focus after a download prompt, with pendingFocusSlot overriding the
         * requested slot. A focusable target is focused at once. Otherwise focus is left alone
         * when the screen still holds valid focus, or when shouldRestoreFocus declines and focus
         * is not lost. Only then is the slot prepared and its key written to the controller before
         * focusing, so state and view agree.
         */
        override fun restoreFocusAfterDownload(slot: Int) {
            val activity = this@LauncherActivity
            val home = activity.homeScreen ?: return
            val target = activity.pendingFocusSlot ?: slot
            if (home.canFocusSlot(target)) {
                home.focusSlot(target)
                return
            }
            if (home.hasValidFocus() && !home.isFocusLost()) {
                Logger.i("download-focus screen already has valid focus, skipping restore slot=$slot")
                return
            }
            if (!activity.isSlotFocusable(slot) && !home.isFocusLost()) {
                return
            }
            activity.prepareSlotFocus(target)
            val controller = activity.controller
            controller.setFocusedKey(controller.slotKeyAt(target))
            home.focusSlot(target)
        }

        // Returns the trimmed label, or null when it is blank or a placeholder such as "添加应用" or "快捷应用 3".
        private fun cleanLabel(text: String?): String? {
            val trimmed = text?.trim() ?: return null
            // The regex drops the numbered placeholder form with optional whitespace and any digit
            // suffix, so both spaced and unspaced numbered variants become null.
            if (trimmed.isBlank()
                || trimmed == "\u6dfb\u52a0\u5e94\u7528"
                || trimmed == "\u5feb\u6377\u5e94\u7528"
                || Regex("^\u5feb\u6377\u5e94\u7528\\s*\\d*$").matches(trimmed)
            ) {
                return null
            }
            return trimmed
        }
    }
}
