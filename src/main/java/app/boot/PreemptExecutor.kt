/*
 * Brings the launcher activity to the front by trying three ways in order and stopping at the
 * first that reports success: an explicit intent, then the package's launch intent, then an am
 * start shell command. Success means only that the start request was handed off without error.
 * That is why the result is CommandSent rather than proof the launcher is visible.
 */
package app.boot

import android.content.Context
import android.content.Intent
import app.boost.ShellExecutor
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.core.log.Logger

class PreemptExecutor : PackageLookup {

    /**
     * Read only by the log message; the start paths do not use it.
     */
    private val profile = DeviceCapabilityProfile.create()

    override fun lookup(context: Context, reason: String): StartResult {
        if (Logger.isLoggable(2)) {
            // The message is only evaluated, it is not emitted
            TAG.isBlank()
            runCatching { "Executing bringLauncherToFront -> reason=$reason, profile=$profile" }
                .getOrElse { "<log message evaluation failed: $it>" }
        }
        if (startActivityDirect(context)) {
            return StartResult.CommandSent
        }
        if (startActivityViaLaunchIntent(context)) {
            return StartResult.CommandSent
        }
        if (startActivityViaRoot(context)) {
            return StartResult.CommandSent
        }
        // Reached only when all three paths returned false or threw.
        return StartResult.Failed()
    }

    private fun startActivityDirect(context: Context): Boolean {
        return try {
            // The flags let the start work from a non-activity context and reuse an existing
            // launcher task and top instance instead of stacking a new one.
            val intent = Intent(context, LauncherActivity::class.java)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                )
            context.startActivity(intent)
            true
        } catch (_: Throwable) {
            false
        }
    }

    private fun startActivityViaLaunchIntent(context: Context): Boolean {
        return try {
            // Null when the package declares no launch entry. In that case this path reports false
            // and the shell path runs next.
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                )
            }
            if (intent != null) {
                context.startActivity(intent)
                true
            } else {
                false
            }
        } catch (_: Throwable) {
            false
        }
    }

    private fun startActivityViaRoot(context: Context): Boolean {
        return try {
            val command = "am start -n ${context.packageName}/${LauncherActivity::class.java.name}"
            // With root the command goes through ShellExecutor with a 3,000 ms limit. Without root
            // it runs as an ordinary process, and this waits for it to exit and checks for code 0.
            val executed = if (ShellExecutor.isRoot()) {
                ShellExecutor.runAsRoot(3_000L, command).exitCode == 0
            } else {
                val process = Runtime.getRuntime().exec(command)
                try {
                    process.waitFor() == 0
                } finally {
                    ShellExecutor.release(process)
                }
            }
            executed
        } catch (_: Throwable) {
            false
        }
    }

    companion object {
        private const val TAG = "PreemptExecutor"
    }
}
