/*
 * Works out which app is in the foreground by asking three platform sources (recent usage events,
 * the top running task and the foreground process list) and merging their answers into one
 * snapshot. resolve runs all three probes on every call. When usage events and the task list agree
 * on a non-blank package, the result is HIGH confidence. Otherwise the device profile's resolver
 * mode sets the order in which candidates are tried. The usage-events probe also reads and
 * rewrites the last-package fields, so calls repeated within three seconds change its confidence.
 */
package app.boot

import android.app.ActivityManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Build
import android.os.SystemClock
import com.sydavex.launcher.platform.boot.Confidence
import com.sydavex.launcher.platform.boot.ForegroundSource
import com.sydavex.launcher.platform.boot.ResolverMode

class ForegroundResolver : PackageInfoProvider {

    /**
     * Built once per instance. Its preferred resolver mode steers both the candidate order in
     * resolve and the confidence given to the task probe.
     */
    private val profile = DeviceCapabilityProfile.create()

    /**
     * Package from the previous usage-events result, read and overwritten only by
     * usageStatsForeground. It is volatile so calls from different threads see the latest write.
     */
    @Volatile
    private var lastPackage: String? = null

    /**
     * Boot-clock time of that previous usage-events result, used with lastPackage for the
     * three-second repeat check.
     */
    @Volatile
    private var lastQueryRealtime: Long = 0L

    override fun resolve(context: Context?): ForegroundSnapshot {
        // With no context no probe can run, so an empty NONE snapshot is returned.
        val ctx = context ?: return ForegroundSnapshot(
            packageName = null,
            activityName = null,
            confidence = Confidence.NONE,
            source = ForegroundSource.UNKNOWN
        )
        val usageResult = usageStatsForeground(ctx)
        val tasksResult = runningTaskForeground(ctx)
        val processResult = runningProcessForeground(ctx)
        // Both probes must be non-null and name the same non-blank package. The task probe's
        // activity, source and timestamp are kept because it names the top activity directly.
        val combined = if (usageResult != null && tasksResult != null && usageResult.packageName == tasksResult.packageName && !usageResult.packageName.isNullOrBlank()) {
            ForegroundSnapshot(
                packageName = tasksResult.packageName,
                activityName = tasksResult.activityName,
                confidence = Confidence.HIGH,
                source = tasksResult.source,
                timestampRealtimeMs = tasksResult.timestampRealtimeMs
            )
        } else {
            // Explicit modes fix the order and then take the first HIGH entry, or else the first
            // entry. In AUTO the list is sorted by rank with a stable sort, so among equal
            // confidences usage beats tasks beats processes. For example, usage MEDIUM, tasks
            // MEDIUM and process LOW in AUTO gives the usage snapshot.
            val candidates = when (profile.preferredResolverMode) {
                ResolverMode.USAGE_STATS -> listOfNotNull(usageResult, tasksResult, processResult)
                ResolverMode.RUNNING_TASKS -> listOfNotNull(tasksResult, usageResult, processResult)
                else -> listOfNotNull(usageResult, tasksResult, processResult)
                    .sortedWith(compareBy<ForegroundSnapshot> { it.rank() })
            }
            candidates.firstOrNull { it.confidence == Confidence.HIGH } ?: candidates.firstOrNull()
        }
        // Reached only when every probe returned null, leaving no candidates.
        return combined ?: ForegroundSnapshot(
            packageName = null,
            activityName = null,
            confidence = Confidence.NONE,
            source = ForegroundSource.UNKNOWN
        )
    }

    private fun ForegroundSnapshot.rank(): Int = when (confidence) {
        Confidence.HIGH -> 0
        Confidence.MEDIUM -> 1
        Confidence.LOW -> 2
        Confidence.NONE -> 3
    }

