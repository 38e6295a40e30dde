/*
 * Window and count limits, by default 2,000 ms and 5, read from the uptime clock.
 */
package app.lockscreen

class RateLimit(
    val windowMillis: Long = 2_000L,
    val maxCount: Int = 5,
    val now: () -> Long = UptimeClock.instance
) {
    val timestamps = ArrayList<Int>(10)
    var windowStart = 0L
}
