/*
 * Runs one of several launcher-activity actions chosen by an integer code, so a single Runnable
 * type can be posted for each of them. Each action is a private extension on LauncherActivity that
 * reads activity state and the app container. Most actions start with guards, such as the activity
 * being alive or lateinit properties being assigned, and return early when one fails.
 * onNetworkAvailable is the largest path. It reschedules the retry scheduler and starts
 * registration, lock, cleanup and time-sync work. It then either loads local screensavers or
 * refreshes the desktop, depending on the registration state.
 */
package app.launcher.callbacks

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import app.background.BackgroundTask
import app.lockscreen.DeviceLockTask
import app.numeric.isActivityAlive
import app.desktop.ResultIgnoringLambda
import app.screensaver.ScreensaverManager
import app.tasks.TaskRunnable
import app.wifi.connection.ConnectivityChecker
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.core.log.Logger
import com.sydavex.launcher.domain.LauncherScreen

class LauncherTask(
    val activity: LauncherActivity,
    val category: Int
) : Runnable {
    override fun run() {
        with(activity) {
            // Codes 7 (2.5 s after the first home is deferred) and 10 (after the first frame)
            // both run runPostStartSetup, which acts once. Any code outside 0–10, negatives
            // included, starts the screensaver.
            when (category) {
                0 -> this.restoreFocus()
                1 -> this.bindCurrentDesktop()
                2 -> this.applyPendingLayout()
                3 -> this.retryHomeAttach()
                4 -> this.onNetworkAvailable()
                5 -> this.refreshStatusBar()
                6 -> this.markOfflineIfDisconnected()
                7 -> this.runPostStartSetup()
                8 -> this.requestOverlayPermission()
                9 -> this.resumeAfterNetwork()
                10 -> this.runPostStartSetup()
                else -> this.startScreensaver()
            }
        }
    }
}

/** Returns false when reading a lateinit property throws because it was never assigned. */
private inline fun isPropertySet(read: () -> Any): Boolean =
    try {
        // The value is discarded; only whether the read throws matters, and other exception types
        // still propagate.
        read()
        true
    } catch (e: UninitializedPropertyAccessException) {
        false
    }

private inline fun logLazily(priority: Int, tag: String, message: () -> Any?) {
    // The message lambda runs only when this priority is loggable, so building the string costs
    // nothing otherwise; runCatching stops a throwing lambda from escaping.
    if (Logger.isLoggable(priority)) {
        // The message is evaluated but no sink receives it.
        runCatching { message()?.toString() ?: "" }
            .getOrElse { "<log message evaluation failed: ${it.message}>" }
    }
}

private fun LauncherActivity.restoreFocus() {
    // Acts only when nothing in the window has focus, and then prefers the settings screen if it
    // is attached and shown.
    if (window.decorView.findFocus() == null) {
        val screen = settingsScreen
        if (screen != null && screen.isAttachedToWindow && screen.isShown) {
            val firstItem = screen.contentHost.getChildAt(0)
            // In detail mode the first child of contentHost takes focus. When that container
            // is empty, or outside detail mode, the sidebar does.
            if (screen.detailOpen && firstItem != null) {
                screen.focusPanel(firstItem)
            } else {
                screen.sidebar.requestFocus()
            }
        } else {
            defaultFocusView?.requestFocus()
        }
    }
}

private fun LauncherActivity.bindCurrentDesktop() {
    refreshHome()
    // The home on screen is drawn again when the weather it shows has changed; the first report is
    // only noted. Under another screen the home is left alone (showHome draws it anew on return).
    if (controller.state.screen != LauncherScreen.HOME) return
    val weather = controller.state.desktopState.weather
    if (lastSettings != null && weather != lastSettings) homeScreen?.refresh()
    lastSettings = weather
}

private fun LauncherActivity.retryHomeAttach() {
    // Retries only while the activity is alive, on the HOME screen, with an attach still pending.
    if (!isFinishing && !isDestroyed && pendingHomeAttach != null && currentScreen == LauncherScreen.HOME) {
        val view = homeView
        // An identity check: if homeView already sits directly under scaler, the attach succeeded,
        // so the pending attach is cleared and no retry is posted.
        if (view != null && view.parent === scaler) {
            pendingHomeAttach = null
            return
        }
        // Once shouldRetryHomeAttach returns false, the pending attach is dropped; otherwise
        // homeAttachRetry is posted to run on a later pass.
        if (!shouldRetryHomeAttach()) {
            pendingHomeAttach = null
        } else {
            window.decorView.post(homeAttachRetry)
        }
    }
}

