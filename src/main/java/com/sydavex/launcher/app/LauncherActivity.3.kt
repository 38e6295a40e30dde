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
package com.sydavex.launcher.app

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import app.background.FileSelectRunnable
import com.sydavex.launcher.core.log.Logger
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.domain.HomeShortcut
import com.sydavex.launcher.domain.LauncherScreen
import com.sydavex.launcher.domain.LauncherState
import com.sydavex.launcher.domain.PageTurnStyles
import com.sydavex.launcher.domain.SubScreenModes
import com.sydavex.launcher.domain.TopTool
import com.sydavex.launcher.platform.wallpaper.LauncherWallpaperHost
import com.sydavex.launcher.ui.TvScreenScaler
import com.sydavex.launcher.ui.apps.AllAppsScreen
import com.sydavex.launcher.ui.home.HomeScreen
import com.sydavex.launcher.ui.home.HomeTopBar
import com.sydavex.launcher.ui.settings.LauncherSettingsScreen
import com.sydavex.launcher.ui.tools.FileManagerScreen
import com.sydavex.launcher.ui.tools.PinLockScreen
import com.sydavex.launcher.ui.tools.ScreensaverScreen
import app.desktop.DesktopBgConfig
import app.desktop.DesktopBrandConfig
import app.desktop.DesktopTopBarConfig
import app.desktop.KtvModule
import app.desktop.TextMarqueeConfig
import lifecycle.isActivityAlive
import app.launcher.callbacks.AppContainer
import shell.LauncherController
import app.boost.overlay.FirstHomeReveal
import weather.WeatherSnapshot
import java.io.File

class LauncherActivity : Activity() {
    lateinit var container: AppContainer
    lateinit var controller: LauncherController
    lateinit var scaler: TvScreenScaler
    lateinit var wallpaperHost: LauncherWallpaperHost

    /**
     * Read at the end of showHome: once it is armed, the first home display sets homeReady, and
     * the reveal runs only if the wallpaper was already ready.
     */
    var desktopPresenter: FirstHomeReveal? = null

    var homeScreen: HomeScreen? = null
    var allAppsScreen: AllAppsScreen? = null
    var fileManagerScreen: FileManagerScreen? = null
    var settingsScreen: LauncherSettingsScreen? = null

