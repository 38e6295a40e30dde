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

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.widget.FrameLayout
import app.actions.ActivityAction
import app.actions.PinVerifiedAction
import app.background.PinInputDialog
import app.boost.overlay.FirstHomeReveal
import app.boost.overlay.SplashDialog
import app.boost.overlay.UsbPluggedDialog
import app.boot.ExternalDeviceCheck
import app.boot.StorageMountWatcher
import app.boot.UsbInsertNotifier
import app.desktop.DesktopBgConfig
import app.desktop.DesktopBrandConfig
import app.desktop.DesktopSubScreenSnapshot
import app.desktop.DesktopTopBarConfig
import app.desktop.KtvModule
import app.desktop.TextMarqueeConfig
import app.iconloader.NetworkSpeedMonitor
import app.install.AppDownloadCoordinator
import app.launcher.callbacks.AppContainer
import app.launcher.callbacks.InputHandler
import app.launcher.callbacks.LauncherController
import app.launcher.callbacks.LauncherDelayedAction
import app.launcher.callbacks.LauncherTask
import app.launcher.callbacks.LogFormatter
import app.launcher.callbacks.NavCallbacks
import app.launcher.callbacks.ShortcutReplacer
import app.launcher.callbacks.SwipeGestureHandler
import app.numeric.isActivityAlive
import app.screensaver.IdleTimer
import app.boot.BootStartupCoordinator
import app.ui.misc.SwipeGestureDetector
import app.ui.misc.TapGuard
import com.sydavex.launcher.core.log.Logger
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.domain.HomeShortcut
import com.sydavex.launcher.domain.LauncherScreen
import com.sydavex.launcher.domain.LauncherState
import com.sydavex.launcher.domain.TopTool
import com.sydavex.launcher.platform.download.AppDownloadSurface
import com.sydavex.launcher.platform.wallpaper.LauncherWallpaperHost
import com.sydavex.launcher.ui.TvScreenScaler
import com.sydavex.launcher.ui.apps.AllAppsScreen
import com.sydavex.launcher.ui.home.HomeScreen
import com.sydavex.launcher.ui.home.HomeTopBar
import com.sydavex.launcher.ui.home.NetSpeedHud
import com.sydavex.launcher.ui.lock.DeviceLockOverlay
import com.sydavex.launcher.ui.screensaver.ScreensaverView
import com.sydavex.launcher.ui.settings.LauncherSettingsScreen
import com.sydavex.launcher.ui.settings.SettingsDestination
import com.sydavex.launcher.ui.tools.FileManagerScreen
import com.sydavex.launcher.ui.tools.filemanager.push.IncomingFilePushHost
import java.io.File
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArrayList
import weather.WeatherSnapshot

/**
 * `LauncherActivity` – 启动器主活动。
 */
class LauncherActivity : Activity() {

    /**
     * Holds the most recently pinned home-return key; the pin-clearing runnable resets it to null.
     */
    var focusedTag: String? = null
    var bootDone = false
    var homeShortcuts: List<HomeShortcut>? = null
    /**
     * Uptime in milliseconds when pinShortcutReturnSlot last ran.
     */
    private var focusRestoreTime: Long = 0L
    var lastPackages: ArrayList<Any?>? = null
    /**
     * Uptime in milliseconds when pinHomeReturnKey last ran.
     */
    private var focusSavedAt: Long = 0L
    var desktopExtras: Map<String, Any>? = null
    /**
     * The pin-clearing runnable resets this to 0 along with the pending lists.
     */
    private var pinHoldUntil: Long = 0L
    var lastDesktopKey: String? = null
    private var desktopBgConfig: DesktopBgConfig? = null
    private var speedMonitor: NetworkSpeedMonitor? = null
    private var brandConfig: DesktopBrandConfig? = null
    private var topBarConfig: DesktopTopBarConfig? = null
    var netSpeedHud: NetSpeedHud? = null
    private var lastSettings: WeatherSnapshot? = null
    private var screensaverView: ScreensaverView? = null
    var appItems: List<AppItem>? = null
    private var deviceLockOverlay: DeviceLockOverlay? = null
    var visibleAppItems: List<AppItem>? = null
    private var idleSinceUptime = 0L
    private var desktopLabel: String? = null
    var lastHomeVisible: Boolean? = null
    var lastLaunchKey: String? = null
    private var desktopTitle: String? = null
    var restoring: Boolean = false
    private var marqueeConfig: TextMarqueeConfig? = null
    var desktopWidgets: List<KtvModule>? = null
    private var topBarLoading = false
    private var dismissed = false
    var appsLoaded = false
    var activeDialog: SplashDialog? = null
    var pendingRetries: Int = 0
    private var contentView: View? = null

