/*
 * Decides when to reboot the device under a stored policy, then runs the reboot with desktop
 * recovery. start queues one evaluation on a single background thread and also starts a 60-second
 * main-thread heartbeat. Both paths call onTrigger, which gets the next due time from nextDueAt
 * and registers a wake-up alarm while that time is still ahead. Once the time is due, onTrigger
 * checks idleness and then queues runReboot on the same executor. The rebootRunning flag keeps one
 * reboot in flight, and the date of each reboot is persisted so nextDueAt skips that date
 * afterwards.
 */
package app.cleanup

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import app.background.BackgroundTask
import app.boot.BootStartupCoordinator
import app.boot.ForegroundPackageDetector
import app.boot.HomeRegistry
import app.device.identity.DeviceIdentityManager
import app.cloudpush.NamedThreadFactory
import app.jitter.PollJitter
import app.launcher.DesktopConfigStore
import app.network.ApiClient
import com.sydavex.launcher.core.log.Logger
import com.sydavex.launcher.platform.restart.RestartAlarmMode
import com.sydavex.launcher.platform.restart.ScheduledRebootReceiver
import java.util.Calendar
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Scheduled device reboot driven by a persisted [RestartPolicy].
 *
 * Evaluated from [start] and a 60s heartbeat; due times are registered as alarms for [ScheduledRebootReceiver].
 */
