/*
 * Returns milliseconds since boot, or wall-clock time if the boot clock throws.
 */
package app.boot

import android.os.SystemClock

val ClockTimeProvider: () -> Long = {
    try {
        SystemClock.elapsedRealtime()
    } catch (_: Throwable) {
        System.currentTimeMillis()
    }
}
