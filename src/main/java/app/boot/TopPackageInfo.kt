/*
 * Top-package snapshot whose timestamp defaults to elapsed realtime at construction, a clock that
 * includes deep sleep.
 */
package app.boot

import android.os.SystemClock

data class TopPackageInfo @JvmOverloads constructor(
    val packageName: String?,
    val source: String,
    val timestampRealtimeMs: Long = SystemClock.elapsedRealtime()
)
