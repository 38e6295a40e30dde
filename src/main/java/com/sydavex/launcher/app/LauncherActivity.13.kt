/*
 * Hosts the launcher and routes incoming intents either to a theme switch or to a named screen. It
 * also tears down the screensaver and puts focus back where it was, applies fullscreen window
 * settings by API level, and encodes desktop state as a string. The inner HomeCallbacks class
 * turns home-screen events into navigation. The lateinit container, controller, scaler and
 * shortcuts must be assigned before these paths run, because the methods read them directly. Other
 * code can check the companion's volatile instance and resumed fields to find a live, foreground
 * activity.
 */
package com.sydavex.launcher.app

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import app.background.ThemeDispatchLambda
import com.sydavex.launcher.core.log.Logger
import com.sydavex.launcher.domain.LauncherScreen
import com.sydavex.launcher.domain.LauncherState
import com.sydavex.launcher.domain.TopTool
import com.sydavex.launcher.platform.wallpaper.LauncherWallpaperHost
import com.sydavex.launcher.ui.TvScreenScaler
import com.sydavex.launcher.ui.home.HomeScreen
import com.sydavex.launcher.ui.home.HomeTopBar
import com.sydavex.launcher.ui.screensaver.ScreensaverView
import com.sydavex.launcher.ui.settings.LauncherSettingsScreen
import com.sydavex.launcher.ui.settings.SettingsDestination
import com.sydavex.launcher.ui.settings.SettingsSidebar
import com.sydavex.launcher.ui.tools.FileManagerScreen
import common.AppUtils
import app.platform.NetworkWindowHelper
import app.platform.ViewApiHelper
import app.desktop.DesktopHomeSync
import app.desktop.DesktopState
import app.desktop.DesktopTopBarConfig
import app.desktop.ResultIgnoringLambda
import ui.views.CursorHelper
import display.SystemBarHelper
import insets.InsetsHelper
import java.io.File
import app.launcher.callbacks.AppContainer
import app.launcher.callbacks.InputHandler
import launcher.LauncherController
import app.launcher.callbacks.LauncherNavigator
import app.launcher.callbacks.LauncherTask
import app.launcher.callbacks.ShortcutReplacer
import lifecycle.isActivityAlive
import app.wifi.connection.NetworkInfoProvider
import app.wifi.connection.WifiEnabler
import app.boost.overlay.BannerManager
import app.boost.overlay.FirstHomeReveal
import app.boost.overlay.MarqueeGlobalOverlay
import app.boost.overlay.SplashDialog
import app.screensaver.IdleTimer
import app.boot.BootStartupCoordinator
import app.home.recommend.TaskRunnable2
import app.launcher.theme.ThemePresets
import app.ui.misc.DialogTracker

