/*
 * The server-corrected clock. ServerTimeSync hands each sync result to update, which keeps the
 * offset between server and device time and caches it in the launcher preferences, so a later
 * start (or a failed sync) uses the last known offset.
 */
package net.pelnemex

import app.launcher.DesktopConfigStore

class ClockAdjuster(private val preferences: DesktopConfigStore) : Clock {
    @Volatile
    private var offsetMillis = preferences.launcherPrefs.getLong(KEY_OFFSET, 0L)

    override fun now(): Long = System.currentTimeMillis() + offsetMillis

    /** serverMillis is the estimated server time at the end of the sync; offset is server − device. */
    fun update(serverMillis: Long, offset: Long) {
        offsetMillis = offset
        preferences.launcherPrefs.edit().putLong(KEY_OFFSET, offset).apply()
    }

    private companion object {
        const val KEY_OFFSET = "server_time_offset_ms"
    }
}
