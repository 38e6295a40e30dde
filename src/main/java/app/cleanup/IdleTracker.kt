/*
 * When the user last used the launcher (elapsedRealtime of the last key or touch), for the
 * idle checks of the scheduled reboot and the memory cleaner.
 */
package app.cleanup

import android.os.SystemClock

object IdleTracker {
    @Volatile
    var lastActivityAt: Long = SystemClock.elapsedRealtime()
}
