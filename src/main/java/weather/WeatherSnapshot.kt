/*
 * Holds one weather reading as display strings plus flags, and checks whether it can be shown; by
 * default a snapshot counts as cached and not stale, with humidity -1.
 */
package weather

data class WeatherSnapshot(
    val temperature: String,
    val condition: String,
    val region: String,
    val fromCache: Boolean = true,
    val conditionCode: String = "",
    val observedAt: String = "",
    val stale: Boolean = false,
    val attribution: String = "天气数据来自设备本地天气提供者",
    val publicIp: String = "",
    val feelsLike: String = "",
    val humidity: Int = -1
) {
    val isValid: Boolean
        get() {
            // Valid when the temperature holds a digit and the condition is neither blank nor the placeholder.
            val temp = temperature.filter { it.isDigit() }
            // "-3°" keeps "3" and passes; "--" keeps nothing and fails.
            val hasValidTemp = temp.isNotEmpty()
            val hasValidCondition = condition.trim().isNotEmpty() && condition.trim() != "天气待更新"
            return hasValidTemp && hasValidCondition
        }
}
