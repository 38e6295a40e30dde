package weather

/** Whether cached weather can be shown: it has text and was synced at least once. */
object WeatherState {
    fun isValid(text: String, updatedAt: Long): Boolean = text.isNotBlank() && updatedAt > 0L
}
