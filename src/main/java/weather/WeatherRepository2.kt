/*
 * Implements WeatherRepositoryContract by writing location choices to preferences and handing sync
 * work to executors owned by WeatherRepository3 and WeatherCitySync. setLocation stores the trimmed
 * selection and then calls requestSync. requestSync stamps the attempt time and submits a
 * BackgroundTask carrying a fresh generation number and the stored location id. syncCities submits
 * a city sync task only when none is flagged as running, and getCities reads through
 * ChinaCityCatalog.
 */
package weather

import app.ui.tasks.BackgroundTask
import app.launcher.DesktopConfigStore
import app.launcher.callbacks.WeatherCitySyncTask

class WeatherRepository2(
    private val preferences: DesktopConfigStore,
    val weatherProvider: WeatherStore,
    private val weatherSync: WeatherRepository3,
    private val weatherCitySync: WeatherCitySync
) : WeatherRepositoryContract {

    /**
     * The attempt timestamp is zeroed here, then set to the current time by the requestSync call
     * that follows.
     */
    override fun setLocation(locationId: String, cityName: String, provinceName: String) {
        preferences.launcherPrefs.edit()
            .putString("weather_location_id", locationId.trim())
            .putString("weather_location_name", cityName.trim())
            .putString("weather_location_province", provinceName.trim())
            .putLong("weather_last_sync_attempt", 0L)
            .apply()
        requestSync()
    }

    override fun syncCities(force: Boolean) {
        // Only one city sync runs at a time.
        if (weatherCitySync.inFlight.compareAndSet(false, true)) {
            weatherCitySync.worker.execute(WeatherCitySyncTask(3, weatherCitySync, force))
        }
    }

    override fun requestSync() {
        // Record the attempt and queue a sync for the current location.
        val now = weatherSync.clock.now()
        weatherSync.refreshing.set(true)
        weatherSync.preferences.launcherPrefs.edit().putLong("weather_last_sync_attempt", now).apply()
        val locationId = weatherSync.preferences.weatherLocationId
        // Each request gets a strictly increasing generation, passed to the task together with the
        // location id read just before.
        val generation = weatherSync.requestCount.incrementAndGet()
        weatherSync.executor.execute(BackgroundTask(weatherSync, generation, locationId))
    }

    /** Drops the sync in flight: its result no longer counts and the refreshing flag clears. */
    fun stopRefresh() {
        weatherSync.requestCount.incrementAndGet()
        weatherSync.refreshing.set(false)
    }

    /**
     * Passes no context, so the bundled fallback depends on ChinaCityCatalog.appContext having
     * been set.
     */
    override fun getCities(): List<Province> =
        ChinaCityCatalog.getCities(preferences, null)
}
