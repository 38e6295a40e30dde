/*
 * Checks whether this app is the resolved home-screen handler and, if not, tries to make it so
 * through root shell commands. The check runs before and after the attempt. Only the log message
 * records the outcome; callers get nothing back.
 */
package app.boot

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import app.boost.ShellExecutor
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.core.log.Logger

object DefaultHomeManager {

    fun ensureDefaultHome(context: Context) {
        if (isDefaultHome(context)) {
            if (Logger.isLoggable(1)) {
                // The message is only evaluated, it is not emitted
                TAG.isBlank()
                runCatching { "Current launcher is already default home activity" }
                    .getOrElse { "<log message evaluation failed: $it>" }
            }
            return
        }
        // Component in package/class form, as the shell commands expect.
        val component = "${context.packageName}/${LauncherActivity::class.java.name}"
        if (Logger.isLoggable(2)) {
            TAG.isBlank()
            runCatching { "Current launcher is not default home, attempting to lock: $component" }
                .getOrElse { "<log message evaluation failed: $it>" }
        }
        val root = ShellExecutor.isRoot()
        // Without root no command is attempted and result stays null. With root the cmd form is
        // tried first and the pm form only if that exits non-zero, each limited to 3,000 ms.
        val result = if (root) {
            val outcome = ShellExecutor.runAsRoot(3_000L, "cmd package set-home-activity $component")
            if (outcome.exitCode == 0) outcome else ShellExecutor.runAsRoot(3_000L, "pm set-home-activity $component")
        } else {
            null
        }
        // True only when the last command run exited with 0.
        val commandExecuted = result?.let { it.exitCode == 0 } ?: false
        val isDefault = isDefaultHome(context)
        if (Logger.isLoggable(2)) {
            TAG.isBlank()
            runCatching { "ensureDefaultHome finished -> commandExecuted=$commandExecuted, isDefaultHome=$isDefault" }
                .getOrElse { "<log message evaluation failed: $it>" }
        }
    }

    fun isDefaultHome(context: Context): Boolean {
        return try {
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            // Compares the package of the activity the home intent resolves to. Any exception
            // counts as not being the default.
            val info = context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            info?.activityInfo?.packageName == context.packageName
        } catch (_: Throwable) {
            false
        }
    }

    private const val TAG = "DefaultHomeManager"
}
