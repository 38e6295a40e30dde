/*
 * Runnable whose mode picks one of three actions on a RestartScheduler. Mode 0 cleans caches and
 * reboots the device. Mode 1 clears the scheduler's pending flag and runs it asynchronously if it
 * has started. Any other mode triggers it with "refresh".
 */
package app.cleanup

import android.os.PowerManager
import app.boost.ShellExecutor
import app.launcher.callbacks.LogFormatter
import com.sydavex.launcher.core.log.Logger

class RebootTask(
    val scheduler: RestartScheduler,
    val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> performReboot(scheduler)
            1 -> {
                scheduler.pending.set(false)
                if (scheduler.started.get()) {
                    scheduler.runAsync()
                }
            }
            else -> scheduler.onTrigger("refresh")
        }
    }

    private fun performReboot(scheduler: RestartScheduler) {
        // Clean the cache first (best-effort), then reboot.
        runCatching {
            PreRebootCleaner(scheduler.context).cleanCacheRoots()
        }
        val context = scheduler.context
        // A result of 0 is PackageManager.PERMISSION_GRANTED. Only then is PowerManager.reboot
        // tried, and if it throws, control falls through to the shell path.
        if (context.checkCallingOrSelfPermission("android.permission.REBOOT") == 0) {
            val powerManager = context.getSystemService("power") as? PowerManager
            val rebooted = runCatching {
                powerManager?.reboot("scheduled")
                true
            }.getOrDefault(false)
            if (rebooted) {
                return
            }
        }

        // With root, "reboot" is tried first and "svc power reboot" second; the method returns on
        // the first exit code of 0.
        if (ShellExecutor.isRoot()) {
            val run1 = ShellExecutor.execute(4000L, "reboot", true)
            if (run1.exitCode == 0) return
            val run2 = ShellExecutor.execute(4000L, "svc power reboot", true)
            if (run2.exitCode == 0) return
        }

        // Neither the REBOOT permission nor a root shell rebooted the device.
        // The debug messages are evaluated but not emitted.
        if (Logger.isLoggable(3)) {
            "DeviceReboot".isBlank()
            val message = runCatching { "Scheduled reboot skipped: device has no reboot privilege" }
                .getOrElse { LogFormatter.appendFailure(it, StringBuilder("<log message evaluation failed: "), '>') }
        }
        // This line is reached only when every reboot path failed, so rebootRunning is cleared
        // here and stays set after a successful reboot call.
        scheduler.rebootRunning.set(false)
        if (Logger.isLoggable(3)) {
            "DeviceRestart".isBlank()
            val message = runCatching { "Reboot command failed; will not retry until tomorrow" }
                .getOrElse { LogFormatter.appendFailure(it, StringBuilder("<log message evaluation failed: "), '>') }
        }
    }
}
