/*
 * One reading of the foreground app: package, activity, how sure the probe is, which probe gave
 * it and when (boot clock).
 */
package app.boot

import android.os.SystemClock
import com.sydavex.launcher.platform.boot.Confidence
import com.sydavex.launcher.platform.boot.ForegroundSource

data class ForegroundSnapshot(
    val packageName: String?,
    val activityName: String?,
    val confidence: Confidence,
    val source: ForegroundSource,
    val timestampRealtimeMs: Long = SystemClock.elapsedRealtime(),
)
