/*
 * Splits a character sequence lazily into index ranges that lie between delimiters located by a
 * supplied matcher function. The iterator computes one range ahead in calcNext and caches it in
 * nextItem. hasNext and next trigger that computation only while nextState is unknown, and next
 * resets the state so that the following call computes the next range.
 */
package kotlin.text

import java.util.NoSuchElementException

/**
 * A sequence of ranges of substrings in [input], starting at [startIndex]
 * and ending when [limit] is reached or no more matches of [getNextMatch] are found.
 *
 * [getNextMatch] function finds the next occurrence of delimiter matching some condition
 * and returns a pair of start position of the matched delimiter inside the input and its length,
 * or null if nothing found.
 */
class d_2(
    input: CharSequence,
    startIndex: Int,
    limit: Int,
    getNextMatch: CharSequence.(currentIndex: Int) -> Pair<Int, Int>?
) : kotlin.sequences.Sequence<kotlin.ranges.IntRange> {
    @JvmField
    val a: CharSequence = input

    @JvmField
    val b: Int = startIndex

    @JvmField
    val c: Int = limit

    @JvmField
    val d: CharSequence.(currentIndex: Int) -> Pair<Int, Int>? = getNextMatch

    override fun iterator(): kotlin.collections.Iterator<IntRange> =
        object : kotlin.collections.Iterator<IntRange> {
            var nextState: Int =
                -1 // -1 for unknown, 0 for done, 1 for continue
            // startIndex is clamped into 0..length, so a start that is negative or too large
            // begins at one end of the input rather than failing.
            var currentStartIndex: Int = b.coerceIn(0, a.length)
            var nextSearchIndex: Int = currentStartIndex
            var nextItem: IntRange? = null
            // Counts the ranges produced so far, for comparison with limit.
            var counter: Int = 0

            private fun calcNext() {
                // A nextSearchIndex of -1 means the final range has already been produced, so the
                // sequence ends.
                if (nextSearchIndex < 0) {
                    nextState = 0
                    nextItem = null
                } else {
                    // When limit is positive and this is the limit-th range, or the search has
                    // passed the end, the rest of the input becomes the last range. For example,
                    // limit 2 on "a,b,c" with a comma delimiter yields 0..0 and then 2..4.
                    if (c > 0 && ++counter >= c || nextSearchIndex > a.length) {
                        nextItem =
                            currentStartIndex..a.lastIndex
                        nextSearchIndex = -1
                    } else {
                        val match = d(a, nextSearchIndex)
                        // With no further delimiter, the remainder is the last range. It is empty
                        // when the input ends in a delimiter: "a," gives 0..0 and then 2..1.
                        if (match == null) {
                            nextItem =
                                currentStartIndex..a.lastIndex
                            nextSearchIndex = -1
                        } else {
                            val (index, length) = match
                            nextItem = currentStartIndex until index
                            currentStartIndex = index + length
                            // After a zero-length match the search moves one character further, so
                            // the same empty match is not found forever. The next range still
                            // begins at the match position.
                            nextSearchIndex = currentStartIndex + (if (length == 0) 1 else 0)
                        }
                    }

                    nextState = 1
                }
            }

            override fun hasNext(): Boolean {
                if (nextState == -1) calcNext()
                return nextState == 1
            }

            override fun next(): IntRange {
                if (nextState == -1) calcNext()
                if (nextState == 0) throw NoSuchElementException()
                // nextState is set to 1 only after nextItem has been assigned a range.
                val result = nextItem as IntRange
                // Clean next to avoid keeping reference on yielded instance
                nextItem = null
                nextState = -1
                return result
            }
        }
}
