/*
 * Iterates a char progression by adding step until the value equals last; an empty progression
 * starts with hasMore false, so nextChar throws NoSuchElementException at once.
 */
package app.range

internal class CharProgressionIterator(first: Char, private val last: Char, private val step: Int) : CharIterator() {
    private var hasMore = if (step > 0) first.code <= last.code else first.code >= last.code
    private var nextValue = if (!hasMore) last.code else first.code

    override fun hasNext(): Boolean = hasMore

    override fun nextChar(): Char {
        val value = nextValue
        if (value == last.code) {
            if (hasMore) {
                hasMore = false
            } else {
                throw NoSuchElementException()
            }
        } else {
            nextValue += step
        }
        return value.toChar()
    }
}
