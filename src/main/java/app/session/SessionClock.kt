/*
 * When the launcher was last resumed, on the elapsedRealtime clock (0 before the first resume).
 */
package app.session

object SessionClock {
    @Volatile var resumedAt: Long = 0L
}
