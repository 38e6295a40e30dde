/*
 * Walks an int progression from a start value toward finalElement by a signed step, returning each
 * value once through nextInt while hasNext reports whether any remain.
 */
package app.range;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

public final class IntProgressionIterator extends IntIterator {
    public final int step;
    public final int finalElement;
    public boolean hasMore;
    public int nextValue;

    public IntProgressionIterator(int i, int i2, int i3) {
        this.step = i3;
        // A positive step needs start <= end to be non-empty, a zero or negative step needs start
        // >= end; for example (5, 1, -2) has values, (1, 5, -2) has none.
        this.hasMore = i3 > 0 ? i <= i2 : i >= i2;
        this.finalElement = i2;
        this.nextValue = !this.hasMore ? i2 : i;
    }

    @Override // kotlin.collections.IntIterator
    public final int nextInt() {
        int i = this.nextValue;
        // Returning finalElement clears hasMore, so it comes out once and a further call throws.
        if (i == this.finalElement) {
            if (!this.hasMore) {
                throw new NoSuchElementException();
            }
            this.hasMore = false;
        } else {
            this.nextValue = this.step + i;
        }
        return i;
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        return this.hasMore;
    }
}
