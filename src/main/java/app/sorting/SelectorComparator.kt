/*
 * Orders arbitrary values by a strategy chosen by kind: kind 0 compares selector results left to
 * right, and any other kind delegates to a stored comparison function whose numeric result is
 * narrowed to Int.
 */
package app.sorting

import app.numeric.compareNullable
import java.io.Serializable

class SelectorComparator(
    val source: Serializable,
    val kind: Int
) : Comparator<Any?> {
    override fun compare(left: Any?, right: Any?): Int {
        when (kind) {
            // source holds selectors; the first one whose values differ decides the order
            0 -> {
                val selectors = source as Array<(Any?) -> Comparable<Any?>?>
                // Stays 0 when every selector ties or the array is empty, so both values count as
                // equal.
                var result = 0
                for (selector in selectors) {
                    // Each selector is applied to both sides on every comparison.
                    val diff = compareNullable(selector.invoke(left), selector.invoke(right))
                    if (diff != 0) {
                        result = diff
                        break
                    }
                }
                return result
            }

            // source is a two-argument comparison function
            else -> return ((source as (Any?, Any?) -> Any?).invoke(left, right) as Number).toInt()
        }
    }

}
