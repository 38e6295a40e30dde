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
package com.sydavex.launcher.app

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import app.apps.AppRepository
import app.apps.AppTask
import app.boot.BootMonitor
import app.boot.ExitGuardHolder
import app.boot.PreemptController
import app.home.recommend.MainThreadTask
import app.install.AppDownloadCoordinator
import app.launcher.callbacks.AppContainer
import app.launcher.callbacks.InputHandler
import app.launcher.callbacks.LauncherController
import app.launcher.callbacks.LauncherDelayedAction
import app.launcher.callbacks.LauncherTask
import app.launcher.callbacks.ShortcutReplacer
import app.launcher.callbacks.SwipeGestureHandler
import app.navigation.ScreenRouter
import app.boost.overlay.FirstHomeReveal
import app.boost.overlay.MarqueeGlobalOverlay
import app.overlay.MarqueeGlobalOverlayHolder
import app.overlay.isHomeScreenOnly
import app.push.FilePushServer
import app.screensaver.IdleTimer
import app.screensaver.ScreensaverManager
import app.session.SessionClock
import app.session.SessionHooks
import app.util.isActivityAlive
import app.wallpaper.WallpaperUtils
import com.umeng.analytics.MobclickAgent
import com.sydavex.launcher.core.log.Logger
import com.sydavex.launcher.domain.LauncherScreen
import com.sydavex.launcher.domain.LauncherState
import com.sydavex.launcher.platform.boot.TriggerGroup
import com.sydavex.launcher.platform.wallpaper.LauncherWallpaperHost
import com.sydavex.launcher.ui.TvScreenScaler
import com.sydavex.launcher.ui.apps.AllAppsScreen
import com.sydavex.launcher.ui.home.HomeScreen
import com.sydavex.launcher.ui.home.MarqueeBannerView
import com.sydavex.launcher.ui.home.NetSpeedHud
import com.sydavex.launcher.ui.settings.LauncherSettingsScreen
import com.sydavex.launcher.ui.tools.FileManagerScreen
import com.sydavex.launcher.ui.tools.filemanager.push.IncomingFilePushHost
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

class LauncherActivity : Activity() {
    companion object {
        /**
         * Volatile so other threads see the latest write; onDestroy clears it only while it still
         * points at the activity being destroyed.
         */
        @Volatile
        var instance: LauncherActivity? = null
        /**
         * Shared by every instance because it lives in the companion; onResume sets it true first
         * thing and onPause sets it false first thing.
         */
        @Volatile var resumed: Boolean = false
        /**
         * Only a permission result carrying this request code makes the settings screen re-read
         * its permissions.
         */
        private const val PERMISSION_REQUEST = 4201
    }

    // Core dependencies
    private lateinit var container: AppContainer
    private lateinit var controller: LauncherController
    private lateinit var scaler: TvScreenScaler
    private lateinit var wallpaperHost: LauncherWallpaperHost
    private lateinit var screensaver: IdleTimer

    // Router dependencies
    private var screenRouter: ScreenRouter? = null
    private var gestureHandler: SwipeGestureHandler? = null
    private var shortcutReplacer: ShortcutReplacer? = null
    private var bootMonitor: BootMonitor? = null
    private var inputHandler: InputHandler? = null

    // Screens
    private var homeScreen: HomeScreen? = null
    private var allAppsScreen: AllAppsScreen? = null
    private var fileManagerScreen: FileManagerScreen? = null
    private var filePushHost: IncomingFilePushHost? = null
    private var storageDir: File? = null
    private var settingsScreen: LauncherSettingsScreen? = null

    // State
    var currentScreen: LauncherScreen? = null
    private var previousState: LauncherState? = null
    private var currentState: LauncherState? = null
    private var dialogOpen = false
    private var bootCoverRequired = false
    private var bootDone = false
    private var bootScheduled = false
    private var layoutReady = false
    private var screenSwitchPending = false

