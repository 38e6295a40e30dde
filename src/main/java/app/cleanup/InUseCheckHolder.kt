/*
 * Replaceable hook the restart idle check calls when the foreground is empty or is this app: it
 * tells whether a launcher activity is in front, i.e. the box sits idle on the home.
 */
package app.cleanup

/**
 * Hook consulted by the restart idle check; defaults to returning false.
 */
object InUseCheckHolder {
    var launcherInFront: () -> Boolean = { false }
}
