/*
 * Decides when to kill background apps and release memory, driven by a PeriodicTask that polls
 * every 8 s on the main thread and hands applyPolicy to a single-thread executor. The policy comes
 * from JSON cached in preferences, with defaults as fallback. Each pass may kill the app the user
 * just left, then, at most once per 45 s, releases memory on high usage or long idleness.
 */
package app.memory

import android.app.ActivityManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import app.boot.ForegroundPackageDetector
import app.boot.ForegroundPackageSource
import app.cleanup.IdleTracker
import app.cleanup.InUseCheckHolder
import app.cloudpush.NamedThreadFactory
import app.launcher.DesktopConfigStore
import app.network.ApiClient
import app.network.PackageWhitelistLoader
import app.range.intCoerceIn
import app.tasks.TaskRunnable
import com.sydavex.launcher.core.log.Logger
import org.json.JSONObject
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Cleans background apps according to the cached cleaner policy.
 */
internal class DeviceCleaner(appContext: Context, val api: ApiClient, val preferences: DesktopConfigStore) {
    private val memoryProbe = MemoryReleaser(appContext)
    val foregroundProbe: ForegroundPackageSource = ForegroundPackageDetector()
    val context = appContext.applicationContext
    val executor = Executors.newSingleThreadExecutor(NamedThreadFactory(6))
    val handler = Handler(Looper.getMainLooper())
    /**
     * Guards start so the tick is posted once; PeriodicTask stops rescheduling when this is false.
     */
    val running = AtomicBoolean(false)
    val scheduled = AtomicBoolean(false)

    @Volatile
    var policy = loadCached()
    /**
     * The seed set the cached whitelist was built from; a changed seed or an entry older than
     * WHITELIST_TTL (5 min) forces a rebuild.
     */
    private var whitelist: Set<String>? = null
    private var cachedWhitelist: Set<String> = emptySet()
    private var whitelistTime: Long = 0L

    @Volatile
    var lastPackage: String? = null

    @Volatile
    private var lastCleanMillis: Long = 0L

    private val tick = PeriodicTask(0, this)

    /**
     * Blank or unparsable JSON yields a default CleanerPolicy; missing keys take the listed
     * defaults, and parsed whitelist entries are appended to the default list with duplicates
     * dropped.
     */
    fun loadCached(): CleanerPolicy {
        val raw = preferences.launcherPrefs.getString("cleaner_policy_json", "").orEmpty()
        if (raw.isBlank()) return CleanerPolicy()
        return runCatching {
            val json = JSONObject(raw)
            CleanerPolicy(
                enabled = json.optBoolean("enabled", false),
                cleanOnIdle = json.optBoolean("cleanOnIdle", true),
                idleWaitMinutes = json.optInt("idleWaitMinutes", 15),
                cleanOnAppExit = json.optBoolean("cleanOnAppExit", true),
                cleanOnThreshold = json.optBoolean("cleanOnThreshold", true),
                memoryThreshold = json.optInt("memoryThreshold", 85),
                whiteList = (CleanerPolicy.DEFAULT_WHITELIST + PackageWhitelistLoader.WhitelistParser.parseWhitelist(json, json)).distinct(),
                version = json.optLong("version", 0L),
            )
        }.getOrDefault(CleanerPolicy())
    }

