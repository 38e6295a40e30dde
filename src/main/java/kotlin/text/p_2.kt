/*
 * Finds the next occurrence of any character in a from startIndex and returns its index with
 * length 1, or null. b is passed as ignoreCase.
 */
package kotlin.text

import kotlin.jvm.internal.Lambda

class p_2(
    @JvmField val a: CharArray,
    @JvmField val b: Boolean
) : Lambda<Pair<Int, Int>?>(2), (CharSequence, Int) -> Pair<Int, Int>? {
    override operator fun invoke(sequence: CharSequence, startIndex: Int): Pair<Int, Int>? {
        val index = sequence.indexOfAny(a, startIndex, b)
        return if (index < 0) null else Pair(index, 1)
    }
}
