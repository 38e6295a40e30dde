/*
 * The launcher's clock: the device time plus the offset to the server time that the last server
 * time sync found (0 once the device clock itself was set). The offset is kept in the launcher
 * preferences, so every instance and a restarted launcher read the same corrected time.
 */
package net.pelnemex

import app.launcher.DesktopConfigStore

class ClockAdjuster(private val preferences: DesktopConfigStore) : Clock {
    override fun now(): Long = System.currentTimeMillis() + preferences.launcherPrefs.getLong("server_time_offset", 0L)

    /** Records a sync: serverTime is the corrected time now, offset its difference to the device clock. */
    fun update(serverTime: Long, offset: Long) {
        preferences.launcherPrefs.edit()
            .putLong("server_time_offset", offset)
            .putLong("server_time_synced_at", serverTime)
            .apply()
    }
}
