/*
 * Function object returning SystemClock.uptimeMillis, with one shared instance in the companion.
 */
package app.lockscreen

import android.os.SystemClock

class UptimeClock : () -> Long {
    override fun invoke(): Long = SystemClock.uptimeMillis()

    companion object {
        val instance: UptimeClock = UptimeClock()
    }
}
