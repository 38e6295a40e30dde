/*
 * Stand-in for Guava's shrunk Iterables name that PanelFocusRunnable's media branch uses:
 * c = Iterables.getLast, over the served Guava.
 */
package com.google.common.collect

object Z0_2 {
    @JvmStatic
    fun <T> c(iterable: Iterable<T>): T = Iterables.getLast(iterable)
}
