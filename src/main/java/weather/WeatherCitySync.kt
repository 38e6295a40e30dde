/*
 * Holds the shared state for city-list syncing: a single-thread worker that runs submitted tasks
 * one at a time in order, and the flag that WeatherRepository.syncCities sets before submitting.
 */
package weather

import android.content.Context
import app.cloudpush.NamedThreadFactory
import app.launcher.DesktopConfigStore
import app.network.ApiClient
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class WeatherCitySync(
    val appContext: Context,
    val api: ApiClient,
    val preferences: DesktopConfigStore
) {
    val worker: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(12))
    val inFlight = AtomicBoolean(false)
}
