/*
 * Builds BootWindow.instance with every default collaborator.
 */
package app.boot

object BootStartupThrottleFactory : () -> BootWindow {
    override fun invoke(): BootWindow = BootWindow()
}
