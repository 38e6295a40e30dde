/*
 * Parses decimal strings into Int or Long without throwing. Empty, sign-only, non-digit and
 * out-of-range input gives null. The Float parser checks a pattern first and only then calls
 * Float.parseFloat.
 */
@file:JvmName("n_2")

package kotlin.text

/**
 * Parses the string contents as a signed decimal integer value,
 * or returns null if it is not a valid representation of an Int.
 */
public fun String.b(): Int? {
    b_2.a(10)
    val length = this.length
    if (length == 0) return null

    val start: Int
    val isNegative: Boolean
    val limit: Int

    val firstChar = this[0]
    // Any character that sorts below '0' is treated as a possible sign, but only '-' and '+' are
    // accepted, so " 5" returns null.
    if (firstChar < '0') {
        // A leading sign needs at least one digit after it.
        if (length == 1) return null
        start = 1
        if (firstChar == '-') {
            isNegative = true
            // Only a negative number can reach Int.MIN_VALUE, because positive results are negated
            // at the end and must stay within -Int.MAX_VALUE.
            limit = Int.MIN_VALUE
        } else if (firstChar == '+') {
            isNegative = false
            limit = -Int.MAX_VALUE
        } else {
            return null
        }
    } else {
        start = 0
        isNegative = false
        limit = -Int.MAX_VALUE
    }

    // The value is accumulated negatively so that Int.MIN_VALUE parses without overflow.
    val limitForMaxRadix = -59652323
    var limitBeforeMul = limitForMaxRadix
    var result = 0
    for (i in start until length) {
        val digit = Character.digit(this[i].code, 10)
        if (digit < 0) return null
        // Past the coarse bound, the exact bound limit/10 is computed once. A result still below
        // it would pass limit once multiplied by 10. For example, "2147483648" reaches -214748364
        // after nine digits and then fails the check at the next step.
        if (result < limitBeforeMul) {
            if (limitBeforeMul == limitForMaxRadix) {
                limitBeforeMul = limit / 10
                if (result < limitBeforeMul) return null
            } else {
                return null
            }
        }
        result *= 10
        // This checks that subtracting digit keeps result at or above limit, written as limit +
        // digit so the comparison itself cannot underflow. For "-2147483648", -2147483640 equals
        // the bound and is accepted.
        if (result < limit + digit) return null
        result -= digit
    }
    return if (isNegative) result else -result
}

/**
 * Parses the string contents as a signed decimal long value,
 * or returns null if it is not a valid representation of a Long.
 */
public fun String.c(): Long? {
    b_2.a(10)
    val length = this.length
    if (length == 0) return null

    val start: Int
    val isNegative: Boolean
    val limit: Long

    val firstChar = this[0]
    if (firstChar < '0') {
        // A leading sign needs at least one digit after it.
        if (length == 1) return null
        start = 1
        if (firstChar == '-') {
            isNegative = true
            limit = Long.MIN_VALUE
        } else if (firstChar == '+') {
            isNegative = false
            limit = -Long.MAX_VALUE
        } else {
            return null
        }
    } else {
        start = 0
        isNegative = false
        limit = -Long.MAX_VALUE
    }

    // The value is accumulated negatively so that Long.MIN_VALUE parses without overflow.
    val limitForMaxRadix = -256204778801521550L
    var limitBeforeMul = limitForMaxRadix
    var result = 0L
    for (i in start until length) {
        val digit = Character.digit(this[i].code, 10)
        if (digit < 0) return null
        // This uses the same two-stage bound as the Int parser with Long limits, so
        // "-9223372036854775808" parses and "9223372036854775808" returns null.
        if (result < limitBeforeMul) {
            if (limitBeforeMul == limitForMaxRadix) {
                limitBeforeMul = limit / 10
                if (result < limitBeforeMul) return null
            } else {
                return null
            }
        }
        result *= 10
        if (result < limit + digit) return null
        result -= digit
    }
    return if (isNegative) result else -result
}

/**
 * Parses the string contents as a single-precision floating point value,
 * or returns null if the float pattern rejects it or parsing fails.
 */
public fun String.a(): Float? = try {
    // Input that h_2.a.matches rejects never reaches parseFloat. The catch turns any
    // NumberFormatException that is still thrown into null.
    if (h_2.a.matches(this)) java.lang.Float.parseFloat(this) else null
} catch (e: NumberFormatException) {
    null
}
