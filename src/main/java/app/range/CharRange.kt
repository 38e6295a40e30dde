/*
 * Inclusive char range whose equality treats all empty ranges (first > last) as equal, matching
 * hashCode returning -1 for any empty range; EMPTY has first above last.
 */
package app.range

internal class CharRange(start: Char, endInclusive: Char) : CharProgression(start, endInclusive) {
    override fun equals(other: Any?): Boolean {
        return other is CharRange && (first > last && other.first > other.last || (first == other.first && last == other.last))
    }

    override fun hashCode(): Int {
        return if (first > last) -1 else 31 * first.code + last.code
    }

    override fun toString(): String {
        return "$first..$last"
    }

    companion object {
        val EMPTY = CharRange('\u0001', '\u0000')
    }
}
