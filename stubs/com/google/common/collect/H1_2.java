/*
 * Stand-in for Guava's Ordering under its shrunk name, which com/google/common/reflect/j_2 extends:
 * a comparator that subclasses give their compare.
 */
package com.google.common.collect;

import java.util.Comparator;

public abstract class H1_2<T> implements Comparator<T> {
}
