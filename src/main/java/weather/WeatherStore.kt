/*
 * Persists the latest weather reading in the launcher preferences and rebuilds it on demand.
 * applyRemote checks an incoming RemoteWeatherSnapshot, compares it with the stored values, and
 * writes every field in one editor batch. It then calls each registered observer if a compared
 * field differed. loadWeather reads the same keys back into a WeatherSnapshot and fills defaults
 * for keys never written.
 */
package weather

import app.launcher.DesktopConfigStore
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.collections.C_2

class WeatherStore(private val preferences: DesktopConfigStore) {
    /**
     * Callbacks run synchronously on the thread calling applyRemote. The copy-on-write set lets
     * observers be added or removed while a notification iterates, and it holds the same lambda
     * instance only once.
     */
    val observers = CopyOnWriteArraySet<() -> Any?>()

    /**
     * Region falls back to the chosen location name when blank. Humidity reads -1 and stale reads
     * true until applyRemote has stored them.
     */
    fun loadWeather(): WeatherSnapshot =
        WeatherSnapshot(
            temperature = preferences.weatherTemp,
            condition = C_2.e(preferences.weatherConditionCode, preferences.weatherCondition),
            region = preferences.weatherRegion.ifBlank { preferences.weatherLocationName },
            conditionCode = preferences.weatherConditionCode,
            observedAt = preferences.launcherPrefs.getString("weather_observed_at", "") ?: "",
            stale = preferences.launcherPrefs.getBoolean("weather_stale", true),
            attribution = preferences.launcherPrefs.getString("weather_attribution", "和风天气") ?: "和风天气",
            publicIp = preferences.getNetworkPublicIp(),
            feelsLike = preferences.weatherFeelsLike,
            humidity = preferences.launcherPrefs.getInt("weather_humidity", -1)
        )

    fun applyRemote(remote: RemoteWeatherSnapshot) {
        // Snapshots missing temperature, condition or region are ignored entirely, so nothing is
        // written and no observer fires.
        val previousLoaded = remote.temperature.isNotBlank() && remote.condition.isNotBlank() && remote.region.isNotBlank()
        if (!previousLoaded) return
        // Computed before the edit below, because afterwards the stored values equal the remote
        // ones. observedAt, stale and attribution are not compared, so a snapshot differing only
        // in observedAt is stored without notifying anyone.
        val changed = remote.temperature != preferences.weatherTemp
            || remote.condition != preferences.weatherCondition
            || remote.conditionCode != preferences.weatherConditionCode
            || remote.region != preferences.weatherRegion
            || remote.feelsLike != preferences.weatherFeelsLike
            || remote.humidity != preferences.launcherPrefs.getInt("weather_humidity", -1)
        // All fields are written in a single editor batch committed by one apply().
        preferences.launcherPrefs.edit()
            .putString("weather_temp", remote.temperature)
            .putString("weather_condition", remote.condition)
            .putString("weather_condition_code", remote.conditionCode)
            .putString("weather_region", remote.region)
            .putString("weather_observed_at", remote.observedAt)
            .putBoolean("weather_stale", remote.stale)
            .putString("weather_attribution", remote.attribution)
            .putString("weather_feels_like", remote.feelsLike)
            .putInt("weather_humidity", remote.humidity)
            .apply()
        if (changed) {
            observers.forEach { it() }
        }
    }
}
