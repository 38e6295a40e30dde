/*
 * Iterable char sequence from first to a bound computed by MediaUtilKt.progressionLastElement with
 * step 1; iteration hands all three fields to a CharProgressionIterator.
 */
package app.range;

import app.io.MediaUtilKtKt;

import java.util.Iterator;

public class CharProgression implements Iterable<Character> {
    public final char first;
    public final char last;
    public final int step;

    public CharProgression(char c, char d) {
        this.first = c;
        this.last = (char) MediaUtilKtKt.progressionLastElement(c, d, 1);
        this.step = 1;
    }

    @Override // java.lang.Iterable
    public final Iterator iterator() {
        return new CharProgressionIterator(this.first, this.last, this.step);
    }
}