    fun applyPolicy(current: CleanerPolicy) {
        val foreground = foregroundProbe.getForegroundPackage(context)
        val now = SystemClock.elapsedRealtime()
        // The default entries and this app's own package are always part of the seed, whatever the
        // policy lists.
        val whitelistSeed = (current.whiteList + CleanerPolicy.DEFAULT_WHITELIST + listOf(context.packageName)).toSet()
        val whitelistCache =
            if (whitelistSeed == whitelist && now - whitelistTime < WHITELIST_TTL) {
                cachedWhitelist
            } else {
                CleanerPolicy.buildWhitelist(whitelistSeed, context.packageManager, emptyList()).also {
                    cachedWhitelist = it
                    whitelist = whitelistSeed
                    whitelistTime = now
                }
            }
        // Swaps in the new foreground and keeps the old one; a difference between them means the
        // user left an app since the last pass.
        val previous = lastPackage.also { lastPackage = foreground }

        if (current.cleanOnAppExit) {
            // The old package counts as exited only if it is non-empty, differs from the current
            // one ignoring case, is not this app and is not whitelisted; otherwise takeIf gives
            // null.
            val exited = previous?.trim().orEmpty().takeIf {
                it.isNotEmpty() &&
                    !it.equals(foreground?.trim().orEmpty(), ignoreCase = true) &&
                    !it.equals(context.packageName, ignoreCase = true) &&
                    !CleanerPolicy.isWhitelisted(it, null, whitelistCache)
            }
            if (exited != null) {
                // Strip the process suffix to get the package name.
                val exitedPackage = exited.trim().substringBefore(':')
                if (exitedPackage.isNotEmpty() && memoryProbe.isKillable(exitedPackage, foreground, whitelistCache)) {
                    memoryProbe.killPackageProcesses(exitedPackage, memoryProbe.groupProcessesByPackage()[exitedPackage] ?: emptyList())
                }
            }
        }
        val currentTime = System.currentTimeMillis()
        // The 45 s cooldown applies to both memory releases below but not to the exit kill above;
        // it uses wall-clock time.
        if (currentTime - lastCleanMillis < CLEAN_COOLDOWN_MILLIS) return
        if (current.cleanOnThreshold) {
            val memoryInfo = ActivityManager.MemoryInfo()
            memoryProbe.activityManager.getMemoryInfo(memoryInfo)
            val totalMem = memoryInfo.totalMem
            var usedPercent = 0
            if (totalMem > 0L) {
                // Percent used, clamped to 0..100; e.g. 4000 MB total with 800 MB free gives 80.
                usedPercent = ((totalMem - memoryInfo.availMem) * 100L / totalMem).toInt().intCoerceIn(0, 100)
            }
            // The threshold is clamped to 70..95, so a policy value of 60 acts as 70; at 80% used,
            // a threshold of 85 does not trigger.
            if (usedPercent >= current.memoryThreshold.intCoerceIn(70, 95)) {
                if (Logger.isLoggable(Log.VERBOSE)) {
                    // Formats the verbose memory-fuse message.
                    val message = runCatching { "Memory fuse used=$usedPercent% threshold=${current.memoryThreshold}" }
                        .getOrElse { "<log message evaluation failed: ${it.message}>" }
                }
                lastCleanMillis = currentTime
                memoryProbe.releaseMemory(foreground, whitelistCache)
                // Returning here keeps the idle check from releasing memory a second time in the
                // same pass.
                return
            }
        }
        // The idle wait is clamped to 5..180 minutes; the default of 15 needs 900,000 ms since the
        // last recorded activity.
        if (current.cleanOnIdle && InUseCheckHolder.launcherInFront() &&
            SystemClock.elapsedRealtime() - IdleTracker.lastActivityAt >= current.idleWaitMinutes.intCoerceIn(5, 180) * 60000L
        ) {
            lastCleanMillis = currentTime
            memoryProbe.releaseMemory(foreground, whitelistCache)
        }
    }

    fun start() {
        // A repeated call only queues TaskRunnable again; the idle reset and the tick happen just
        // on the first call.
        if (!running.compareAndSet(false, true)) {
            executor.execute(TaskRunnable(10, this))
            return
        }
        IdleTracker.lastActivityAt = SystemClock.elapsedRealtime()
        executor.execute(TaskRunnable(10, this))
        handler.post(tick)
    }

    private companion object {
        const val WHITELIST_TTL = 300_000L
        const val CLEAN_COOLDOWN_MILLIS = 45_000L
    }
}