    private fun usageStatsForeground(context: Context): ForegroundSnapshot? {
        // Usage events are queried only from API 22 upward; older devices skip this source.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) return null
        return try {
            val usageManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
                ?: return null
            val endTime = System.currentTimeMillis()
            // Only the last ten seconds of events are scanned, so an app that came forward earlier
            // is not found here.
            val startTime = endTime - 10_000L
            val events = usageManager.queryEvents(startTime, endTime) ?: return null
            val event = UsageEvents.Event()
            var latestTimestamp = 0L
            var packageName: String? = null
            var activityName: String? = null
            while (events.hasNextEvent()) {
                events.getNextEvent(event)
                val type = event.eventType
                // Using >= lets a later event with an equal timestamp replace an earlier one, so
                // the last matching event in the stream wins.
                if ((type == UsageEvents.Event.MOVE_TO_FOREGROUND || type == UsageEvents.Event.ACTIVITY_RESUMED) &&
                    event.timeStamp >= latestTimestamp
                ) {
                    latestTimestamp = event.timeStamp
                    packageName = event.packageName
                    activityName = event.className
                }
            }
            if (packageName.isNullOrBlank()) return null
            val age = endTime - latestTimestamp
            val now = SystemClock.elapsedRealtime()
            // For example, the same package as the previous result with the prior query 2,000 ms
            // ago counts as a repeat and is HIGH even if its event is older than three seconds.
            val duplicate = packageName == lastPackage && now - lastQueryRealtime <= 3_000L
            lastPackage = packageName
            lastQueryRealtime = now
            val confidence = when {
                duplicate -> Confidence.HIGH
                // A foreground event at most 3,000 ms old is HIGH; one from 3,001 to 10,000 ms old
                // is MEDIUM.
                age in 0..3_000L -> Confidence.HIGH
                else -> Confidence.MEDIUM
            }
            ForegroundSnapshot(
                packageName = packageName,
                activityName = activityName,
                confidence = confidence,
                source = ForegroundSource.USAGE_STATS
            )
        } catch (_: Throwable) {
            // Any exception from the service makes this probe report nothing instead of failing
            // resolve.
            null
        }
    }

    private fun runningTaskForeground(context: Context): ForegroundSnapshot? {
        return try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return null
            // Asks for at most one task, the one on top.
            val tasks = activityManager.getRunningTasks(1)
            if (tasks.isNullOrEmpty()) return null
            val info = tasks[0].topActivity ?: return null
            val packageName = info.packageName ?: return null
            if (packageName.isBlank()) return null
            // Task data gets HIGH only when the profile prefers running tasks. Otherwise it is
            // MEDIUM and reaches HIGH only through agreement with usage events.
            val confidence = if (profile.preferredResolverMode == ResolverMode.RUNNING_TASKS) Confidence.HIGH else Confidence.MEDIUM
            ForegroundSnapshot(
                packageName = packageName,
                activityName = info.className,
                confidence = confidence,
                source = ForegroundSource.RUNNING_TASKS_TV
            )
        } catch (_: Throwable) {
            null
        }
    }

    private fun runningProcessForeground(context: Context): ForegroundSnapshot? {
        return try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return null
            val processes = activityManager.runningAppProcesses ?: return null
            for (process in processes) {
                // A foreground process counts only when its importance reason is unknown. The
                // first such process whose package is neither the system framework nor system UI
                // is returned.
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    process.importanceReasonCode == ActivityManager.RunningAppProcessInfo.REASON_UNKNOWN
                ) {
                    // Falls back to the process name with any ':suffix' removed, so
                    // 'com.example.app:remote' becomes 'com.example.app'.
                    val packageName = process.pkgList?.firstOrNull() ?: process.processName?.substringBefore(':')
                    if (!packageName.isNullOrBlank() && packageName != "android" && packageName != "com.android.systemui") {
                        // Process data carries no activity name and is always LOW confidence.
                        return ForegroundSnapshot(
                            packageName = packageName,
                            activityName = null,
                            confidence = Confidence.LOW,
                            source = ForegroundSource.RUNNING_PROCESSES
                        )
                    }
                }
            }
            null
        } catch (_: Throwable) {
            null
        }
    }
}