    private var createdAt: Long = 0L
    private var desktopPresenter: FirstHomeReveal? = null
    private var rootLayout: View? = null
    private var netSpeedHud: NetSpeedHud? = null
    private var focusedSlot: Int? = null
    private var focusSavedAt: Long = 0L
    private var activeTag: String? = null
    private var homeEntryPending = false

    // Network receiver
    private var networkReceiver: BroadcastReceiver? = null

    // Assigned when the activity is constructed
    private val deferredInit: Lazy<Unit>
    /**
     * Copy-on-write lets iteration proceed while other threads add or remove package names.
     */
    private val pendingPackages: CopyOnWriteArrayList<String>
    private val appRepository: AppRepository
    /**
     * Decor-view runnables posted from onResume; onDestroy removes exactly these and then empties
     * the list.
     */
    private val pendingTasks: ArrayList<Runnable>
    private val decorPostRunner: LauncherTask
    private val runner: LauncherDelayedAction
    private val showStatusRunner: LauncherTask
    private val recommendRunner: LauncherTask
    private val usbReceiver: BroadcastReceiver
    private val hardwareUsbReceiver: BroadcastReceiver

    // System callback listeners
    private val wallpaperListener: () -> Unit
    private val deviceInfoListener: () -> Unit
    private val appStoreListener: () -> Unit
    private val bannerListener: () -> Unit
    private val appEventListener: () -> Unit
    private val screensaverListener: () -> Unit

    /**
     * Static accessors that let code outside the Activity reach the current instance only while it
     * is still usable.
     */
    object ActivityAccess {
        val activeInstance: LauncherActivity?
            get() = instance?.takeIf { it.isActivityAlive }

        val isActiveForeground: Boolean
            get() {
                val activity = instance ?: return false
                // Needs both conditions: a live activity that has been paused still reports false
                // because resumed was cleared.
                return activity.isActivityAlive && resumed
            }
    }

    override fun onDestroy() {
        // The identity check keeps a newer launcher instance from being cleared by an older one's
        // teardown.
        if (instance === this) instance = null
        // The reveal runnable is removed from the presenter's own handler before the reference is
        // dropped, so it cannot fire afterwards.
        desktopPresenter?.let { it.handler.removeCallbacks(it.revealRunnable) }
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
            container.appEventBus.listeners.remove(appEventListener)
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
            host.videoLayer.release()
            host.currentKey = ""
            host.lastShownKey = ""
            host.videoMode = false
            host.videoSuspended = false
            host.clearWallpaper()
        }
        homeScreen?.release()
        MarqueeGlobalOverlayHolder.overlayView?.let { MarqueeBannerView.stopScrollAnimation(it) }
        // The holder is static and outlives the activity; clearing its view, container and
        // listeners and detaching the view stops it from keeping this activity's views alive.
        MarqueeGlobalOverlayHolder.apply {
            val view = overlayView
            overlayView = null
            config = null
            (view?.parent as? ViewGroup)?.removeView(view)
            container = null
            listener = null
            suppressed = false
            onVisibilityChanged = null
        }
        scaler.marqueeLayer = null
        MarqueeGlobalOverlay.removeOverlay()
        // 저장된 Runnable만 정리
        pendingTasks.forEach { window.decorView.removeCallbacks(it) }
        pendingTasks.clear()
        if (::screensaver.isInitialized) {
            screensaver.handler.removeCallbacks(screensaver.idleRunnable)
        }
        ScreensaverManager.listeners.remove(screensaverListener)

        filePushHost?.let { host ->
            val prompts = host.promptQueue
            prompts.handler.removeCallbacks(prompts.timeoutRunnable)
            prompts.dialog?.dismiss()
            prompts.dialog = null
            prompts.pending.clear()
            FilePushServer.listeners.remove(host.pushListener)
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
            runCatching { host.imageViewer?.dismiss() }
            runCatching { host.pdfViewer?.dismiss() }
            runCatching { host.textViewer?.dismiss() }
            // shutdownNow interrupts running tasks and discards queued ones.
            runCatching { host.executor.shutdownNow() }
        }
        filePushHost = null

