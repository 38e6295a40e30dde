/*
 * A switch set later by a posted BackgroundTask (any kind it does not list), which turns it off.
 */
package app.widget

fun interface DeferredToggle {
    fun update(enabled: Boolean)
}
