/*
 * Watches connectivity broadcasts through a receiver registered on the application context.
 * register() keeps a volatile flag, so repeated calls register only once. A failed registration
 * leaves the flag unset, which lets a later call try again. When the network becomes connected,
 * the receiver launches the boot startup app if boot_startup_pending is set (BootCompletedReceiver
 * sets a key of that name) and asks the live LauncherActivity to post a decor check.
 */
package com.sydavex.launcher.platform.boot

import app.launcher.DesktopConfigStore
import app.boot.BootStartupCoordinator
import app.numeric.isActivityAlive
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.core.log.Logger

/**
 * Process-level connectivity monitor. Once the network is connected it resumes a pending
 * boot startup and rechecks the live launcher activity.
 */
class SystemTriggerMonitor(private val appContext: Context) {

    @Volatile
    private var registered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            val action = intent?.action ?: return
            when (action) {
                ConnectivityManager.CONNECTIVITY_ACTION -> {
                    // The broadcast may carry no network info, and in that case the current active
                    // network from ConnectivityManager is used instead.
                    var info = intent.getParcelableExtra<NetworkInfo>(
                        ConnectivityManager.EXTRA_NETWORK_INFO
                    )
                    if (info == null) {
                        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE)
                            as? android.net.ConnectivityManager
                        info = cm?.activeNetworkInfo
                    }
                    // Null info counts as disconnected, and disconnection triggers nothing.
                    val connected = info?.isConnected == true
                    if (connected) {
                        val configStore = DesktopConfigStore(appContext)
                        // The boot startup app is launched only while the pending flag is set.
                        if (configStore.launcherPrefs.getBoolean("boot_startup_pending", false)) {
                            BootStartupCoordinator(configStore, appContext).launchBootStartupApp()
                        }
                        // 网络就绪 → 在当前存活的 LauncherActivity 上补一次 decor 检查
                        val ref = LauncherActivity.ActivityAccess.getActiveInstance()
                        // The decor check is posted only when an active instance exists and
                        // isActivityAlive accepts it.
                        ref?.takeIf { it.isActivityAlive() }?.postDecorCheck()
                    }
                }
            }
        }
    }

    fun register() {
        if (registered) return
        val filter = IntentFilter().apply {
            addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        }
        runCatching {
            // API 33 and later pass the exported flag, while older releases use the plain
            // registerReceiver call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(
                    receiver,
                    filter,
                    Context.RECEIVER_EXPORTED
                )
            } else {
                appContext.registerReceiver(receiver, filter)
            }
            // The flag is set only after registration returns without throwing, so a failure lets
            // a later register() retry.
            registered = true
            logIfLoggable(2, "SystemTriggerMonitor") { "Registered process-level connectivity monitor" }
        }.onFailure { e ->
            logIfLoggable(3, "SystemTriggerMonitor") { "Failed to register system trigger monitor: ${e.message}" }
        }
    }

}

/**
 * Evaluates the log message only when [level] is enabled; an evaluation failure is turned
 * into a failure notice. The text is not written out here.
 */
private inline fun logIfLoggable(level: Int, tag: String, message: () -> Any?) {
    // The level check comes first, so the message lambda is never evaluated when logging is
    // disabled.
    if (!Logger.isLoggable(level)) return
    tag.isBlank()
    runCatching { message()?.toString() ?: "" }
        .getOrElse { "<log message evaluation failed: ${it.message}>" }
}
