/*
 * Coordinates launcher startup work across many sync components. start() triggers time, weather,
 * marquee and blocked-app refreshes, then posts two follow-up tasks on the main looper: one at
 * once, or after 800 ms when user config exists but the device is offline, and one after a
 * per-device delay derived from its identity. stop() may schedule a connectivity retry, starts
 * registration, and triggers home, sub-screen, keymap and network-info syncs plus settings,
 * cleanup and screensaver loads. Atomic flags on each sync object gate executor submissions, so
 * repeated calls don't queue duplicate work.
 */
package app.launcher.callbacks

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.iconloader.BlockedAppsRefresher
import com.sydavex.launcher.core.log.Logger
import com.sydavex.launcher.ui.settings.SettingsMenuSync
import app.launcher.DesktopConfigStore
import app.desktop.DesktopHomeSync
import app.desktop.DesktopKeymapSync
import app.desktop.MarqueeSyncManager
import app.desktop.DesktopSubScreenSync
import app.desktop.DesktopSyncTask
import app.desktop.SyncTrigger
import app.desktop.MarqueeSyncTask
import app.desktop.SyncTask
import app.device.identity.DeviceIdentityManager
import app.background.BackgroundTask
import app.desktop.ResultIgnoringLambda
import app.cleanup.RebootTimeUtil
import app.cleanup.RestartScheduler
import modules.HotModules
import app.wifi.connection.ConnectivityChecker
import app.wifi.connection.NetworkProbeService
import app.wifi.connection.RetryScheduler
import app.device.DeviceRegistrar
import app.screensaver.ScreensaverManager
import app.tasks.TaskRunnable
import net.pelnemex.ServerTimeSync
import app.upgrade.AppUpgradeCoordinator
import weather.WeatherRepository2

internal class StartupUseCase(
    val appContext: Context,
    val preferences: DesktopConfigStore,
    val deviceRegistration: DeviceRegistrar,
    val timeSync: ServerTimeSync,
    val networkInfoSync: NetworkProbeService,
    val weatherRepository: WeatherRepository2,
    val blockedAppsSync: BlockedAppsRefresher,
    val desktopHomeSync: DesktopHomeSync,
    val desktopMarqueeSync: MarqueeSyncManager,
    val hotModules: HotModules,
    val deviceIdentity: DeviceIdentityManager,
    val subScreenSync: DesktopSubScreenSync?,
    val keymapSync: DesktopKeymapSync?,
    val upgradeCoordinator: AppUpgradeCoordinator?,
    val cleanupScheduler: RestartScheduler?,
    val retryScheduler: RetryScheduler?
) {
    /**
     * Bound to the main looper, so every task posted here runs on the UI thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    fun start() {
        timeSync.requestSync()
        weatherRepository.requestSync()
        val marqueeSync = desktopMarqueeSync
        // Only the first call passes this guard; later start() calls skip marquee setup entirely.
        if (marqueeSync.started.compareAndSet(false, true)) {
            val handler = marqueeSync.handler
            val retryTask = marqueeSync.retryRunnable
            handler.removeCallbacks(retryTask)
            // Any earlier posted retry is removed first so at most one is pending, then it is
            // re-armed for 45 s.
            handler.postDelayed(retryTask, 45000L)
            // The loading flag keeps a second MarqueeSyncTask off the executor while one is in
            // flight.
            if (marqueeSync.loading.compareAndSet(false, true)) {
                marqueeSync.executor.execute(MarqueeSyncTask(marqueeSync, 1))
            }
        }
        blockedAppsSync.refresh(force = false)
        val hasUserConfig = preferences.hasUserConfig()
        // With saved user config but no connectivity, the follow-up waits 800 ms instead of
        // running on the next loop pass.
        if (hasUserConfig && !ConnectivityChecker.isOnline(appContext)) {
            mainHandler.postDelayed(TaskRunnable(8, this), 800L)
        } else {
            mainHandler.post(DelayedTask(this, 0))
        }
        val identity = deviceIdentity.getIdentity()
        // The serial number is preferred; the device id is used only when it is null.
        val baseKey = identity.deviceSn ?: identity.deviceId
        // The remainder keeps the delay under 30000 ms, and anything below 10000, including
        // negative remainders, is raised to 10000; for example, checksum 65000 gives 5000, raised
        // to 10000, while 12345 stays 12345.
        val delayMs = (RebootTimeUtil.checksum(baseKey) % 30000L).coerceAtLeast(10000L)
        if (Logger.isLoggable(2)) {
            // The message is only evaluated here; nothing writes it out.
            val message = runCatching { "Scheduling deferred background maintenance tasks in ${delayMs}ms" }
                .getOrElse { "<log message evaluation failed: ${it.message}>" }
        }
        mainHandler.postDelayed(DelayedTask(this, 1), delayMs)
    }

    fun stop() {
        retryScheduler?.let { scheduler ->
            synchronized(scheduler) {
                // Runs under the scheduler's lock so the pending-or-paused check and the immediate
                // retry can't race another caller.
                if (scheduler.pendingTask == null && !scheduler.paused) {
                    scheduler.scheduleRetry(0L)
                }
            }
        }
        deviceRegistration.startRegistration()
        val homeSync = desktopHomeSync
        // Retry count and queued retry are reset on every call; the first call then runs an
        // INITIAL sync, later calls start a refresh only if none is running.
        val firstStart = homeSync.started.compareAndSet(false, true)
        homeSync.retryAttempt = 0
        homeSync.mainHandler.removeCallbacks(homeSync.retryRunnable)
        if (firstStart) {
            homeSync.requestSync(SyncTrigger.INITIAL)
        } else if (homeSync.fetching.compareAndSet(false, true)) {
            homeSync.executor.execute(DesktopSyncTask(homeSync, 1))
        }
        subScreenSync?.let { screen ->
            screen.active.set(true)
            // active is set on every call, but a SyncTask is submitted only when no sync is
            // already running.
            if (screen.syncing.compareAndSet(false, true)) {
                screen.executor.execute(SyncTask(screen, 1))
            }
        }
        keymapSync?.let { sync ->
            sync.busy.set(true)
            if (sync.syncing.compareAndSet(false, true)) {
                sync.executor.execute(TaskRunnable(11, sync))
            }
        }
        // The network-info job is submitted at most once, since nothing here clears the started
        // flag.
        if (networkInfoSync.started.compareAndSet(false, true)) {
            networkInfoSync.executor.execute(BackgroundTask(19, networkInfoSync))
        }
        SettingsMenuSync.refreshAsync(preferences, appContext)
        cleanupScheduler?.start()
        ScreensaverManager.loadConfigAsync(preferences, ResultIgnoringLambda.listSink, appContext)
    }
}
