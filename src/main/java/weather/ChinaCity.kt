/*
 * Immutable city entry pairing display and short names with location id and adcode.
 */
package weather

data class ChinaCity(
    val name: String,
    val locationId: String,
    val adcode: String,
    val shortName: String
)
