/*
 * Hosts the launcher home screen: it routes every touch through boot completion, a switch into
 * touch-focus mode, and then either a swipe detector on touch devices or the gesture handler on TV
 * devices. It also resolves which app a home slot points to by walking stored slot keys and slot
 * modes. The container is lateinit and is checked before dispatch reads it, while
 * launcherController and screensaverView decide whether gesture handling runs at all.
 * postDecorCheck debounces one shared decorRunnable, and ActivityAccess exposes the instance only
 * while isActivityAlive accepts it.
 */
package com.sydavex.launcher.app

import android.app.Activity
import android.view.MotionEvent
import android.widget.EditText
import app.launcher.callbacks.AppContainer
import callbacks.LauncherController
import app.launcher.callbacks.LauncherTask
import app.launcher.callbacks.ShortcutReplacer
import app.launcher.callbacks.SwipeGestureHandler
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.domain.LauncherSlotIds
import com.sydavex.launcher.domain.LauncherState
import com.sydavex.launcher.domain.TopTool
import com.sydavex.launcher.platform.wallpaper.LauncherWallpaperHost
import com.sydavex.launcher.ui.focus.FocusListenerRegistry
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import com.sydavex.launcher.ui.screensaver.ScreensaverView
import com.sydavex.launcher.ui.settings.LauncherSettingsScreen
import com.sydavex.launcher.ui.tools.filemanager.push.IncomingFilePushHost
import common.AppUtils
import io.TouchTypeCheck
import app.ui.misc.SwipeGestureDetector
import app.ui.misc.TapGuard
import numeric.isActivityAlive
import app.boost.overlay.FirstHomeReveal
import app.launcher.theme.ThemePresets

class LauncherActivity : Activity() {
    private lateinit var container: AppContainer
    private var launcherController: LauncherController? = null
    private var router: ShortcutReplacer? = null
    private val animationHelper by lazy { SwipeGestureDetector() }
    private lateinit var gestureHandler: SwipeGestureHandler
    /**
     * A single instance is kept so that postDecorCheck can cancel the pending post before
     * scheduling it again.
     */
    private val decorRunnable = LauncherTask(this)
    /**
     * While this is false, every dispatched touch calls finishBoot before anything else.
     */
    private var appsLoaded = false
    private val desktopStateHolder by lazy { TapGuard() }
    private var secondaryWallpaperPresenter: LauncherWallpaperHost? = null

    private var desktopPresenter: FirstHomeReveal? = null

    var filePushHost: IncomingFilePushHost? = null
    private var topTool: TopTool? = null
    private var topToolLabel: String? = null
    private var settingsScreen: LauncherSettingsScreen? = null
    private var screensaverView: ScreensaverView? = null

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (!appsLoaded) {
            finishBoot()
        }
        // Only ACTION_DOWN counts as activating. On TV devices it also has to pass
        // TouchTypeCheck.isTouchEvent, so remote or key-driven events never switch focus mode
        // here.
        val activatedFromTouch = event.actionMasked == MotionEvent.ACTION_DOWN &&
            (!AppUtils.isTvDevice(this) || TouchTypeCheck.isTouchEvent(event))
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
        if (::container.isInitialized && container.launchQueue.isBusy) return super.dispatchTouchEvent(event)
        // With no controller, or while a screensaver is showing, the platform's normal dispatch
        // handles the event unchanged.
        return if (launcherController == null || screensaverView != null) {
            super.dispatchTouchEvent(event)
        } else if (!AppUtils.isTvDevice(this)) {
            // The detector gets the decor width. When the settings screen is attached (its parent
            // is non-null), events go to desktopStateHolder with a settings forwarder; otherwise
            // gestureHandler receives them.
            animationHelper.onTouchEvent(event, window.decorView.width) { inner ->
                val settings = settingsScreen
                if (settings != null && settings.parent != null) desktopStateHolder.handleTouch(inner, settings, SettingsMotionForwarder(this))
                else gestureHandler.handleTouchEvent(inner, ActivityMotionForwarder(this))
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

    object ActivityAccess {
        val activeInstance: LauncherActivity? get() = instance?.takeIf { isActivityAlive(it) }
        val isActiveForeground: Boolean
            get() {
                val activity = instance
                // Both conditions must hold: the instance must still be alive and the resumed flag
                // must be set.
                return activity != null && isActivityAlive(activity) && resumed
            }
    }

    /**
     * Slot ids carry layout offsets. For example, if 212 is in MINIMAL_MID_SLOTS, midSlot is 212 -
     * 210 = 2, and the keys "minimal_mid_2" are tried. The container must be initialized before
     * this is called.
     */
    fun findAppForSlot(state: LauncherState, slot: Int): AppItem? {
        val lp = state.desktopState.screenKey
        val topSlot = if (slot in LauncherSlotIds.MINIMAL_TOP_SLOTS) slot - 200 else null
        val midSlot = if (slot in LauncherSlotIds.MINIMAL_MID_SLOTS) slot - 210 else null
        val dockSlot = if (slot in LauncherSlotIds.MINIMAL_DOCK_SLOTS) slot - 220 else null
        val weatherIndex = LauncherSlotIds.weatherAppIndex(slot)
        val lingdongTheme = ThemePresets.isLingdongTheme(container.preferences, lp, state.desktopState.themeId)
        // The home_slot keys are tried first only under the Lingdong theme, and the local tab wins
        // over preferences.
        val runtime = if (lingdongTheme) {
            state.desktopState.localTab["home_slot_$slot"]
                ?: container.preferences.findSlotItem("home_slot_$slot")
        } else {
            null
        }
        // Falls back through the minimal-layout slots, the weather slot and finally the generic slot keys.
        val snackbarManager = runtime
            ?: topSlot?.let { slotIndex -> state.desktopState.localTab["minimal_top_$slotIndex"] ?: container.preferences.findSlotItem("minimal_top_$slotIndex") }
            ?: midSlot?.let { slotIndex -> state.desktopState.localTab["minimal_mid_$slotIndex"] ?: container.preferences.findSlotItem("minimal_mid_$slotIndex") }
            ?: dockSlot?.let { slotIndex -> state.desktopState.localTab["minimal_dock_$slotIndex"] ?: container.preferences.findSlotItem("minimal_dock_$slotIndex") ?: state.desktopState.localTab["shortcut_$slotIndex"] ?: container.preferences.findSlotItem("shortcut_$slotIndex") }
            ?: weatherIndex?.let { weatherSlotIndex -> state.desktopState.localTab["home_recommend_app_$weatherSlotIndex"] ?: container.preferences.findSlotItem("home_recommend_app_$weatherSlotIndex") }
            ?: state.desktopState.localTab["shortcut_$slot"] ?: state.desktopState.localTab["home_slot_$slot"] ?: container.preferences.findSlotItem("shortcut_$slot") ?: container.preferences.findSlotItem("home_slot_$slot")
        // A null item counts as unlocked. For unlocked slots, mode "empty" returns null. Mode
        // "custom" with a bound package looks that package up, while "custom" without a package
        // falls through to the item's own package.
        if (snackbarManager?.isLockedOrCmsLocked != true) {
            if (container.preferences.getSlotMode(slot, lp) == "empty") return null
            val binding = container.preferences.getCustomPackage(slot, lp)
            if (container.preferences.getSlotMode(slot, lp) == "custom" && binding != null) {
                return state.apps.find { it.packageName == binding } ?: container.settingsCache.findApp(binding)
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
            state.apps.find { it.packageName == packageName } ?: container.settingsCache.findApp(packageName)
        } else {
            null
        }
    }

}
