/*
 * What the launcher asks of its weather repository: choose the location, refresh the city list,
 * request a weather sync, and list the provinces with their cities.
 */
package weather

interface WeatherRepositoryContract {
    fun setLocation(locationId: String, cityName: String, provinceName: String)

    fun syncCities(force: Boolean)

    fun requestSync()

    fun getCities(): List<Province>
}
