/*
 * Holds a not-modified flag together with a version string and JSON text.
 */
package weather

data class WeatherCitiesResult(
    val notModified: Boolean,
    val version: String,
    val json: String
)