class LauncherActivity : Activity() {
    private val appState = RefreshTask()
    private val desktopStateHolder = lazy(SnapshotListener())
    private val animationHelper = lazy(UiUpdateTask())
    private var focusedSlot: Int? = null
    private var bootCoverRequired: Boolean = false
    private var createdAt: Long = 0L
    private var dialogOpen: Boolean = false
    private var idleTimer: IdleTimer? = null
    private var launcherState: LauncherState? = null
    private var screensaverView: ScreensaverView? = null
    private var currentScreen: LauncherScreen? = null
    private var storageDir: File? = null
    private val idleTimer2 = SnapshotListener()
    private var previousState: LauncherState? = null
    private val backPressHandler = UiUpdateTask()
    lateinit var container: AppContainer
    lateinit var controller: LauncherController
    lateinit var scaler: TvScreenScaler
    lateinit var shortcuts: ShortcutReplacer
    lateinit var screenRouter: InputHandler
    lateinit var iconCache: BootStartupCoordinator
    var currentState: LauncherState? = null
    var contentView: View? = null
    var homeScreen: HomeScreen? = null
    var fileManagerScreen: FileManagerScreen? = null
    var settingsScreen: LauncherSettingsScreen? = null
    var activeTag: String? = null
    private var desktopPresenter: FirstHomeReveal? = null
    private var dialogHidden: Boolean = false
    var topTool: TopTool? = null
    var activeDialog: SplashDialog? = null
    var fallbackKey: String? = null
    var settingsDestination: SettingsDestination? = null
    var openScreensaverSettings: Boolean = false
    lateinit var wallpaperHost: LauncherWallpaperHost
    private var focusLocked = false
    private var hasShortcutsBound = false
    var backgroundFlag: Boolean = false
    private var appsLoaded = false
    private var focusSavedAt = 0L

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
            container.preferences.setActiveTheme(promoId)
            controller.switchTemplate(promoId, LauncherScreen.HOME, null)
            DesktopHomeSync.applyTheme(container.getDesktopLayoutStore(), promoId)
            val subScreenSync = container.getDesktopSubScreenSync()
            subScreenSync.executor.execute(TaskRunnable2(subScreenSync, 24, ResultIgnoringLambda.INSTANCE))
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
            t.withIcons(
                icon = normalizePath(t.icon),
                appIcon = normalizePath(t.appIcon),
                // The local icon path is only kept when neither icon is set.
                localIconPath = if (t.appIcon.isBlank() && t.icon.isBlank()) t.localIconPath else "",
                downloadUrl = normalizePath(t.downloadUrl)
            )
        }
        return m.withTools(tools)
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
        val netSpeedEnabled = container.preferences.prefs.getBoolean("net_speed_enabled", false)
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
                if (settingsView.isDetailOpen && content != null) {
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
            .joinToString(";") { slot -> slot.key.toString() + ":" + slot.value.type + ":" + slot.value.payload }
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
            NetworkWindowHelper.clearStatusBarColor(window)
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

    companion object {
        @JvmField
        @Volatile
        var instance: LauncherActivity? = null
        @JvmField
        @Volatile
        var resumed = false

        /**
         * Returns null both when no instance is stored and when the stored one is no longer alive.
         */
        fun getActiveInstance(): LauncherActivity? = instance?.takeIf { it.isActivityAlive() }

        /**
         * Both conditions are required: a live instance and the resumed flag.
         */
        fun isActiveForeground(): Boolean =
            instance?.takeIf { it.isActivityAlive() && resumed } != null
    }

    inner class HomeCallbacks : HomeScreen.HomeActions {
        override fun onToolSelected(tool: TopTool) {
            // The tool and a fallback key are recorded before dispatch: the key is the tool's own
            // entry in the desktop state, else the currently focused key.
            topTool = tool
            fallbackKey = HomeTopBar.findToolKey(controller.state.getDesktopState(), tool) ?: controller.state.getFocusedKey()
            val boost = container.boostComponent.value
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
                TopTool.BOOST -> boost.boost.start(ThemeDispatchLambda(3, navigator))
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
                            HomeTopBar.findToolKey(controller.state.getDesktopState(), TopTool.NETWORK) ?: fallbackKey
                        val hasNetworkSettings = container.preferences.prefs.getBoolean("settings_menu_enabled", true) && SettingsSidebar.loadItems(container.preferences).any { it.destination == SettingsDestination.NETWORK }
                        val connected = NetworkInfoProvider.isNetworkConnected(this@LauncherActivity)
                        // Evaluated before the condition, so enableWifi is called on every NETWORK
                        // selection, even when already connected.
                        val wifiToggled = WifiEnabler.enableWifi(container.getPackageObserver().context)

                        if (hasNetworkSettings && (connected || wifiToggled)) {
                            // Both fields are set before showScreen, so they are in place when the
                            // settings screen is shown.
                            settingsDestination = SettingsDestination.NETWORK
                            openScreensaverSettings = true
                            controller.showScreen(LauncherScreen.SETTINGS)
                        } else if (!container.getPackageObserver().openNetworkSettings()) {
                            navigator.showMessage("设备没有可用的网络设置入口")
                        }
                    } catch (t: Throwable) {
                        if (!container.getPackageObserver().openNetworkSettings()) {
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
            shortcuts.replaceShortcut(this@LauncherActivity, index)
        }
    }
}