    /** 上次检查时是否有 USB 存储设备。 */
    private var usbStoragePresent = false
    var coldStartPosted: Boolean = false
    private var focusLocked: Boolean = false
    private var settingsDestination: SettingsDestination? = null
    private var desktopFlag = false
    var dialogHidden: Boolean = false
    private var skipLaunchAnimation: Boolean = false
    /**
     * reloadDesktopBackground only checks controller before reading container, so container must
     * be assigned no later than controller.
     */
    private lateinit var container: AppContainer
    var homeEntryPending = false
    var coldStartFollowupApplied: Boolean = false
    /**
     * Read only after an isInitialized check, or inside runCatching, where an uninitialized access
     * just changes the log text.
     */
    private lateinit var controller: LauncherController
    var backBlockedUntil: Long = 0L
    var bootCover: View? = null
    private var scaler: TvScreenScaler? = null
    private var coldStartHandled: Boolean = false
    private lateinit var wallpaperHost: LauncherWallpaperHost
    var activeTag: String? = null
    private var firstHomeReveal: FirstHomeReveal? = null
    private var topTool: TopTool? = null
    private var rootLayout: FrameLayout? = null
    private var topToolKey: String? = null
    private var topToolLabel: String? = null
    private var bootCoordinator: BootStartupCoordinator? = null
    private var previousState: LauncherState? = null
    private var shortcutReplacer: ShortcutReplacer? = null
    private var allAppsPanel: AllAppsScreen? = null
    private var navCallbacks: NavCallbacks? = null
    private var hasShortcutsBound: Boolean = false
    private var usbDialogOpen = false
    private var storageWatcher: StorageMountWatcher? = null
    private var inputHandler: InputHandler? = null
    private var currentState: LauncherState? = null
    private var swipeHandler: SwipeGestureHandler? = null
    private var homeScreen: HomeScreen? = null
    private var allAppsScreen: AllAppsScreen? = null
    private var usbDialog: UsbPluggedDialog? = null
    private var fileManagerScreen: FileManagerScreen? = null
    private var filePushHost: IncomingFilePushHost? = null
    private var storageDir: File? = null
    private var settingsScreen: LauncherSettingsScreen? = null
    private var currentScreen: LauncherScreen? = null
    private var launcherState: LauncherState? = null
    private var networkReceiver: BroadcastReceiver? = null
    private var appsPrewarmed = false
    /**
     * Most recently pinned shortcut slot; reset to null together with pendingKeyCodes.
     */
    private var focusedSlot: Int? = null
    private var bootScheduled = false

