/*
 * Orders keys by the values they map to in b, using a to compare those values; a key absent from b
 * reaches a as null.
 */
package com.google.common.reflect;

import com.google.common.collect.H1_2;
import com.google.common.collect.W1_2;

import java.util.HashMap;

public final class j_2 extends H1_2<Object> {
    public final W1_2 a;
    public final HashMap b;

    public j_2(W1_2 comparator, HashMap map) {
        this.a = comparator;
        this.b = map;
    }

    @Override // java.util.Comparator
    public final int compare(Object left, Object right) {
        return this.a.compare(this.b.get(left), this.b.get(right));
    }
}
