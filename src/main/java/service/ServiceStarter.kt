/*
 * Starts the launcher's background services at start-up (TaskRunnable kind 21): the start-up
 * sequence of the app container (time, weather, marquee and blocked-app syncs, then the deferred
 * registration and desktop syncs).
 */
package service

import android.content.Context
import com.sydavex.launcher.app.LauncherApplication

object ServiceStarter {
    fun start(context: Context) {
        (context.applicationContext as LauncherApplication).container.startupService.start()
    }
}
