/*
 * Holder for one mutable int, with no methods or synchronization.
 */
package app.manifest;

public final class Counter {
    public int value;
}
