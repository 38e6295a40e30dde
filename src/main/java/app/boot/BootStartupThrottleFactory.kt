/*
 * Builds BootStartupThrottle.lazyDefault with every default collaborator.
 */
package app.boot

object BootStartupThrottleFactory : () -> BootStartupThrottle {
    override fun invoke(): BootStartupThrottle = BootStartupThrottle()
}
