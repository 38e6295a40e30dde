/*
 * Hosts the launcher's screens and ties them to the activity lifecycle, window focus and user
 * input. onStart registers a package-change receiver through the observer and refreshes apps
 * unless a one-shot skip flag is set, and onStop undoes that registration, clears the uninstall
 * callback and stops wallpaper video. When the window gains focus, it re-renders the controller
 * state, restarts the idle timer and restores home focus to whichever of the last slot or last key
 * was focused later. Other methods remove the boot cover, tear down the settings overlay and mount
 * a hidden, pre-measured all-apps page in the scaler.
 */
package com.sydavex.launcher.app

import android.app.Activity
import android.content.IntentFilter
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.sydavex.launcher.core.log.Logger
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.domain.HomeShortcut
import com.sydavex.launcher.domain.LauncherScreen
import com.sydavex.launcher.domain.LauncherSlotIds
import com.sydavex.launcher.domain.LauncherState
import com.sydavex.launcher.platform.wallpaper.LauncherWallpaperHost
import com.sydavex.launcher.ui.TvScreenScaler
import com.sydavex.launcher.ui.apps.AllAppsScreen
import com.sydavex.launcher.ui.home.HomeScreen
import com.sydavex.launcher.ui.screensaver.ScreensaverView
import com.sydavex.launcher.ui.settings.LauncherSettingsScreen
import device.isTvDevice
import app.dispatch.AppVersionInfo
import focus.resetFocusState
import interaction.InteractionTracker
import app.launcher.callbacks.AppContainer
import launcher.LauncherController
import app.launcher.callbacks.LauncherSetupTask
import launcher.UninstallCoordinator
import lifecycle.isActivityAlive
import app.launcher.PackageChangeMonitor
import app.boost.overlay.UsbPluggedDialog
import app.screensaver.IdleTimer

class LauncherActivity : Activity() {

    /**
     * Key last focused on home, restored when lastKeyFocusAt is strictly greater than
     * lastSlotFocusAt.
     */
    var activeTag: String? = null
    /**
     * Compared against lastKeyFocusAt on focus gain; when the two are equal, the slot wins.
     */
    var lastSlotFocusAt: Long = 0L
    var lastKeyFocusAt: Long = 0L
    lateinit var screensaver: IdleTimer
    var screensaverView: ScreensaverView? = null
    var prewarmedApps: List<AppItem>? = null
    /**
     * Desktop the cached all-apps panel was built for; a different desktop makes prewarmAllApps
     * discard the panel.
     */
    var lastDesktopKey: String? = null
    var lastSecondary: Boolean? = null
    /**
     * Keeps LauncherSetupTask from being posted more than once.
     */
    var setupPosted = false
    var bootCover: View? = null
    lateinit var container: AppContainer
    /**
     * One-shot flag, cleared by the next onStart instead of refreshing apps.
     */
    var skipRefreshOnStart = false
    lateinit var controller: LauncherController
    lateinit var scaler: TvScreenScaler
    lateinit var wallpaperHost: LauncherWallpaperHost
    lateinit var observer: PackageChangeMonitor
    /**
     * State kept for the delayed prewarm runnable scheduled in prewarmAllApps.
     */
    var pendingPrewarmState: LauncherState? = null
    lateinit var uninstallCoordinator: UninstallCoordinator
    /**
     * Makes runPostStartSetup do its work once; it is set even if the activity is already dead.
     */
    var postStartHandled = false
    /**
     * State to render in runPostStartSetup; it is taken once and then cleared.
     */
    var pendingHomeState: LauncherState? = null
    var homeScreen: HomeScreen? = null
    var allAppsPanel: AllAppsScreen? = null
    var usbDialog: UsbPluggedDialog? = null
    var settingsScreen: LauncherSettingsScreen? = null
    var focusedSlot: Int? = null
    /**
     * While true, gaining focus does not restart the idle timer.
     */
    var focusLocked = false

