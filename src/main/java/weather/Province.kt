package weather

/** A province of the weather city catalog with its cities. */
data class Province(
    val name: String,
    val cities: List<ChinaCity>
)
