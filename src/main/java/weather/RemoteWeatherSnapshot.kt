/*
 * Immutable weather reading that WeatherStore.applyRemote checks and writes field by field into
 * preferences.
 */
package weather

data class RemoteWeatherSnapshot(
    val temperature: String,
    val condition: String,
    val conditionCode: String,
    val region: String,
    val observedAt: String,
    val stale: Boolean,
    val attribution: String,
    val feelsLike: String,
    val humidity: Int
)
