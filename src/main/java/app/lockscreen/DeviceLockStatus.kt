/*
 * Result of a lock status fetch: the lock flag plus an optional lock configuration.
 */
package app.lockscreen

data class DeviceLockStatus(
    val isLocked: Boolean,
    val config: LockConfig?
)
