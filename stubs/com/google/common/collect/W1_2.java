/*
 * Stand-in for the shrunk Guava ordering that com/google/common/reflect/j_2 compares map values
 * with: an Ordering over any objects, its compare given by the subclass.
 */
package com.google.common.collect;

public abstract class W1_2 extends H1_2<Object> {
}
