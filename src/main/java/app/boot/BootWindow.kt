/*
 * Boot window: the start time and the collaborators that decide whether a network broadcast soon
 * after boot brings the desktop to the front, each defaulting to an object in this package.
 * Volatile fields make writes from one thread visible to others.
 */
package app.boot

import android.content.Context

@Suppress("UNCHECKED_CAST")
class BootWindow(
    @JvmField val clock: () -> Long = UptimeClock,
    @JvmField val isDesktopOpened: () -> Boolean = DesktopOpenedCheck,
    @JvmField val resolveTopPackage: (Context?) -> String? = TopPackageResolver,
    @JvmField val resolveBootInPackage: (Context?) -> String? =
        BootPackageResolver.FIRST_KIND as (Context?) -> String?,
    @JvmField val bringToFront: (Context?, String) -> Unit = BringToFrontAction,
) {
    /**
     * Fixed at 20 seconds, in the clock's millisecond units.
     */
    @JvmField
    val windowMs: Long = 20_000L

    @Volatile
    @JvmField
    var initialized: Boolean = false

    @Volatile
    @JvmField
    var startTime: Long = -1L

    // Records the start time only once.
    fun refreshStartTime() {
        // -1 means unset, so only the first call records a time.
        if (startTime < 0L) {
            startTime = clock()
        }
    }

    companion object {
        /**
         * Built on first access; Kotlin's default lazy is synchronized, so concurrent callers get
         * one instance.
         */
        @JvmStatic
        val instance: BootWindow by lazy(BootStartupThrottleFactory)
    }
}