    /**
     * showAllApps treats HOME here as leaving the home screen, even when forceFromHome is false.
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
    var homeShortcuts: List<HomeShortcut>? = null
    var lastPackages: ArrayList<*>? = null
    var appItems: List<AppItem>? = null
    var desktopExtras: Map<String, Any>? = null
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
    var lastDesktopKey: String? = null
    var lastSecondary: Boolean? = null

    var fileManagerReturnKey: String? = null
    var activeTopTool: TopTool? = null
    var pinLockReturnKey: String? = null
    /**
     * Holds only non-blank focus keys that do not belong to the top bar or weather area, so the
     * saved position is always a home tile.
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
        var layoutKey = state.desktopState.layoutKey
        // A blank key falls back to the default, so a blank key and the default key compare equal
        // against lastDesktopKey.
        if (layoutKey.isBlank()) {
            layoutKey = container.settings.defaultLayoutKey()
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
                allAppsScreen?.setApps(state.apps)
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
        val style = pageTurnStyle()
        val animate = PageTurnStyles.isAnimated(style) && fromHome && !restoring &&
            SubScreenModes.usesSecondarySlide(secondary)
        Logger.v {
            "page turn style=$style animate=$animate fromHome=$fromHome canReuse=$canReuse mounted=" +
                "${allApps.parent === scaler} prepMs=${SystemClock.uptimeMillis() - start}"
        }
        previousHome?.onHidden()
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
            allApps.focusArea = AllAppsScreen.FocusArea.TILE
            allApps.focusedRow = -1
            // Descendant focus stays blocked until onShown restores FOCUS_AFTER_DESCENDANTS, so
            // nothing inside takes focus mid-transition.
            allApps.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            AllAppsScreen.clearRowSelection(allApps)
            allApps.findFocus()?.clearFocus()
            val grid = allApps.appGrid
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
            pageTurnUntil = TvScreenScaler.transitionDurationMs(style) + now + 40L
            val transitionStart = SystemClock.uptimeMillis()
            scaler.transitionTo(
                allApps,
                TvScreenScaler.TransitionDirection.FORWARD,
                true,
                PageTurnStyles.keepsOutgoing(style),
                style,
                shouldRestoreFocus(allApps),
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
        var returnKey = HomeTopBar.focusKeyFor(controller.state.desktopState, TopTool.FILE_MANAGER)
        if (returnKey == null) {
            returnKey = controller.state.focusedKey
        }
        fileManagerReturnKey = returnKey
        val screen = FileManagerScreen(this) {
            val starter = container.activityStarter()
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
            if (!starter.start(intent)) {
                showToast("设备没有可用的文件选择器")
            }
        }
        screen.onExitToHome = {
            val focusKey = HomeTopBar.focusKeyFor(controller.state.desktopState, TopTool.FILE_MANAGER)
                ?: fileManagerReturnKey
                ?: controller.state.focusedKey
            if (controller.state.screen == LauncherScreen.FILE_MANAGER) {
                controller.returnHome(focusKey)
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
        desktopLayoutKey = state.desktopState.layoutKey
        homeShortcuts = state.shortcuts
        lastPackages = packagesFor(state.desktopState.layoutKey)
        appItems = state.apps
        desktopExtras = state.desktopState.extras
        displayTitle = displayTitleFor(state.desktopState)
        desktopWidgets = state.desktopState.ktvModules
        gridSettings = state.desktopState.bgConfig
        iconSettings = state.desktopState.brandConfig
        lastTheme = state.desktopState.topBarConfig
        // The top bar is reset to its initial expansion on every home display and applied at once.
        val expanded = HomeTopBar.initialExpanded
        topBarDefaultExpanded = expanded
        topBarExpanded = expanded
        applyTopBarState()
        homeVariant = container.settings.homeVariant()
        lastSettings = state.desktopState.weather
        desktopLabel = state.desktopState.label
        desktopTitle = state.desktopState.title
        desktopPrefs = state.desktopState.textSettings.marquee
        refreshHomeDecor(this)
        val previousHome = homeScreen
        fileManagerScreen = null
        settingsScreen = null
        // Keeps a cached apps screen in step with the new desktop state so that a later reuse
        // shows current data.
        allAppsScreen?.applyDesktopState(state.desktopState)
        val home = HomeScreen(
            this,
            state,
            container.settings,
            container.iconLoader,
            container.imageCache,
            HomeCallbacks(),
        )
        homeScreen = home
        val style = pageTurnStyle()
        val animate = PageTurnStyles.isAnimated(style) &&
            previousScreen == LauncherScreen.ALL_APPS &&
            SubScreenModes.usesSecondarySlide(lastSecondary == true)
        val onHomeShown: () -> Unit = {
            home.requestFocus()
        }
        if (animate) {
            home.freezeForTransition()
            val now = SystemClock.uptimeMillis()
            pageTurnUntil = TvScreenScaler.transitionDurationMs(style) + now + 40L
            scaler.transitionTo(
                home,
                TvScreenScaler.TransitionDirection.BACKWARD,
                true,
                false,
                style,
                onFinished = onHomeShown,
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
        var layoutKey = state.desktopState.layoutKey
        if (layoutKey.isBlank()) {
            layoutKey = container.settings.defaultLayoutKey()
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
                preloadAllApps(state)
            }
        }
        val reveal = desktopPresenter
        if (reveal != null && reveal.armed) {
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
        val returnKey = HomeTopBar.focusKeyFor(controller.state.desktopState, TopTool.PIN_LOCK)
            ?: HomeTopBar.focusKeyFor(controller.state.desktopState, TopTool.SETTINGS)
        // The stored return key is replaced only when a top-bar key is found, so an earlier value
        // survives otherwise.
        if (returnKey != null) {
            pinLockReturnKey = returnKey
        }
        settingsScreen = null
        scaler.setDesignView(PinLockScreen(this, container.pinLock().isEnabled()) { code ->
            val focusKey = HomeTopBar.focusKeyFor(controller.state.desktopState, TopTool.PIN_LOCK)
                ?: HomeTopBar.focusKeyFor(controller.state.desktopState, TopTool.SETTINGS)
                ?: pinLockReturnKey
                ?: controller.state.focusedKey
            // With the lock enabled, a nonzero code goes home after leavePinLock, and code 0
            // closes the lock after leavePinLock; with the lock disabled, the lock closes
            // directly.
            if (container.pinLock().isEnabled() && code != 0) {
                leavePinLock { controller.returnHome(focusKey) }
            } else if (container.pinLock().isEnabled()) {
                leavePinLock { closePinLock() }
            } else {
                closePinLock()
            }
        })
    }

    fun showScreensaver() {
        // The screensaver's exit callback reuses the back-press handling.
        val screen = ScreensaverScreen(this, container.settings) { onBackPressed() }
        scaler.setDesignView(screen)
    }

    companion object {
        /**
         * Volatile makes a write to these fields visible to reads from other threads.
         */
        @Volatile
        @JvmField
        var instance: LauncherActivity? = null

        @Volatile
        @JvmField
        var resumed: Boolean = false
    }

    /**
     * activeInstance is null when no instance exists or it is no longer alive; isActiveForeground
     * also requires the resumed flag.
     */
    object ActivityAccess {
        val activeInstance: LauncherActivity?
            get() = instance?.takeIf { it.isActivityAlive() }

        val isActiveForeground: Boolean
            get() = activeInstance?.takeIf { resumed } != null
    }
}
