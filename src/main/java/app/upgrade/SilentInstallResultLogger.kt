/*
 * Singleton callback of type (Boolean, String) -> Unit for silent-install outcomes; it only checks
 * Logger.isLoggable and hands nothing back to its caller.
 */
package app.upgrade

import com.sydavex.launcher.core.log.Logger

/**
 * Receives silent-install results (success flag and message).
 */
object SilentInstallResultLogger : (Boolean, String) -> Unit {

    override fun invoke(success: Boolean, message: String) {
        if (Logger.isLoggable(2)) {
            // The log message is built but not emitted.
            "Silent upgrade install result: success=" + success + ", msg=" + message
        }
    }
}
