/*
 * Reboot policy values. RestartScheduler clamps windowMinutes to 1..360 and idleMinutes to 5..180,
 * and reads windowStart as hour:minute.
 */
package app.cleanup

data class RestartPolicy(
    val enabled: Boolean = false,
    val cycle: String = "daily",
    val windowStart: String = "03:00",
    val windowMinutes: Int = 120,
    val idleCheck: Boolean = true,
    val idleMinutes: Int = 30,
    val autoCleanBeforeReboot: Boolean = true,
    val autoRecoverDesktop: Boolean = true,
    val version: Long = 0L,
)
