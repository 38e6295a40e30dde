/*
 * A province of the weather city catalogue with its cities.
 */
package weather

data class Province(
    val name: String,
    val cities: List<ChinaCity>,
)
