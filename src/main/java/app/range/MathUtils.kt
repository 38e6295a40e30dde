/*
 * Small range and clamping helpers for Int, Long and Float; the coerce variants throw
 * IllegalArgumentException when the minimum exceeds the maximum, before the value is checked.
 */
package app.range

/**
 * Excludes to, e.g. 3.until(6) is 3..5; Int.MIN_VALUE gives an empty range because to - 1 would
 * overflow.
 */
internal fun Int.until(to: Int): IntRange =
    if (to <= Int.MIN_VALUE) IntRange.EMPTY else IntRange(this, to - 1)

/**
 * Raises any value below 80 to 80, e.g. 50 becomes 80.
 */
internal fun Int.atLeast80(): Int = if (this < 80) 80 else this

internal fun Long.atLeast(minimumValue: Long): Long = if (this < minimumValue) minimumValue else this

/**
 * For example 120L.intCoerceIn(0L, 100L) returns 100 and -5L returns 0.
 */
internal fun Long.intCoerceIn(minimumValue: Long, maximumValue: Long): Long {
    if (minimumValue > maximumValue) {
        throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    }
    return when {
        this < minimumValue -> minimumValue
        this > maximumValue -> maximumValue
        else -> this
    }
}

internal fun Long.atMost(maximumValue: Long): Long = if (this > maximumValue) maximumValue else this

internal fun Float.atLeast(minimumValue: Float): Float = if (this < minimumValue) minimumValue else this

internal fun Float.intCoerceIn(minimumValue: Float, maximumValue: Float): Float {
    if (minimumValue > maximumValue) {
        throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    } else if (this < minimumValue) {
        return minimumValue
    } else return if (this > maximumValue) maximumValue else this
}

internal fun Float.intAtMost(maximumValue: Float): Float = if (this > maximumValue) maximumValue else this

internal fun Int.intCoerceIn(minimumValue: Int, maximumValue: Int): Int {
    if (minimumValue > maximumValue) {
        throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    } else if (this < minimumValue) {
        return minimumValue
    } else return if (this > maximumValue) maximumValue else this
}

/**
 * The new step keeps the receiver's direction and is negated when the receiver steps downward;
 * zero or negative steps throw.
 */
internal fun IntRange.step(step: Int): IntProgression {
    if (step > 0) {
        return IntProgression(this.first, this.last, if (this.step > 0) step else -step)
    }
    throw IllegalArgumentException("Step must be positive, was: $step.")
}
