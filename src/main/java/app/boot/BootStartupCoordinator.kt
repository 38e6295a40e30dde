/*
 * Gates and starts the boot startup app. The config store sits in addedFragments, the network
 * check in activeFragments and the application context in lastValue; launchBootStartupApp casts
 * them back.
 */
@file:Suppress("UNCHECKED_CAST")

package app.boot

import android.content.Context
import android.content.Intent
import app.launcher.DesktopConfigStore
import com.sydavex.launcher.core.log.Logger

/**
 * Tag for the Logger calls in launchBootStartupApp.
 */
private const val TAG = "BootStartupCoordinator"

class BootStartupCoordinator {

    /** The config store, set by the constructor and never reassigned. */
    @JvmField
    val addedFragments: Any?

    @JvmField
    var activeFragments: Any? = null

    @JvmField
    var lastValue: Any? = null

    /**
     * Keeps the application context rather than the one passed in; activeFragments later runs as a
     * () -> Boolean network check.
     */
    constructor(preferences: DesktopConfigStore, context: Context) {
        val isNetworkConnected = ServiceProvider(context, 0)
        addedFragments = preferences
        activeFragments = isNetworkConnected
        lastValue = context.applicationContext
    }

    /**
     * Launches the configured boot startup app while its pending flag is set.
     */
    fun launchBootStartupApp() {
        val prefs = addedFragments as DesktopConfigStore
        
        // In-app reboot recovery should never auto-open boot startup app.
        val launchedByInAppReboot = prefs.launcherPrefs.getBoolean("scheduled_reboot_recover_desktop", false)
        // The reboot flag is cleared at once so it affects only this one call.
        if (launchedByInAppReboot) {
            prefs.launcherPrefs.edit().putBoolean("scheduled_reboot_recover_desktop", false).apply()
        }

        // After an in-app reboot the pending launch is consumed and never performed.
        if (launchedByInAppReboot) {
            prefs.consumeBootStartupPending()
            return
        }

        val bootStartupPackage = prefs.getBootStartupPackage()
        // Nothing to launch when unset or when it names this app, so the pending state is
        // consumed.
        if (bootStartupPackage.isBlank() || bootStartupPackage == (lastValue as Context).packageName) {
            prefs.consumeBootStartupPending()
            return
        }
        // No pending launch means return without touching any state.
        if (!prefs.launcherPrefs.getBoolean("boot_startup_pending", false)) {
            return
        }
        // Offline returns without consuming the pending state, so a later call can still launch.
        if (!(activeFragments as () -> Boolean).invoke()) {
            Logger.d(TAG) { "Skip boot startup app for now: network not connected (offline)" }
            return
        }

        // Verify the app is installed
        val launchIntent = (lastValue as Context).packageManager.getLaunchIntentForPackage(bootStartupPackage)

        // A package with no launch intent is treated as not installed and the pending state is
        // consumed.
        if (launchIntent == null) {
            Logger.w(TAG) { "Launch intent for $bootStartupPackage not found, clearing pending flag" }
            prefs.consumeBootStartupPending()
            return
        }

        // Launch goes ahead only when consumeBootStartupPending returns true, and that call comes
        // before startActivity.
        if (!prefs.consumeBootStartupPending()) {
            return
        }

        // NEW_TASK is needed to start an activity from a non-activity context; runCatching
        // swallows any start failure and the result is discarded.
        runCatching {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            (lastValue as Context).startActivity(launchIntent)
            Logger.i(TAG) { "Successfully launched boot startup app: $bootStartupPackage" }
            true
        }.getOrDefault(false)
    }

}
