/*
 * Hosts the launcher's screens inside one activity and swaps the view the scaler shows as the user
 * moves between home, all apps, theme, wallpaper, weather and settings. Each show method records a
 * top-bar tool and a fallback focus key before it builds its screen. That screen's close callback
 * later uses those keys to return focus to the home top bar. A static instance lets other code
 * reach the running activity, and the settings screen can reset session state and schedule a
 * relaunch through AlarmManager.
 */
package com.sydavex.launcher.app

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import app.boost.BoostPreparation
import app.boost.BoostResult
import app.boot.BootStartupCoordinator
import app.desktop.DesktopHomeSync
import app.desktop.DesktopState
import app.desktop.KtvModule
import app.desktop.ReloadCallbacks
import app.desktop.TextMarqueeConfig
import app.home.recommend.TaskRunnable
import app.home.recommend.TaskRunnable2
import app.io.PermissionRequester
import app.launcher.callbacks.AppContainer
import app.launcher.callbacks.InputHandler
import app.launcher.callbacks.LauncherController
import app.launcher.callbacks.ShortcutReplacer
import app.launcher.callbacks.SwipeGestureHandler
import app.launcher.theme.ThemePresets
import app.numeric.isActivityAlive
import app.prefs.LauncherPreferences
import app.screensaver.IdleTimer
import app.session.LaunchSession
import app.session.SessionHandler
import app.session.SessionMonitor
import app.ui.misc.ToastHelper
import com.sydavex.launcher.core.log.Logger
import com.sydavex.launcher.domain.LauncherScreen
import com.sydavex.launcher.domain.LauncherState
import com.sydavex.launcher.domain.TopTool
import com.sydavex.launcher.platform.wallpaper.LauncherWallpaperHost
import com.sydavex.launcher.ui.TvScreenScaler
import com.sydavex.launcher.ui.apps.AllAppsScreen
import com.sydavex.launcher.ui.home.HomeScreen
import com.sydavex.launcher.ui.home.HomeTopBar
import com.sydavex.launcher.ui.settings.LauncherSettingsScreen
import com.sydavex.launcher.ui.settings.SettingsDestination
import com.sydavex.launcher.ui.settings.SettingsMenuSync
import com.sydavex.launcher.ui.tools.FileManagerScreen
import com.sydavex.launcher.ui.tools.ThemeScreen
import com.sydavex.launcher.ui.tools.WallpaperScreen
import com.sydavex.launcher.ui.tools.WeatherScreen
import com.sydavex.launcher.ui.tools.filemanager.push.IncomingFilePushHost
import java.io.File

class LauncherActivity : Activity() {
    var launcherState: LauncherState? = null
    lateinit var container: AppContainer
    var wallpaperHost: LauncherWallpaperHost? = null

    /**
     * The lateinit fields must be assigned before any show method runs, or Kotlin throws
     * UninitializedPropertyAccessException on first access.
     */
    lateinit var screensaver: IdleTimer
    lateinit var scaler: TvScreenScaler
    lateinit var filePushHost: IncomingFilePushHost
    var homeScreen: HomeScreen? = null
    var allAppsScreen: AllAppsScreen? = null
    var settingsScreen: LauncherSettingsScreen? = null
    var fileManagerScreen: FileManagerScreen? = null
    lateinit var screenRouter: InputHandler
    lateinit var controller: LauncherController

    lateinit var router: ShortcutReplacer
    lateinit var bootCoordinator: BootStartupCoordinator
    var lastDesktopKey: String? = null
    lateinit var dataStore: SwipeGestureHandler
    var desktopLabel: String? = null
    var desktopTitle: String? = null
    var displayTitle: String? = null
    var desktopPrefs: TextMarqueeConfig? = null
    var desktopWidgets: List<KtvModule>? = null
    var desktopFlag = false
    var bootCover: View? = null
    var bootScheduled = false
    var storageDir: File? = null
    var desktopLabelCache: String? = null
    var hasOverlay = false
    var settingsDestination: SettingsDestination? = null
    var openScreensaverSettings: Boolean = false
    var contentView: View? = null
    /**
     * The theme-switch callback resets this to zero.
     */
    var backBlockedUntil: Long = 0
    var lastActionTime: Long = 0
    var backgroundFlag = false
    /**
     * Written by showThemeScreen and showWallpaperOverlay, then read by resolveScreenKey and
     * passed to returnToHome, so it carries the focus target from opening a screen to closing it.
     */
    var fallbackKey: String? = null
    var defaultKey: String? = null
    var defaultSlotKey: String? = null
    /**
     * Show methods set this only while it is null, so the first tool entered is kept;
     * resolveScreenKey maps it back to a top-bar key.
     */
    var topTool: TopTool? = null
    var sessionMonitor: SessionMonitor? = null
    var sessionHandler: SessionHandler? = null

