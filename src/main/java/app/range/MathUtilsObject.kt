package app.range

/**
 * Clamping and range helpers for callers that name them on one object; clamp, like
 * androidx.core.math.MathUtils.clamp, never throws for a minimum above the maximum.
 */
object MathUtils {
    @JvmStatic
    fun until(from: Int, to: Int): kotlin.ranges.IntRange = from until to

    @JvmStatic
    fun clamp(value: Int, min: Int, max: Int): Int = if (value < min) min else if (value > max) max else value

    @JvmStatic
    fun clamp(value: Long, min: Long, max: Long): Long = if (value < min) min else if (value > max) max else value

    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float): Float = if (value < min) min else if (value > max) max else value

    @JvmStatic
    fun clamp(value: Double, min: Double, max: Double): Double = if (value < min) min else if (value > max) max else value

    @JvmStatic
    fun atLeast(value: Float, minimum: Float): Float = if (value < minimum) minimum else value

    @JvmStatic
    fun coerceAtMost(value: Float, maximum: Float): Float = if (value > maximum) maximum else value
}