        scaler.incomingLayer = null

        // Same cancellation as in onPause, repeated in case destruction happens without a prior
        // pause.
        appRepository.handler.removeCallbacks(appRepository.refreshRunnable)
        appRepository.pendingCallback = null

        // container 쪽 Activity 참조 콜백 해제
        if (::container.isInitialized) {
            // The dispatcher and the global session hook hold lambdas bound to this activity, so
            // they are replaced with no-ops.
            container.commandDispatcher.activity = null
            container.commandDispatcher.onCommand = {}
            SessionHooks.onTimeout = {}
            // only forces the lazy store to exist
            container.updateStore
            container.deviceInfo.listeners.remove(deviceInfoListener)
            container.appStore.listeners.remove(appStoreListener)
            container.bannerStore.listeners.remove(bannerListener)
        }
        // Order matters: mark released, detach the state observer, drop the callback, then remove
        // all handler messages (a null token matches everything) before the executor is shut down.
        controller.released = true
        controller.stateSource.removeObserver(controller.stateObserver)
        controller.callback = null
        controller.handler.removeCallbacksAndMessages(null)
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
        screensaver.handler.removeCallbacks(screensaver.idleRunnable)
        dismissScreensaver()
        appRepository.handler.removeCallbacks(appRepository.refreshRunnable)
        appRepository.pendingCallback = null

        // The passive preempt trigger fires only after the exit guard's cooldown has elapsed.
        if (ExitGuardHolder.get().isCooldownElapsed()) {
            PreemptController.instance.onTrigger(this, TriggerGroup.PASSIVE, "PASSIVE_ON_PAUSE")
        }

        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST) {
            settingsScreen?.refreshPermissions()
        }
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        rootLayout?.invalidate()

        // 남은 다운로드 작업을 800ms 후 다시 처리
        val appContext = applicationContext
        // Keeps only downloads that are not completed and await install; if 2 of 5 match, one
        // AppTask with code 7 carrying those 2 runs on the coordinator's handler 800 ms later.
        val pendingDownloads = AppDownloadCoordinator.downloads.values.asSequence()
            .filter { !it.completed }
            .filter { it.awaitingInstall }
            .toList()
        if (pendingDownloads.isNotEmpty()) {
            AppDownloadCoordinator.handler.postDelayed(AppTask(pendingDownloads, 7, appContext), 800L)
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
            screensaver.checkOnResume()
        } else {
            suspendScreensaver()
        }

        // Apply net speed HUD preference
        setNetSpeedHudVisible(container.settings.prefs.getBoolean("net_speed_enabled", false))

        // Posts code-3 actions at 2.2 s, 6 s and 12 s plus a code-6 task at 25 s, all tracked in
        // pendingTasks so onDestroy can cancel them; every resume while the flag is set posts
        // another full set.
        if (container.settings.prefs.getBoolean("boot_startup_pending", false)) {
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
        PreemptController.instance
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
                it.resume()
                startUsbScan()
            }
        } else if (::controller.isInitialized && controller.state.screen == LauncherScreen.ALL_APPS) {
            if (::wallpaperHost.isInitialized) wallpaperHost.resumeVideo()
        }

        if (::controller.isInitialized) {
            val stateForResume = controller.state
            // Replays the controller's current state so the UI matches it after returning from the
            // background.
            onStateChanged(stateForResume)

            if (!isOverlayActive()) promptOverlayPermission(this@LauncherActivity)

            // bootScheduled makes this run at most once per activity, and only before boot is done
            // and when the home layout is home-screen-only.
            if (!bootScheduled && !bootDone && stateForResume.desktopState.homeLayout.isHomeScreenOnly) {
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
}
