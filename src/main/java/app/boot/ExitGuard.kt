/*
 * Remembers the most recent exit and reports whether more than 3,000 ms have passed since it, on
 * the injected clock. ExitGuardHolder lazily creates one shared instance.
 */
package app.boot

import com.sydavex.launcher.platform.boot.ExitReason

class ExitGuard(private val timeProvider: () -> Long = ClockTimeProvider) {

    @Volatile
    var lastExit: ExitGuardRecord? = null
        private set

    fun isCooldownElapsed(now: Long = timeProvider.invoke()): Boolean {
        val lastExit = lastExit
        // For example, an exit at 10,000 with now at 13,000 is still cooling down; 13,001 is
        // elapsed.
        return lastExit == null || now - lastExit.timestampRealtime > 3_000L
    }

    fun recordExit(reason: ExitReason, targetPackage: String?) {
        lastExit = ExitGuardRecord(reason, timeProvider.invoke(), targetPackage)
    }

    object ExitGuardHolder {
        private val instance: ExitGuard by lazy { ExitGuard() }

        fun get(): ExitGuard = instance
    }
}
