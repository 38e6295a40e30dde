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
package com.sydavex.launcher.app

import android.app.Activity
import android.content.BroadcastReceiver
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.sydavex.launcher.core.log.Logger
import com.sydavex.launcher.domain.HomeShortcut
import com.sydavex.launcher.domain.LauncherScreen
import com.sydavex.launcher.domain.LauncherState
import com.sydavex.launcher.domain.TopTool
import com.sydavex.launcher.platform.wallpaper.LauncherWallpaperHost
import com.sydavex.launcher.ui.home.HomeScreen
import com.sydavex.launcher.ui.home.HomeTopBar
import com.sydavex.launcher.ui.screensaver.ScreensaverView
import com.sydavex.launcher.ui.settings.LauncherSettingsScreen
import com.sydavex.launcher.ui.settings.SettingsDestination
import com.sydavex.launcher.ui.tools.FileManagerScreen
import com.sydavex.launcher.ui.tools.filemanager.push.IncomingFilePushHost
import helpers.ActivityRunnable
import helpers.FocusBackgrounds
import holders.ValueHolder
import app.launcher.callbacks.AppContainer
import app.launcher.callbacks.InputHandler
import launcher.LauncherController
import app.launcher.callbacks.LauncherDelayedAction
import app.launcher.callbacks.LauncherTask
import app.launcher.callbacks.LogFormatter
import app.launcher.callbacks.NavCallbacks
import app.launcher.callbacks.ShortcutReplacer
import lifecycle.isActivityAlive
import overlay.BootReveal
import overlay.BootRevealState
import overlay.OverlayController
import java.util.concurrent.CopyOnWriteArrayList

class LauncherActivity : Activity() {

    /**
     * Shortcut list that changedSlots treats as the previously rendered state; while null, a slot
     * counts as changed unless its normalized new value is also null.
     */
    var recents: List<HomeShortcut>? = null
    /**
     * Previous slot triples, matched to current ones by their first element and compared by full
     * equality in changedSlots.
     */
    var lastPackages: ArrayList<Triple<Int, String, Any?>>? = null
    var screensaverView: ScreensaverView? = null
    /**
     * Deadline on the uptimeMillis clock; the initial 0 never blocks because uptime is always
     * positive.
     */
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
    var settingsDestination: SettingsDestination? = null
    var openScreensaverSettings = false
    var openAboutSettings = false
    lateinit var container: AppContainer
    /**
     * When set, back from the screensaver reopens settings on the screensaver page;
     * returnFromScreensaver clears it.
     */
    var backgroundFlag = false
    lateinit var controller: LauncherController
    var dialogHidden = false
    lateinit var wallpaperHost: LauncherWallpaperHost
    /**
     * defaultKey, fallbackKey and defaultSlotKey are focus-key fallbacks for returning home;
     * clearReturnTargets resets them together with topTool.
     */
    var defaultKey: String? = null
    var overlayController: OverlayController? = null
    /**
     * Only NETWORK changes behaviour here: settings back then focuses the network tool instead of
     * the settings tool.
     */
    var topTool: TopTool? = null
    var rootLayout: FrameLayout? = null
    var fallbackKey: String? = null
    var defaultSlotKey: String? = null
    var shortcutReplacer: ShortcutReplacer? = null
    var inputHandler: InputHandler? = null
    var navCallbacks: NavCallbacks? = null
    var homeScreen: HomeScreen? = null
    var fileManagerScreen: FileManagerScreen? = null
    var filePushHost: IncomingFilePushHost? = null
    var settingsScreen: LauncherSettingsScreen? = null
    var currentScreen: LauncherScreen? = null
    var focusLocked = false
    val invalidateInputDispatch: Runnable
    val desktopStateHolder: ValueHolder
    val animationHolder: ValueHolder
    /**
     * Copy-on-write list, so a loop over it sees a fixed snapshot even if another thread adds keys
     * meanwhile.
     */
    val pendingKeys = CopyOnWriteArrayList<String>()
    /**
     * Key of the last applied background; a matching key lets applyWallpaper skip applyBackground.
     */
    var lastWallpaperKey: String? = null
    val hideRunnable: LauncherDelayedAction
    val coverRunnable: LauncherDelayedAction
    val usbReceiver: BroadcastReceiver
    val hardwareUsbReceiver: BroadcastReceiver
    val backPressHandler: Runnable

    companion object {
        /**
         * Volatile so reads from other threads see the latest value without locking.
         */
        @Volatile
        var resumed: Boolean = false

        @Volatile
        var instance: LauncherActivity? = null

        /**
         * True only when an instance exists, is alive and is resumed; a null instance gives null,
         * and the comparison with true turns that into false.
         */
        fun isActiveForeground(): Boolean = instance?.let { isActivityAlive(it) && resumed } == true
        fun getActiveInstance(): LauncherActivity? = instance?.takeIf { isActivityAlive(it) }
    }