    companion object {
        /**
         * Volatile makes an assignment on one thread visible to reads of instance on other
         * threads.
         */
        @Volatile
        var instance: LauncherActivity? = null

        /**
         * Returns the stored activity only while isActivityAlive accepts it, so callers never get
         * a destroyed instance.
         */
        fun current(): LauncherActivity? {
            val activity = instance
            return if (activity == null || !isActivityAlive(activity)) null else activity
        }

        /**
         * Unlike current(), this also requires isLauncherVisible, so a live but hidden launcher
         * reports false.
         */
        fun isActive(): Boolean {
            val activity = instance
            return activity != null && isActivityAlive(activity) && isLauncherVisible
        }
    }

    /**
     * Picks the key to focus when leaving a screen. The parameter fallbackKey shadows the field of
     * the same name, so this.fallbackKey is the stored key and fallbackKey is the caller's.
     * Example: for THEME, if the top bar has no theme key, the result is this.fallbackKey, then
     * this.defaultKey, then the caller's key.
     */
    fun resolveScreenKey(desktopState: DesktopState?, screen: LauncherScreen?, fallbackKey: String?): String? {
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
            WeatherScreen(this, this.container.screenState.value) { container.deviceInfo.refresh() }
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
            DesktopHomeSync.applyTheme(this@LauncherActivity.container.desktopHomeStore, resolvedThemeId)
            // Reload the widget store in the background after the theme switch
            val widgetStore = this@LauncherActivity.container.widgetStore
            // The widget reload is handed to the store's executor rather than run inside the
            // callback.
            widgetStore.executor.execute(TaskRunnable2(widgetStore, 24, ReloadCallbacks.NO_OP))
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
            bindLauncherState(controller.state, false, null)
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
                            PermissionRequester.request(
                                this@LauncherActivity,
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
                                }
                            )
                        }
                    }

                    // Restarts the launcher: it clears per-launch state, schedules a relaunch
                    // alarm and shows a warning toast.
                    override fun onDetailClosed() {
                        val context: Context = this@LauncherActivity
                        val preferences = LauncherPreferences(context)
                        // The pending flag is set only when a boot startup package is configured,
                        // so that startup can run after the relaunch.
                        if (!preferences.bootStartupPackage().isBlank()) {
                            preferences.sharedPreferences.edit().putBoolean("boot_startup_pending", true).commit()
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
                        if (!container.packageObserver.isNetworkAvailable()) {
                            onWifiSelected("设备没有可用的系统网络设置入口")
                        }
                    }

                    override fun onConnectRequested() {
                        // Clears the previous boost result before a new connection attempt.
                        container.boostManager.lastResult = null
                    }

                    override fun onWifiToggled(enabled: Boolean) {
                        setNetSpeedHudVisible(enabled)
                    }

                    override fun prepareBoost(done: (BoostPreparation) -> Unit) {
                        container.boostManager.prepare(done)
                    }

                    // Reports the boost manager's readiness.
                    override fun isWifiEnabled(): Boolean {
                        return container.boostManager.isReady()
                    }

                    override fun executeBoost(done: (BoostResult) -> Unit) {
                        container.boostManager.execute(done)
                    }

                    override fun onSettingsEntryMissing() {
                        if (!container.packageObserver.isSettingsAvailable()) {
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
        if (!container.packageObserver.isSettingsAvailable()) {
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
                // Refocuses the item at the current selection index, with false passed as the
                // second argument.
                it.focusItem(it.selectedIndex, false)
            }
            else -> homeScreen?.restoreFocus(key, "dialog-close")
        }
    }
}
