/*
 * Replaceable hook the restart idle check calls when the foreground is empty or is this app.
 */
package app.cleanup

/**
 * Hook consulted by the restart idle check; defaults to returning false.
 */
object InUseCheckHolder {
    var inUseCheck: () -> Boolean = { false }
}
