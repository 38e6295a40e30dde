/*
 * The application class that the manifest names. It records when the process started, builds the
 * AppContainer once per process (on a background thread at start, or on first use, whichever comes
 * first), and registers the process-wide receivers when LauncherSetupTask asks for the background
 * initialisation.
 */
package com.sydavex.launcher.app

import android.app.Application
import android.os.SystemClock
import app.boot.StartupTask
import app.launcher.callbacks.AppContainer
import app.launcher.callbacks.LauncherInitTask
import java.util.concurrent.atomic.AtomicBoolean
import platform.time.SystemTimeSyncManager

class LauncherApplication : Application() {

    @Volatile
    private var builtContainer: AppContainer? = null

    private val backgroundStarted = AtomicBoolean(false)

    /** The app-wide services; a read before the start-up build finishes builds them itself. */
    val container: AppContainer
        get() = builtContainer ?: initializeContainer(this)

    /** The container once it is built, otherwise null; never builds it. */
    fun containerOrNull(): AppContainer? = builtContainer

    override fun onCreate() {
        super.onCreate()
        startElapsedTime = SystemClock.elapsedRealtime()
        Thread(LauncherInitTask(this, 1), "LauncherInit").start()
    }

    /** Runs once: time-change and connectivity receivers for the whole process, and the start-up tasks. */
    fun startBackgroundInit() {
        if (!backgroundStarted.compareAndSet(false, true)) return
        SystemTimeSyncManager.registerTimeChangeReceiver(this)
        container.systemTriggerMonitor.register()
        // The default-home lock (root shell) and the cached app catalog load run off the main thread.
        Thread({ StartupTask(this, 0).run(); StartupTask(this, 1).run() }, "LauncherStartup").start()
    }

    companion object {
        /** SystemClock.elapsedRealtime() when the process started. */
        @Volatile
        @JvmStatic
        var startElapsedTime: Long = 0L

        const val DEFAULT_MODE = 0

        /** Builds the container if no thread has yet, and returns the one container. */
        @JvmStatic
        fun initializeContainer(app: LauncherApplication): AppContainer = synchronized(app) {
            app.builtContainer ?: AppContainer(app).also { app.builtContainer = it }
        }
    }
}
