/*
 * Runs one of two launcher start-up jobs, picked by the private kind field, which the two public
 * constructors set only through argument order. The activity-first form (kind 0) wires a live
 * LauncherActivity into its container. It refreshes apps, creates the file-push host once,
 * installs launch-queue hooks, records connectivity and registers store listeners and a network
 * receiver. It then starts background initialisation. The context-first form (kind 1) computes
 * HomeTopBar.updateReady on whichever thread runs it. It then posts only that Boolean to the UI
 * thread through WeatherCitySyncTask kind 0. Kind 0 also starts the LAN push server.
 */
package app.launcher.callbacks

import android.content.Context
import android.content.IntentFilter
import app.cleanup.InUseCheckHolder
import app.home.recommend.TaskRunnable
import app.jank.PushServer
import app.numeric.isActivityAlive
import app.wifi.connection.ConnectivityChecker
import com.sydavex.launcher.app.ActivityBackingStateLambda
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.app.LauncherApplication
import com.sydavex.launcher.ui.home.HomeTopBar
import com.sydavex.launcher.ui.tools.filemanager.push.IncomingFilePushHost
import java.util.concurrent.Executors

internal class LauncherSetupTask private constructor(
    private val kind: Int,
    private val context: Context,
    private val activity: LauncherActivity,
) : Runnable {
    /**
     * Both public constructors take the same two types, so swapping the argument order silently
     * selects the other job: context first means kind 1.
     */
    constructor(context: Context, activity: LauncherActivity) : this(1, context, activity)
    constructor(activity: LauncherActivity, context: Context) : this(0, context, activity)

    override fun run() {
        when (kind) {
            0 -> {
                val s = activity
                val c1 = context
                // Returns before any wiring when the activity is not alive, so nothing is
                // registered on a dying activity.
                if (!s.isActivityAlive()) return
                
                s.controller.refreshApps()
                
                // The host is built only when none exists, so repeated runs keep one host and the
                // scaler's incoming layer keeps pointing at that same host.
                if (s.filePushHost == null) {
                    val host = IncomingFilePushHost(
                        s,
                        { s.controller.state.screen },
                        LauncherSupplierAction(s, 3),
                        LauncherDispatchCallback(s, 3),
                    )
                    s.filePushHost = host
                    s.scaler.setIncomingLayer(host)
                }
                // The LAN push server runs for the whole app life, so pushes reach the host anywhere.
                PushServer.start(c1)
                
                val container = s.container
                container.launchQueue.homeCheck = ActivityBackingStateLambda
                InUseCheckHolder.launcherInFront = ActivityBackingStateLambda
                
                val container2 = s.container
                container2.launchQueue.onVisibilityChanged = { visible -> LauncherDispatchCallback(s, 0).invoke(visible) }
                
                val container3 = s.container
                s.applyLockState(container3.launchQueue.lockVisible)
                
                val container4 = s.container
                container4.launchQueue.scheduleRefresh()
                
                // restoring is always the opposite of the online check: offline gives settingsOpen
                // false and restoring true.
                s.settingsOpen = ConnectivityChecker.isOnline(s)
                s.restoring = !s.settingsOpen
                
                val container5 = s.container
                container5.widgetRegistry.pendingActivationCallbacks.add(s.appEventListener)
                
                // A failure from registerReceiver is swallowed, and because the assignment comes
                // after it, networkReceiver is then left unchanged.
                runCatching {
                    val receiver = LauncherActivity.NetworkChangeReceiver(s)
                    s.registerReceiver(receiver, IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION))
                    s.networkReceiver = receiver
                }
                
                val container7 = s.container
                container7.widgetStore.listeners.add(s.idleTimer2)
                
                val container8 = s.container
                container8.screenState.value.observers.add(s.deviceInfoListener)
                
                val container9 = s.container
                container9.desktopLayoutStore.refreshListeners.add(s.hideStatusRunner)
                
                (s.application as? LauncherApplication)?.startBackgroundInit()
                // A new single-thread executor is created on every run and given TaskRunnable kind
                // 21 with the context and activity.
                Executors.newSingleThreadExecutor().execute(TaskRunnable(c1, 21, s))
                // The startup sequence (time, weather, marquee, blocked apps, then the desktop,
                // sub-screen, keymap and network syncs) begins here.
                s.container.startupService.start()
            }
            else -> {
                val s = activity
                val c1 = context
                // updateReady runs on the calling thread; only its Boolean result is handed to the
                // UI thread.
                val update = HomeTopBar.updateReady(c1)
                s.runOnUiThread(WeatherCitySyncTask(0, s, update))
            }
        }
    }
}