class RestartScheduler(
    context: Context,
    val api: ApiClient,
    val preferences: DesktopConfigStore,
    private val identity: DeviceIdentityManager,
    private val recoverer: AppContextHolder?,
) {
    val context = context.applicationContext
    /**
     * A single thread runs work in order, so a reboot queued from the task starts only after that
     * evaluation returns.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(Process.THREAD_PRIORITY_BACKGROUND))
    val handler = Handler(Looper.getMainLooper())
    val started = AtomicBoolean(false)
    val rebootRunning = AtomicBoolean(false)
    val pending = AtomicBoolean(false)

    /**
     * Parsed once at construction. Missing or unparsable JSON yields a default policy, and each
     * absent key falls back to its own default.
     */
    @Volatile
    var policy: RestartPolicy = run {
        val raw = preferences.launcherPrefs.getString("restart_policy_json", null)
        if (raw.isNullOrBlank()) {
            RestartPolicy()
        } else {
            runCatching {
                val j = JSONObject(raw)
                RestartPolicy(
                    enabled = j.optBoolean("enabled", false),
                    cycle = j.optString("cycle", "daily"),
                    windowStart = j.optString("windowStart", "03:00"),
                    windowMinutes = j.optInt("windowMinutes", 120),
                    idleCheck = j.optBoolean("idleCheck", true),
                    idleMinutes = j.optInt("idleMinutes", 30),
                    autoCleanBeforeReboot = j.optBoolean("autoCleanBeforeReboot", true),
                    autoRecoverDesktop = j.optBoolean("autoRecoverDesktop", true),
                    version = j.optLong("version", 0L),
                )
            }.getOrNull() ?: RestartPolicy()
        }
    }

    val task = Runnable { onTrigger("task") }
    /**
     * Reposts itself every 60 s on the main looper while started, so heartbeat evaluations run on
     * the main thread, unlike the executor task.
     */
    private val tickRunnable = object : Runnable {
        override fun run() {
            if (!started.get()) return
            onTrigger("tick")
            handler.postDelayed(this, 60_000L)
        }
    }

    fun start() {
        // Publishes this instance even on repeat calls. A second start only queues another
        // evaluation and adds no second heartbeat.
        INSTANCE = this
        if (!started.compareAndSet(false, true)) {
            trigger()
            return
        }
        // Resets the idle clock, so a freshly started scheduler needs the full idleMinutes of
        // inactivity before it reboots.
        IdleTracker.lastActivityAt = SystemClock.elapsedRealtime()
        trigger()
        // Re-check every 60s while started.
        handler.post(tickRunnable)
    }

    fun runAsync() {
        executor.execute(task)
    }

    fun onTrigger(reason: String) {
        // Before start, only the "alarm" reason gets through.
        if (!started.get() && reason != "alarm") return
        // Reads the volatile field once so the whole evaluation works on one policy.
        val pol = policy
        if (!pol.enabled) {
            cancelAlarm()
            return
        }
        val now = System.currentTimeMillis()
        val due = nextDueAt(now, pol)
        if (due == null) {
            cancelAlarm()
            return
        }
        // Anything within 2 s counts as due now. Later times are only registered as an alarm,
        // which cancelAlarm removes when the policy is disabled or no day qualifies.
        if (due > now + 2_000L) {
            scheduleAlarm(due)
            return
        }
        if (pol.idleCheck) {
            val idleMs = SystemClock.elapsedRealtime() - IdleTracker.lastActivityAt
            val detector = ForegroundPackageDetector()
            // Clamped to 5..180 minutes. For example, idleMinutes 2 requires 300,000 ms of
            // inactivity.
            val needIdle = pol.idleMinutes.coerceIn(5, 180) * 60_000L
            val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            val musicActive = audio?.isMusicActive ?: false
            val foreground = detector.getForegroundPackage(context)
            val ownPackage = context.packageName
            val launcherInFront = InUseCheckHolder.launcherInFront()
            // Too little idle time, or music playing, always counts as in use. Otherwise the
            // foreground app decides. No detected app, or this launcher, counts as in use only
            // when the hook finds no launcher activity in front. A registered home package counts
            // as idle, and any other app counts as in use.
            val inUse = if (idleMs >= needIdle && !musicActive) {
                val pkg = foreground?.trim() ?: ""
                when {
                    pkg.isEmpty() -> !launcherInFront
                    pkg.equals(ownPackage, ignoreCase = true) -> !launcherInFront
                    HomeRegistry.homePackages.contains(pkg) -> false
                    else -> true
                }
            } else {
                true
            }
            if (inUse) {
                Logger.v(TAG) { "Restart due but TV is in use, wait 60s" }
                // Checks again in 60 s through the alarm instead of rebooting.
                scheduleAlarm(now + 60_000L)
                return
            }
        }
        // The compare-and-set lets only one reboot be queued until runReboot clears the flag.
        if (rebootRunning.compareAndSet(false, true)) {
            // Written before the reboot so that after the restart nextDueAt skips today's date and
            // does not fire again inside the same window.
            preferences.launcherPrefs.edit().putString(PREF_LAST_SCHEDULED_REBOOT_DAY, RebootTimeUtil.formatDate(System.currentTimeMillis())).apply()
            preferences.launcherPrefs.edit().putBoolean("scheduled_reboot_recover_desktop", pol.autoRecoverDesktop).apply()
            Logger.v(TAG) { "Executing scheduled reboot window=${pol.windowStart}+${pol.windowMinutes}m" }
            executor.execute {
                runReboot()
            }
        }
    }

    private fun runReboot() {
        // Reads the flag that onTrigger set from the policy just before queuing this run.
        val recover = preferences.launcherPrefs.getBoolean("scheduled_reboot_recover_desktop", true)
        // This local shadows the executor field and holds the cleanup runtime. When the runtime
        // reports a new app context, that context goes to recoverer and the boot startup
        // coordinator starts on it.
        val executor = CleanupRuntime.Builder(context)
            .onAppContextChanged { ctx ->
                recoverer?.appContext = ctx
                BootStartupCoordinator(DesktopConfigStore(ctx), ctx).launchBootStartupApp()
            }
            .build()
        executor.runUpgradeRestartSync(
            UpgradeRestartRequest(
                reason = "policy_window",
                recoverDesktop = recover,
            ),
        )
        // If the runtime's own recovery returns false, falls back to a DesktopRecoveryManager on
        // the context that recoverer holds, if any.
        if (!executor.recoverToDesktopSync()) {
            recoverer?.appContext?.let { ctx ->
                DesktopRecoveryManager(ctx).recoverToDesktop()
            }
        }
        rebootRunning.set(false)
    }

    /**
     * Returns the epoch time of the next reboot, returns now when inside an open window, or
     * returns null. Days are counted from local midnight in RebootTimeUtil.zone.
     */
    private fun nextDueAt(now: Long, pol: RestartPolicy): Long? {
        val cal = Calendar.getInstance(RebootTimeUtil.zone)
        cal.timeInMillis = now
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        val identity = identity.getIdentity()
        // Fall back to a persisted random seed so the offset inside the window stays stable per device.
        val seed = identity.deviceSn?.takeIf { it.isNotBlank() } ?: identity.deviceId?.takeIf { it.isNotBlank() }
            ?: PollJitter.cachedSeed
            ?: (
                runCatching {
                    val prefs = (context.applicationContext ?: context).getSharedPreferences("xile_poll_jitter", Context.MODE_PRIVATE)
                    var stored = prefs.getString("seed", null)
                    if (stored.isNullOrBlank()) {
                        stored = UUID.randomUUID().toString()
                        prefs.edit().putString("seed", stored).apply()
                    }
                    stored
                }.getOrNull() ?: UUID.randomUUID().toString()
                ).also { PollJitter.cachedSeed = it }
        val lastReboot = preferences.launcherPrefs.getString(PREF_LAST_SCHEDULED_REBOOT_DAY, null)
        val windowSec = pol.windowMinutes.coerceIn(1, 360) * 60
        // The seed's checksum picks a fixed per-device second inside the window. For example,
        // windowMinutes 120 gives 7,200 s, and a checksum of 1,000,000 gives 1,000,000 mod 7,200 =
        // 6,400 s, so with windowStart 03:00 the trigger is 04:46:40. CRC32 is non-negative, so
        // the offset stays between 0 and windowSec - 1.
        val windowMs = (RebootTimeUtil.checksum(seed) % windowSec).toInt() * 1000L

        val startParts = pol.windowStart.split(":")
        // Missing or non-numeric parts fall back to hour 3 and minute 0. Out-of-range values are
        // clamped, so "25:90" becomes 23:59.
        val startHour = startParts.getOrNull(0)?.toIntOrNull()?.coerceIn(0, 23) ?: 3
        val startMin = startParts.getOrNull(1)?.toIntOrNull()?.coerceIn(0, 59) ?: 0
        val windowStartOffsetMs = ((startHour * 60L + startMin) * 60_000L)
        val exactWindowMs = pol.windowMinutes.coerceIn(1, 360) * 60_000L

        var daysTried = 0
        // Scans at most nine consecutive days starting today, which covers a full week even when
        // today is skipped.
        while (daysTried < 9) {
            daysTried++
            val dow = cal.get(Calendar.DAY_OF_WEEK)
            if (!matchesCycle(dow, pol.cycle)) {
                cal.add(Calendar.DAY_OF_MONTH, 1)
                continue
            }
            val dayStart = cal.timeInMillis
            val dateStr = RebootTimeUtil.formatDate(dayStart)
            // A day that already had a scheduled reboot is skipped.
            if (dateStr == lastReboot) {
                cal.add(Calendar.DAY_OF_MONTH, 1)
                continue
            }

            val windowStart = dayStart + windowStartOffsetMs
            val triggerAt = windowStart + windowMs
            // The window stays open one extra hour past windowMinutes. Continuing the example, a
            // trigger at 04:46:40 is still honored at 05:30, because the window ends at 06:00.
            val windowEnd = windowStart + exactWindowMs + 60 * 60_000L
            // Between the trigger and the window end, returns now so onTrigger treats it as due.
            // Past the window end, the loop moves to the next day.
            if (triggerAt <= now && now <= windowEnd) {
                return now
            }
            if (triggerAt > now) {
                return triggerAt
            }
            cal.add(Calendar.DAY_OF_MONTH, 1)
        }
        return null
    }

    /**
     * Matches a Calendar day-of-week against the cycle name. Unrecognized names match every day.
     */
    private fun matchesCycle(day: Int, cycle: String): Boolean {
        return when (cycle) {
            "weekdays" -> day in Calendar.MONDAY..Calendar.FRIDAY
            "weekly_mon" -> day == Calendar.MONDAY
            "weekly_twice" -> day == Calendar.MONDAY || day == Calendar.THURSDAY
            else -> {
                if (cycle.startsWith("weekly:")) {
                    // Non-numeric or out-of-range entries are dropped. For example, "weekly:1,3"
                    // matches Monday and Wednesday, and an empty or complete list matches every
                    // day.
                    val days = cycle.removePrefix("weekly:").split(",").mapNotNull { it.trim().toIntOrNull() }.filter { it in 1..7 }.toSet()
                    // Days are numbered 1 = Monday .. 7 = Sunday.
                    days.isEmpty() || days.size == 7 || (if (day == Calendar.SUNDAY) 7 else day - 1) in days
                } else {
                    true // daily and any other cycle
                }
            }
        }
    }

    private fun scheduleAlarm(at: Long) {
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        // Uses the same component, action and request code as cancelAlarm. So FLAG_UPDATE_CURRENT
        // makes each call replace the previous alarm, and cancel reaches it.
        val intent = Intent(context, ScheduledRebootReceiver::class.java).setAction("com.sydavex.launcher.action.SCHEDULED_REBOOT")
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0
        val pending = PendingIntent.getBroadcast(context, 20_973, intent, flags)
        // A failing canScheduleExactAlarms() counts as not allowed.
        val exactAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            runCatching { alarm.canScheduleExactAlarms() }.getOrDefault(false)
        // Exact alarms are used from KitKat up to Android 12, and on Android 12 or later only when
        // exact scheduling is permitted. Otherwise the alarm is idle-allowed from Marshmallow on,
        // or plain before that.
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || exactAllowed)
        ) {
            RestartAlarmMode.EXACT
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            RestartAlarmMode.WHILE_IDLE
        } else {
            RestartAlarmMode.INEXACT
        }
        try {
            when (mode) {
                RestartAlarmMode.EXACT ->
                    alarm.setExact(AlarmManager.RTC_WAKEUP, at, pending)
                RestartAlarmMode.WHILE_IDLE ->
                    alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
                RestartAlarmMode.INEXACT ->
                    alarm.set(AlarmManager.RTC_WAKEUP, at, pending)
            }
        } catch (e: SecurityException) {
            Logger.d(TAG) { "Alarm schedule denied (${mode.name}): ${e.message}" }
            // A denied exact alarm falls back to the inexact variants, and any failure there is
            // swallowed.
            if (mode == RestartAlarmMode.EXACT) {
                runCatching {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
                    } else {
                        alarm.set(AlarmManager.RTC_WAKEUP, at, pending)
                    }
                }
            }
        }
    }

    /**
     * Cancels only the scheduled-reboot alarm ([ScheduledRebootReceiver]).
     */
    private fun cancelAlarm() {
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val intent = Intent(context, ScheduledRebootReceiver::class.java).setAction("com.sydavex.launcher.action.SCHEDULED_REBOOT")
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0
        alarm.cancel(PendingIntent.getBroadcast(context, 20_973, intent, flags))
    }

    /** Fetches the restart policy (BackgroundTask kind 20), which then queues an evaluation. */
    private fun trigger() {
        executor.execute(BackgroundTask(20, this))
    }

    /**
     * INSTANCE holds the most recently started scheduler.
     */
    companion object {
        private const val TAG = "DeviceRestart"

        @Volatile
        var INSTANCE: RestartScheduler? = null
    }
}

private const val PREF_LAST_SCHEDULED_REBOOT_DAY = "last_scheduled_reboot_day"
