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
package com.sydavex.launcher.app

import app.boost.overlay.BannerManager
import app.boost.overlay.MarqueeGlobalOverlay
import app.boost.overlay.MarqueeLayout
import app.desktop.DesktopBgConfig
import app.desktop.DesktopBrandConfig
import app.launcher.callbacks.AppContainer
import app.launcher.callbacks.LauncherController

import android.app.Activity
import android.os.SystemClock
import android.view.View
import com.sydavex.launcher.core.log.Logger
import com.sydavex.launcher.domain.LauncherScreen
import com.sydavex.launcher.domain.LauncherState
import com.sydavex.launcher.domain.SubScreenModes
import com.sydavex.launcher.domain.TopTool
import com.sydavex.launcher.ui.TvScreenScaler
import com.sydavex.launcher.ui.apps.AllAppsScreen
import com.sydavex.launcher.ui.home.HomeScreen
import com.sydavex.launcher.ui.home.HomeTopBar
import com.sydavex.launcher.ui.settings.LauncherSettingsScreen
import com.sydavex.launcher.ui.tools.FileManagerScreen

class LauncherActivity : Activity() {

    /**
     * These must be assigned before most methods run; refreshBanner checks isInitialized on
     * container and controller and does nothing if controller is unset.
     */
    lateinit var container: AppContainer
    lateinit var controller: LauncherController
    lateinit var scaler: TvScreenScaler

    var homeScreen: HomeScreen? = null
    var allAppsScreen: AllAppsScreen? = null
    var fileManagerScreen: FileManagerScreen? = null
    var settingsScreen: LauncherSettingsScreen? = null

    /** 等待延迟显示的应用列表页。 */
    var allAppsPanel: AllAppsScreen? = null

    /** 等待预热挂载的状态。 */
    var pendingPrewarmState: LauncherState? = null

    /** 待恢复焦点的主页快捷按钮槽位。 */
    var focusedSlot: Int? = null

    /** 待恢复焦点的主页 key。 */
    var pendingFocusKey: String? = null

    /** [pendingFocusKey] 的写入时间，与 [focusedSlotAt] 比较决定恢复哪一个。 */
    var pendingFocusKeyAt: Long = 0L
    /**
     * A larger timestamp means a more recent write: with pendingFocusKeyAt=300 and
     * focusedSlotAt=200 the key wins, and with 100 and 200 the slot wins.
     */
    var focusedSlotAt: Long = 0L

    /** 首次进入主页时走 home-entry 焦点恢复。 */
    var homeEntryPending: Boolean = false

    /** 拉起的外部工具，返回桌面时据此恢复焦点。 */
    var topTool: TopTool? = null

    /** 解析不到工具对应 key 时的兜底 key。 */
    var fallbackKey: String? = null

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

    companion object {
        @JvmField
        @Volatile
        var instance: LauncherActivity? = null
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
            val key = HomeTopBar.focusKeyFor(controller.state.desktopState, tool) ?: fallbackKey
            clearCachedKeys()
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
                if (!home.hasContentFocus()) {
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
                if (home.isSlotFocused(slot)) {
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
                if (home.focusEngine.nodes().any { it.view === focused }) return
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
        allAppsScreen?.let { it.restoreFocus(it.lastFocus, false) }
    }

    /**
     * Clears the paused and hidden flags first, so every call starts from a visible state.
     */
    fun refreshBanner() {
        if (::container.isInitialized) {
            container.dialogs().currentDialog?.isShowing
        }
        MarqueeGlobalOverlay.setHidden(false)
        if (!::controller.isInitialized) return
        val marquee = controller.state.desktopState.marquee
        val version = marquee.version
        val preferences = container.preferences
        val config = marquee.config
        BannerManager.paused = false
        // A disabled config or blank text falls to the end, which hides the banner and still
        // updates the global overlay with the config.
        if (config.enabled) {
            val text = config.text
            if (!text.isBlank()) {
                MarqueeLayout.prepare(
                    config,
                    preferences.loadMarqueeProgress(version, text),
                    false,
                    preferences.isMarqueeDismissed(text)
                )
                MarqueeGlobalOverlay.update(this, config)
                // When the marquee layout reports an override, the in-desktop banner stays hidden.
                if (MarqueeLayout.overridden) {
                    BannerManager.hide()
                    return
                }
                val globalShown = MarqueeGlobalOverlay.attached && MarqueeGlobalOverlay.view != null
                // 全局浮层已显示时不再显示桌面内横幅
                if (config.displayScope == "global" && globalShown) {
                    BannerManager.hide()
                    return
                }
                // Shows the banner with the stored version, then forces the view visible and
                // starts scrolling.
                BannerManager.show(this, preferences, version, config, false, false)
                BannerManager.bannerView?.visibility = View.VISIBLE
                BannerManager.bannerView?.startScroll()
                return
            }
        }
        BannerManager.hide()
        MarqueeGlobalOverlay.update(this, config)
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
            val firstPath = first.imagePath
            // The first side keeps its URL only when its path is blank; the second side's inverted
            // condition gives the same result.
            val normalizedFirst = first.copy(
                imagePath = normalizePath(firstPath),
                imageUrl = if (!firstPath.isBlank()) "" else first.imageUrl
            )
            val secondPath = second.imagePath
            return normalizedFirst == second.copy(
                imagePath = normalizePath(secondPath),
                imageUrl = if (secondPath.isBlank()) second.imageUrl else ""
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
            val firstPath = first.logoPath
            val normalizedFirst = first.copy(
                logoPath = normalizePath(firstPath),
                logoUrl = if (!firstPath.isBlank()) "" else first.logoUrl
            )
            val secondPath = second.logoPath
            return normalizedFirst == second.copy(
                logoPath = normalizePath(secondPath),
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
            applyLauncherState(state)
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
}
