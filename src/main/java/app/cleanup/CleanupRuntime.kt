/*
 * Runs a restart of the device for the reboot scheduler: the request records whether the desktop
 * is to be brought back afterwards, then caches are cleaned and the device rebooted through the
 * running scheduler's RebootTask. When the device did not reboot, recoverToDesktopSync hands the
 * still running app context to its listener and brings the launcher's home back.
 */
package app.cleanup

import android.content.Context

class CleanupRuntime private constructor(
    private val context: Context,
    private val onAppContextChanged: ((Context) -> Unit)?,
) {
    class Builder(private val context: Context) {
        private var listener: ((Context) -> Unit)? = null

        fun onAppContextChanged(listener: (Context) -> Unit): Builder = apply { this.listener = listener }

        fun build(): CleanupRuntime = CleanupRuntime(context.applicationContext ?: context, listener)
    }

    /** Returns only when the reboot could not be done. */
    fun runUpgradeRestartSync(request: UpgradeRestartRequest) {
        context.getSharedPreferences("xile_launcher", Context.MODE_PRIVATE).edit()
            .putBoolean("scheduled_reboot_recover_desktop", request.recoverDesktop)
            .apply()
        val scheduler = RestartScheduler.INSTANCE ?: return
        RebootTask(scheduler, 0).run()
    }

    fun recoverToDesktopSync(): Boolean {
        onAppContextChanged?.invoke(context)
        return DesktopRecoveryManager(context).recoverToDesktop()
    }
}

/** Why the device restarts, and whether the launcher's desktop is to be shown again after it. */
data class UpgradeRestartRequest(val reason: String, val recoverDesktop: Boolean)

/** Brings this launcher's home screen to the front. */
class DesktopRecoveryManager(context: Context) {
    private val appContext: Context = context.applicationContext ?: context

    fun recoverToDesktop(): Boolean {
        val intent = android.content.Intent(android.content.Intent.ACTION_MAIN)
            .addCategory(android.content.Intent.CATEGORY_HOME)
            .setPackage(appContext.packageName)
            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        return runCatching { appContext.startActivity(intent) }.isSuccess
    }
}