private fun LauncherActivity.onNetworkAvailable() {
    // container is lateinit; the check avoids UninitializedPropertyAccessException when this runs
    // before setup has assigned it.
    if (!isActivityAlive() || !isPropertySet { container }) {
        return
    }
    // One-shot flag: it suppresses exactly one network callback and is then cleared.
    if (skipNextNetworkRefresh) {
        skipNextNetworkRefresh = false
        return
    }
    // A missing service, or an active network that is absent or not connected, ends the pass with
    // no work done.
    val manager = applicationContext.getSystemService("connectivity") as? ConnectivityManager ?: return
    val networkInfo = manager.activeNetworkInfo
    if (networkInfo == null || !networkInfo.isConnected) {
        return
    }
    // Read before any of the work below, so the branch at the end uses the state from the start of
    // this pass.
    val registered = container.itemRepository.isActivated()
    val retryScheduler = container.appUpdater
    // Locked on the scheduler itself. Unless it is suspended, a new run with delay 0 is scheduled
    // only when there is no pending task or cancel(false) on it returns true; otherwise the
    // existing task is left alone.
    synchronized(retryScheduler) {
        if (!retryScheduler.paused) {
            val pending = retryScheduler.pendingTask
            if (pending == null || pending.cancel(false)) {
                retryScheduler.scheduleRetry(0L)
            }
        }
    }
    container.widgetRegistry.startRegistration()
    // Pending remote install and uninstall commands are fetched and run in the background.
    val appCommands = container.appCommands
    appCommands.executor.execute(BackgroundTask(15, appCommands))
    val lockController = container.launchQueue
    lockController.executor.execute(DeviceLockTask(lockController, 0))
    container.notificationHelper.start()
    val cleaner = container.backgroundTasks
    cleaner.start()
    container.updateScheduler.requestSync()
    // Unregistered devices load local screensavers; registered ones refresh the desktop, with both
    // callbacks tagged 1.
    if (!registered) {
        ScreensaverManager.loadConfigAsync(container.preferences, ResultIgnoringLambda.listSink, this)
    } else {
        container.bootStartupTrigger.refresh(
            LauncherSupplierAction(this, 1),
            LauncherDispatchCallback(this, 1)
        )
    }
    // iconCache (the boot-startup coordinator) is lateinit too. Pending boot work runs only when it is assigned and the
    // boot_startup_pending preference is true, and this code does not clear that flag.
    if (isPropertySet { iconCache } &&
        container.preferences.launcherPrefs.getBoolean("boot_startup_pending", false)
    ) {
        iconCache.launchBootStartupApp()
    }
}

private fun LauncherActivity.markOfflineIfDisconnected() {
    if (isActivityAlive() && !ConnectivityChecker.isOnline(this)) {
        container.preferences.markNetworkLost()
    }
}

private fun LauncherActivity.requestOverlayPermission() {
    if (!isActivityAlive() || !isPropertySet { controller } || screensaverView != null || deviceLockOverlay?.isShown == true) {
        return
    }
    val announcement = controller.state.desktopState.marquee.textMarquee
    val preferences = container.preferences
    val displayScope = announcement.displayScope
    // Only announcements whose displayScope is "global" need the overlay permission.
    if (displayScope != "global") {
        return
    }
    val sdkInt = Build.VERSION.SDK_INT
    // Below API 23 overlay permission needs no runtime grant, and short-circuiting keeps
    // canDrawOverlays, which exists only from API 23, from being called there.
    if (sdkInt < 23 || Settings.canDrawOverlays(this)) {
        return
    }
    val prefs = preferences.launcherPrefs
    if (prefs.getBoolean("overlay_permission_prompted", false)) {
        logLazily(2, "OverlayPermission") { "overlay already prompted, skip jump" }
        return
    }
    // The flag is written before the settings screen opens, so the user is prompted at most once,
    // even if the launch fails or the permission is declined.
    prefs.edit().putBoolean("overlay_permission_prompted", true).apply()
    if (sdkInt >= 23) {
        try {
            Toast.makeText(
                this,
                "\u5168\u5c40\u516c\u544a\u9700\u8981\u300c\u663e\u793a\u5728\u5176\u4ed6\u5e94\u7528\u4e0a\u5c42\u300d\u6743\u9650",
                Toast.LENGTH_SHORT
            ).show()
            startActivity(
                Intent(
                    "android.settings.action.MANAGE_OVERLAY_PERMISSION",
                    Uri.parse("package:$packageName")
                )
            )
            logLazily(2, "OverlayPermission") { "opened ACTION_MANAGE_OVERLAY_PERMISSION" }
        } catch (e: Throwable) {
            logLazily(3, "OverlayPermission") { "open overlay settings failed: ${e.message}" }
            try {
                val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                intent.data = Uri.parse("package:$packageName")
                startActivity(intent)
            } catch (ignored: Throwable) {
            }
        }
    }
}

private fun LauncherActivity.resumeAfterNetwork() {
    // Acts only while awaitingNetwork is set and the active network is connected.
    if (isActivityAlive() && isPropertySet { container } && awaitingNetwork) {
        val manager = applicationContext.getSystemService("connectivity") as? ConnectivityManager
        if (manager != null) {
            val networkInfo = manager.activeNetworkInfo
            if (networkInfo != null && networkInfo.isConnected) {
                onNetworkRestored()
            }
        }
    }
}

private fun LauncherActivity.startScreensaver() {
    // Starts only when no splash dialog is open; showScreensaverIfIdle checks the rest.
    if (activeDialog == null) {
        showScreensaverIfIdle()
    }
}
