package prefs

import app.launcher.DesktopConfigStore

/** The cached weather that the home top bar shows, read from the launcher preferences. */
class LauncherPreferences(private val store: DesktopConfigStore) {
    fun weatherText(): String {
        val temp = store.launcherPrefs.getString("weather_temp", "") ?: ""
        val condition = store.launcherPrefs.getString("weather_condition", "") ?: ""
        return listOf(if (temp.isBlank() || temp.endsWith("°")) temp else "$temp°", condition)
            .filter { it.isNotBlank() }.joinToString(" ")
    }

    fun weatherUpdatedAt(): Long = store.launcherPrefs.getLong("weather_last_sync_success", 0L)

    fun weatherCode(): String = store.launcherPrefs.getString("weather_condition_code", "") ?: ""
}