    public override fun onStart() {
        super.onStart()
        (container.iconLoader.value as AppVersionInfo).uninstallCallback =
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
        (container.iconLoader.value as AppVersionInfo).uninstallCallback = null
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
            if (!isDialogOpen() && !isOverlayActive()) screensaver.reschedule() else suspendScreensaver()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Immersive mode is applied only on non-TV devices.
        if (hasFocus && !isTvDevice(this)) {
            applyImmersiveMode()
        }
        if (hasFocus) {
            if (::controller.isInitialized) {
                onStateChanged(controller.state)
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
                allAppsPanel?.onWindowFocused()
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
                container.preferences.getSlotKey(slot, desktopName),
                container.preferences.getSlotSource(slot, desktopName),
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
                renderState(controller.state)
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
        val overlayContainer = overlay as? TvScreenScaler.OverlayContainer
        if (overlayContainer == null) {
            if (overlay != null) {
                scaler.overlay = null
                if (overlay.parent == scaler) {
                    scaler.removeView(overlay)
                }
                scaler.syncChildren()
            }
        } else {
            // The container stays attached and is emptied for reuse.
            overlayContainer.removeAllViews()
            overlayContainer.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            overlayContainer.visibility = View.VISIBLE
            scaler.clipChildren = false
            scaler.clipToPadding = false
            scaler.syncChildren()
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
        window.decorView.removeCallbacks(allAppsShowRunnable)
        val prewarmRunnable = allAppsPrewarmRunnable
        window.decorView.removeCallbacks(prewarmRunnable)
        pendingPrewarmState = null
        var desktopName = state.desktopState.key
        // A blank desktop key falls back to the stored current desktop name.
        if (desktopName.isBlank()) {
            desktopName = container.preferences.currentDesktopName()
        }
        // Example: the panel was built for desktop "A" and the state now names "B", so the panel
        // is dropped and rebuilt.
        if (allAppsPanel != null && lastDesktopKey != desktopName) {
            allAppsPanel = null
        }
        val pageTurn = isPageTurnActive()
        val previous = allAppsPanel
        // Read before any rebuild, so it records whether the discarded panel was mounted.
        val wasMounted = previous != null && previous.parent === scaler
        var screen = allAppsPanel
        val created = screen == null
        if (screen == null) {
            screen = createAllAppsScreen(state, false, false)
            allAppsPanel = screen
            prewarmedApps = state.apps
            lastDesktopKey = desktopName
            lastSecondary = false
            screen.preload()
        }
        if (screen.parent === scaler) {
            attachAllApps(screen, pageTurn)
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
        if (allAppsPanel !== screen) {
            return
        }
        val scaler = scaler
        if (screen.parent !== scaler) {
            // Mount the page hidden and measure it so the first page turn has no layout pass.
            (screen.parent as? ViewGroup)?.removeView(screen)
            screen.visibility = View.INVISIBLE
            screen.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            val params = TvScreenScaler.LayoutParams(TvScreenScaler.DESIGN_WIDTH, TvScreenScaler.DESIGN_HEIGHT)
            params.designHeight = TvScreenScaler.DESIGN_HEIGHT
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
                View.MeasureSpec.makeMeasureSpec(TvScreenScaler.DESIGN_WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(TvScreenScaler.DESIGN_HEIGHT, View.MeasureSpec.EXACTLY)
            )
            screen.layout(0, 0, TvScreenScaler.DESIGN_WIDTH, TvScreenScaler.DESIGN_HEIGHT)
            scaler.applyScale(screen)
            scaler.syncChildren()
            if (Logger.isLoggable(Log.VERBOSE)) Logger.v(
                "LauncherActivity"
            ) { "page-turn prewarm secondary page mounted and measured" }
        }
        attachAllApps(screen, pageTurn)
    }

    fun runPostStartSetup() {
        if (postStartHandled) {
            return
        }
        postStartHandled = true
        if (!isActivityAlive(this)) {
            return
        }
        // Uses the pending state if there is one, otherwise the controller's current state.
        val state = pendingHomeState ?: if (::controller.isInitialized) controller.state else null
        pendingHomeState = null
        if (state != null && state.screen == LauncherScreen.HOME && homeScreen == null) {
            renderHome(state, true, null)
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
            downloadedAt = 0L,
            downloadedPath = "",
        )
    } else {
        shortcut.copy(
            iconUrl = normalizeHomepageUrl(shortcut.iconUrl),
            localImagePath = if (shortcut.iconUrl.isBlank()) shortcut.localImagePath else "",
            downloadUrl = normalizeHomepageUrl(shortcut.downloadUrl),
        )
    }
}
