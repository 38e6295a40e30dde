/*
 * Runs on a background thread after a boot broadcast: waits up to 60 s, checking once a second,
 * for the network, then starts the pending boot startup app (which needs the network) on the
 * main thread.
 */
package app.boot

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.launcher.DesktopConfigStore
import app.wifi.connection.ConnectivityChecker

object BootNetworkWaiter {

    fun awaitNetworkAndRefresh(context: Context) {
        val appContext = context.applicationContext
        var waited = 0
        while (!ConnectivityChecker.isOnline(appContext)) {
            if (waited >= 60) return
            try {
                Thread.sleep(1_000L)
            } catch (_: InterruptedException) {
                return
            }
            waited++
        }
        Handler(Looper.getMainLooper()).post {
            val configStore = DesktopConfigStore(appContext)
            if (configStore.launcherPrefs.getBoolean("boot_startup_pending", false)) {
                BootStartupCoordinator(configStore, appContext).launchBootStartupApp()
            }
        }
    }
}
