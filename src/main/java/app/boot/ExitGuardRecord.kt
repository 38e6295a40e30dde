/*
 * Holds one exit: its reason, its boot-clock timestamp and an optional target package.
 */
package app.boot

import com.sydavex.launcher.platform.boot.ExitReason

data class ExitGuardRecord(
    val reason: ExitReason,
    val timestampRealtime: Long,
    val targetPackage: String?
)