    /** 重新读取桌面背景配置，并应用到当前状态、壁纸和全部应用页。 */
    private val reloadDesktopBackground: () -> Unit = {
        if (!isFinishing && !isDestroyed && ::wallpaperHost.isInitialized) {
            // Without an initialized controller there is no state to copy, so the reload does
            // nothing.
            if (::controller.isInitialized) {
                val state = controller.state
                val bgConfig = container.desktopStore.loadBgConfig()
                // Only bgConfig changes in the copied state, so the screen passed to the wallpaper
                // host on the next line matches the rendered one.
                render(state.copy(desktopState = state.desktopState.copy(bgConfig = bgConfig)), true)
                wallpaperHost.applyScreen(state.screen, false)
                allAppsScreen?.updateDesktopState(state.desktopState.copy(bgConfig = bgConfig))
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

    /** 待恢复的焦点 slot。 */
    private val pendingKeyCodes: CopyOnWriteArrayList<Int> = CopyOnWriteArrayList()

    /** 待恢复的桌面返回 key。 */
    private val pendingKeys = CopyOnWriteArrayList<String>()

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
                            LogFormatter.formatFailure(it, StringBuilder("<log message evaluation failed: "), '>')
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
                    LogFormatter.formatFailure(it, StringBuilder("<log message evaluation failed: "), '>')
                }
            }
            // Reschedules itself, so the check repeats every 8000 ms until the clearing branch
            // runs.
            window.decorView.postDelayed(this, MAX_FOCUS_RESTORE_WINDOW_MS)
        }
    }

    val idleTimer = IdleTimer()
    val pendingTasks = ArrayList<Runnable>()
    private var lastWallpaperKey: String = ""
    /**
     * The same instance is removed and reposted by the USB receiver, which is what makes the
     * debounce work.
     */
    private val usbStateRefresh = LauncherDelayedAction(this, 2)

    @Volatile
    private var lastTopBarText: String = ""
    private val refreshHome = LauncherTask(this, 0)
    private val applyPendingFocus = LauncherDelayedAction(this, 3)
    private val refreshTopBar = LauncherTask(this, 1)

    /** USB / 存储挂载事件：刷新 USB 状态；挂载时处理插入，移除时关闭 USB 弹窗。 */
    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Null intents, intents without an action and non-storage events are ignored before
            // any state changes.
            if (intent == null) return
            val action = intent.action ?: return
            if (!ExternalDeviceCheck.isStorageEvent(intent)) return
            val wasPresent = usbStoragePresent
            val present = HomeTopBar.hasUsbStorage(this@LauncherActivity)
            usbStoragePresent = present
            // Presence changes trigger an immediate refresh. Example: false to true refreshes,
            // while true to true does not.
            if (wasPresent != present) {
                refreshUsbState()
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
                    if (HomeTopBar.hasUsbStorage(this@LauncherActivity)) {
                        if (resumed) {
                            handleUsbIntent(intent)
                        } else {
                            UsbInsertNotifier.notifyInserted(this@LauncherActivity)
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
        runOnUiThread(ActivityAction(this, 26, snapshot))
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
    private fun runWithPin(action: () -> Unit) {
        // When the lock is disabled, the action runs synchronously. Otherwise it is only handed to
        // the dialog through PinVerifiedAction and is not called here.
        if (!container.pinLock().isEnabled()) {
            action()
        } else {
            PinInputDialog(this, "\u8f93\u5165\u5bc6\u7801\u4ee5\u7ee7\u7eed", PinVerifiedAction(this, action)).show()
        }
    }

    companion object {
        /**
         * Length of each pin window and the repost interval of the pin-clearing runnable.
         */
        private const val MAX_FOCUS_RESTORE_WINDOW_MS: Long = 8000L

        /**
         * Read by aliveInstance and isResumedAndAlive; even a non-null value is still filtered
         * through isActivityAlive.
         */
        @Volatile
        private var instance: LauncherActivity? = null

        /** 当前前台状态。 */
        @Volatile
        var resumed: Boolean = false
            private set

        /** 存活的实例；不存在或已销毁时为 null。 */
        fun aliveInstance(): LauncherActivity? {
            // Copying to a local makes the null check, the liveness check and the returned value
            // all use the same reference, even if the field changes concurrently.
            val activity = instance
            return if (activity == null || !isActivityAlive(activity)) null else activity
        }

        /** 实例存活且在前台。 */
        fun isResumedAndAlive(): Boolean {
            val activity = instance
            return activity != null && isActivityAlive(activity) && resumed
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
                        LogFormatter.formatFailure(it, StringBuilder("<log message evaluation failed: "), '>')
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
                    LogFormatter.formatFailure(it, StringBuilder("<log message evaluation failed: "), '>')
                }
            }
        }
    }
}
