/*
 * Supplies milliseconds since boot, falling back to wall-clock time if that call throws.
 */
package app.boot

import android.os.SystemClock

val ElapsedRealtimeProvider: () -> Long = {
    try {
        SystemClock.elapsedRealtime()
    } catch (_: Throwable) {
        System.currentTimeMillis()
    }
}
