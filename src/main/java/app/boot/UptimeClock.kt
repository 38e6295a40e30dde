/*
 * Default clock for BootWindow, returning SystemClock.uptimeMillis.
 */
package app.boot

import android.os.SystemClock

object UptimeClock : () -> Long {
    override fun invoke(): Long = SystemClock.uptimeMillis()
}