    /** Indices of shortcut slots whose content differs from the last rendered state. */
    fun changedSlots(state: LauncherState, slots: ArrayList<Triple<Int, String, Any?>>): LinkedHashSet<Int> {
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
            val before = previousShortcuts?.getOrNull(index)?.let { normalizeShortcut(it, isCustom) }
            if (before != normalizeShortcut(state.shortcuts[index], isCustom)) {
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
        val config = state.desktopState.bootReveal
        // With the cover disabled, the splash is dropped and the reveal finishes directly once
        // home is ready, no reveal has started, nothing is launching and settings is closed.
        if (!container.startupFlags.bootCoverEnabled.get()) {
            if (isSplashVisible() || isHoldingForBoot()) {
                hideSplash()
            }
            if (container.startupFlags.homeReady.get() && !bootRevealStarted &&
                !container.launchQueue.launching && settingsScreen == null
            ) {
                // Order matters: the reveal completes before pending dialogs are shown and before
                // onHomeRevealed runs.
                completeBootReveal()
                container.dialogHost.showPending(this)
                onHomeRevealed()
            }
            return
        }
        val bootFinished = bootDone
        val launching = container.launchQueue.launching
        val onHome = state.screen == LauncherScreen.HOME
        val settingsOpen = settingsScreen != null
        // The reveal is wanted only on HOME, before boot is done, with no launch running, settings
        // closed and the reveal enabled in the config.
        val revealNeeded = !bootFinished && !launching && onHome && !settingsOpen && BootReveal.isEnabled(config)
        if (isSplashVisible() || isHoldingForBoot()) {
            hideSplash()
        }
        if (revealNeeded && !bootRevealStarted) {
            // A dialog on screen is dismissed, a task is posted to the decor view, and this call
            // returns without starting the reveal.
            val dialog = container.dialogHost.currentDialog
            if (dialog != null && dialog.isShowing) {
                container.dialogHost.dismiss()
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
                if (BootReveal.isEnabled(config) && !bootDone || isHoldingForBoot()) {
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
            container.startupFlags.homeReady.get() && !BootReveal.isEnabled(config) &&
            !container.launchQueue.launching && settingsScreen == null
        ) {
            completeBootReveal()
            container.dialogHost.showPending(this)
            onHomeRevealed()
        }
    }

    fun applyWallpaper(state: LauncherState, instant: Boolean, animate: Boolean) {
        if (!::wallpaperHost.isInitialized) return
        // On HOME the focused shortcut may supply its own background; when resolve returns null,
        // the desktop background is used.
        val background = if (state.screen == LauncherScreen.HOME) {
            FocusBackgrounds.resolve(
                state.desktopState,
                state.focusedKey,
                container.wallpaperRepository.currentWallpaperId(),
            ) { index: Int -> state.shortcuts.getOrNull(index)?.let { normalizeShortcut(it, false) } }
                ?: state.desktopState.background
        } else {
            state.desktopState.background
        }
        // The hold flag is refreshed on every call, even when the background stays the same.
        wallpaperHost.setHoldForBoot(isHoldingForBoot())
        // The key combines the current wallpaper id with the chosen background; if it matches,
        // only the screen switch runs, with the caller's animation choice.
        val key = wallpaperKey(container.wallpaperRepository.currentWallpaperId(), background)
        if (key == lastWallpaperKey) {
            wallpaperHost.showScreen(state.screen, animate)
            return
        }
        if (Logger.isLoggable(2)) {
            val message = runCatching {
                "wallpaper apply theme=${state.desktopState.theme} cmsType=${background.cmsType}" +
                    " wallpaperId=${container.wallpaperRepository.currentWallpaperId().take(80)}" +
                    " source=${background.primarySource.ifBlank { background.secondarySource }.ifBlank { background.fallbackSource }}" +
                    " instant=$instant"
            }.getOrElse {
                LogFormatter.appendFailure(it, StringBuilder("<log message evaluation failed: "), '>')
            }
        }
        // Apply first, then record the key, so a failed apply doesn't mark the background as
        // shown; the screen then switches without animation.
        wallpaperHost.applyBackground(container.wallpaperRepository, background, instant)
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
            HomeTopBar.focusKeyFor(state.desktopState, TopTool.FILE_MANAGER)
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
        if (::container.isInitialized && container.launchQueue.launching) return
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
            manager.imageViewer?.dismiss()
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
                settings.showWifiPanel()
                true
            }
            else -> false
        }
    }

    private fun returnFromSettingsWithoutScreen(c: LauncherController, state: LauncherState) {
        val topTool = topTool
        // Any topTool other than NETWORK, including null, sends focus to the settings tool.
        val target = if (topTool == TopTool.NETWORK) TopTool.NETWORK else TopTool.SETTINGS
        val key = HomeTopBar.focusKeyFor(state.desktopState, target) ?: fallbackKey ?: state.focusedKey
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
        val key = HomeTopBar.focusKeyFor(state.desktopState, primaryTool)
            ?: fallbackTool?.let { HomeTopBar.focusKeyFor(state.desktopState, it) }
            ?: fallbackKey ?: state.focusedKey
        if (c.state.screen == screen) {
            c.returnToHome(key)
        }
    }

    private fun returnFromTheme(c: LauncherController, state: LauncherState) {
        // Cleared on every call, so the return to settings happens only once per flag set.
        val themeClosedSettings = hasOverlay
        hasOverlay = false
        val themeKey = HomeTopBar.focusKeyFor(state.desktopState, TopTool.THEME)
        val settingsKey = HomeTopBar.focusKeyFor(state.desktopState, TopTool.SETTINGS)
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

}
