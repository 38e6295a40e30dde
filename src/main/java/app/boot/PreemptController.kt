/*
 * Turns incoming triggers into timed supervision sessions that decide whether to bring the
 * foreground back to this launcher. onTrigger absorbs triggers that fall inside an active
 * session's window. startSession registers a session and posts one main-thread check per
 * checkpoint, and each check asks PreemptEvaluator whether to suppress. A suppress decision must
 * pass tryPreempt's gates (exit guard, backoff, cooldown, rate limit, instant re-check) before the
 * command is sent, confirmed 250 ms later and retried on failure. The shared sessionId fences
 * every delayed callback: once endSession or a newer session changes it, older callbacks do
 * nothing.
 */
package app.boot

import app.cloudpush.NamedThreadFactory
import com.sydavex.launcher.core.log.Logger
import com.sydavex.launcher.platform.boot.Confidence
import com.sydavex.launcher.platform.boot.ForegroundType
import com.sydavex.launcher.platform.boot.PreemptDecision
import com.sydavex.launcher.platform.boot.TriggerGroup

/**
 * 启动抢占控制器。
 * 管理启动监控会话的生命周期，并在每个检查点重新评估是否执行抢占。
 */
class PreemptController(
    private val homeRegistryFactory: (android.content.Context) -> HomeRegistry = { ctx -> app.boot.BootPackageResolver.SECOND_KIND(ctx) as HomeRegistry },
    private val foregroundProbe: PackageInfoProvider = ForegroundResolver(),
    private val confirmationStore: PackageLookup = PreemptExecutor(),
    private val exitGuard: ExitGuard = ExitGuard.ExitGuardHolder.get(),
    private val sessionRegistry: TriggerThrottle = TriggerThrottle(),
    private val mainHandler: android.os.Handler = android.os.Handler(android.os.Looper.getMainLooper()),
    private val executor: java.util.concurrent.ExecutorService = java.util.concurrent.Executors.newSingleThreadExecutor(NamedThreadFactory(1))
) {

    // Written once under the lock and read without it; volatile makes the published instance
    // visible to other threads.
    @Volatile
    private var homeRegistry: HomeRegistry? = null
    // Builds the registry on first use with double-checked locking and passes the application
    // context rather than the caller's context, so every later call returns the same instance.
    private fun getHomeRegistry(context: android.content.Context): HomeRegistry {
        return homeRegistry ?: synchronized(this) {
            homeRegistry ?: homeRegistryFactory(context.applicationContext).also {
                homeRegistry = it
            }
        }
    }

    /**
     * Evaluates the foreground now; a pending boot startup app counts as starting.
     */
    private fun evaluate(context: android.content.Context): PreemptEvaluation {
        val bootPackage = BootPackageResolver.FIRST_KIND(context) as String
        val isAppStarting = {
            context.getSharedPreferences("xile_launcher", android.content.Context.MODE_PRIVATE)
                .getBoolean("boot_startup_pending", false)
        }
        return PreemptEvaluator(getHomeRegistry(context), foregroundProbe, LauncherStateProvider, isAppStarting)
            .evaluate(context, bootPackage)
    }

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so every caller gets the same controller, built
         * with the default collaborators.
         */
        private val controllerHolder = lazy { PreemptController() }
        fun getInstance(): PreemptController = controllerHolder.value

        /**
         * 多检查点延迟检查间隔（ms）。
         */
        val bootCheckpoints: LongArray = longArrayOf(500L, 1500L, 3000L)

        /**
         * 确认失败后的重试延迟（ms）。
         */
        val retryCheckpoints: LongArray = longArrayOf(800L, 2000L, 5000L, 10000L, 20000L)
    }


    /**
     * 抢占会话的配置。
     */
    internal data class SessionConfig(
        val id: Int,
        val group: TriggerGroup,
        val trigger: String,
        val startRealtime: Long,
        val checkpoints: LongArray,
        val windowMs: Long,
        val isBootWindow: Boolean,
    )

    /**
     * 当前活动会话。
     */
    @Volatile internal var currentSession: SessionConfig? = null

    /** 会话 ID 生成器。 */
    private val sessionCounter = java.util.concurrent.atomic.AtomicInteger(0)

    /** 当前会话 ID，0 表示没有活动会话。 */
    @Volatile private var sessionId: Int = 0

    /** 当前会话的开始时间（elapsedRealtime）。 */
    @Volatile private var sessionStartTime: Long = 0L

    /** 上一次执行抢占的时间（elapsedRealtime）。 */
    @Volatile private var lastPreemptTime: Long = 0L

    /**
     * 滑动窗口抢占时间戳，用于速率限制。
     */
    private val recentPreempts = java.util.LinkedList<Long>()

    /** 全局退避状态结束时间戳（ms）。 */
    @Volatile private var backoffUntil: Long = 0L

    /**
     * 两次抢占之间的最短间隔（ms）。
     */
    private val cooldownMs: Long = 6000L

    /**
     * 日志级别允许时才构建消息；消息构建失败时得到替代文本。
     */
    private inline fun log(level: Int, message: () -> Any?) {
        // The message lambda runs only when the level is loggable, and an exception thrown while
        // building it is caught and replaced by a placeholder text instead of propagating.
        if (Logger.isLoggable(level)) {
            runCatching { message()?.toString() ?: "" }
                .getOrElse { "<log message evaluation failed: ${it.message}>" }
        }
    }

    // A trigger is dropped if a boot-window session is under 25000 ms old, or if a same-group
    // session is still inside its window; otherwise a non-boot session starts with window
    // bootCheckpoints[2] + 2000 = 5000 ms. For example, a same-group trigger 4000 ms after the
    // start is absorbed, and one at 5200 ms starts a new session.
    fun onTrigger(context: android.content.Context, group: TriggerGroup, rawTrigger: String) {
        val now = android.os.SystemClock.elapsedRealtime()
        val session = currentSession

        // Step 1: Boot-window gate
        if (session?.isBootWindow == true && now - session.startRealtime < 25000L) {
            log(1) { "Trigger $rawTrigger absorbed by active boot session #${session.id}" }
            return
        }

        // Step 2: Same-group window
        if (session != null && session.group == group && now - session.startRealtime < session.windowMs) {
            log(1) { "Trigger $rawTrigger absorbed by active $group session #${session.id}" }
            return
        }

        // Step 3: create new session (non-boot window)
        startSession(context, group, rawTrigger, bootCheckpoints, bootCheckpoints[2] + 2000L, false)
    }

    internal fun startSession(
        context: android.content.Context,
        group: TriggerGroup,
        trigger: String,
        checkpoints: LongArray,
        windowMs: Long,
        isBootWindow: Boolean,
    ) {

        // 1. 全局退避状态：退避期间丢弃新的触发。
        val now = android.os.SystemClock.elapsedRealtime()
        // Backoff is set by the rate limit in tryPreempt; until it expires, no session is
        // registered or scheduled.
        if (now < backoffUntil) {
            log(3) { "[SAFETY_GATE] In backoff state until $backoffUntil (remaining ${backoffUntil - now}ms), drop trigger=$trigger" }
            return
        }

        // 2. Merge into an active session of the same group while it is still within the merge window
        val active = sessionRegistry.lastTriggerTimes[group]
        val registered: DeduplicatedEvent?
        if (active != null && now - active.startRealtimeMs < sessionRegistry.debounceMillis) {
            // Adds the trigger under the session's own monitor; registered stays null to mark that
            // the trigger was merged rather than registered.
            synchronized(active) {
                active.rawTriggers.add(trigger)
                registered = null
            }
        } else {
            // A missing or expired entry is replaced by a new one, with this trigger and now as
            // its start.
            registered = DeduplicatedEvent(group, trigger, now)
            sessionRegistry.lastTriggerTimes[group] = registered
        }
        if (registered == null) {
            log(1) { "Event $trigger merged into active $group session" }
            return
        }

        // 3. Clear state if different group started before previous one finished
        currentSession?.let { prev ->
            if (prev.group != group) sessionRegistry.lastTriggerTimes.remove(prev.group)
        }

        // sessionId changes before currentSession is replaced, and every callback posted for an
        // earlier id now sees a mismatch and stops.
        val id = sessionCounter.incrementAndGet()
        sessionId = id
        sessionStartTime = now
        currentSession = SessionConfig(id, group, trigger, now, checkpoints, windowMs, isBootWindow)

        log(2) { "[PREEMPT_SESSION_START] id=#$id group=$group trigger=$trigger boot=$isBootWindow window=${windowMs}ms checkpoints=${checkpoints.toList()}" }

        // Each delay is measured from now, not from the previous checkpoint, so checks run at
        // +500, +1500 and +3000 ms; after the first check that ends the session, the rest are
        // skipped by the id check.
        for (delay in checkpoints) {
            mainHandler.postDelayed({
                evaluateStartSupervision(context, id, group, trigger, delay)
            }, delay)
        }
    }

    /**
     * 在单个检查点评估是否需要抢占。
     */
    private fun evaluateStartSupervision(
        context: android.content.Context,
        id: Int,
        group: TriggerGroup,
        trigger: String,
        elapsed: Long,
    ) {
        // 1. 检查当前会话是否已被替换
        if (id != sessionId) {
            log(2) { "[SESSION_MISMATCH] Checkpoint +${elapsed}ms for session #$id skipped (current session is #$sessionId)" }
            return
        }

        log(2) { "[PREEMPT_CHECK] id=#$id checkpoint=+${elapsed}ms" }

        // 运行评估
        val decision = evaluate(context)

        log(2) { "[PREEMPT_RESULT] foreground=${decision.topPackage} foreground_type=${decision.foregroundType} confidence=${decision.confidence} suppressed=${decision.decision == PreemptDecision.PREEMPT} reason=\"${decision.reason}\"" }

        // A non-suppress decision waits for the next checkpoint; only the last checkpoint ends the
        // session with PASS.
        if (decision.decision != PreemptDecision.PREEMPT) {
            if (elapsed != currentSession?.checkpoints?.lastOrNull()) return
            // The duration is read from sessionStartTime before endSession resets that field to 0.
            val duration = android.os.SystemClock.elapsedRealtime() - sessionStartTime
            endSession(id, group, "PASS", duration)
            return
        }

        val duration = android.os.SystemClock.elapsedRealtime() - sessionStartTime
        tryPreempt(context, id, group, decision, duration)
    }

    /**
     * 尝试使用安全网框架执行抢占。
     */
    private fun tryPreempt(context: android.content.Context, id: Int, group: TriggerGroup, decision: PreemptEvaluation, duration: Long) {
        // Gates run in a fixed order and each failure ends the session with its own reason; only a
        // decision that clears all five sends the command.
        val now = android.os.SystemClock.elapsedRealtime()

        // Safety Net #1: Exit Guard
        if (!exitGuard.isCooldownElapsed(now)) {
            // 只报告 3000ms 以内的退出记录
            val exit = exitGuard.lastExit?.takeIf { now - it.timestampRealtime in 0L..3000L }
            // The exit record is reported only when it is at most 3000 ms old; otherwise both
            // logged fields are null.
            log(2) { "[SAFETY_GATE] ExitGuard blocked preemption -> activeReason=${exit?.reason}, target=${exit?.targetPackage}" }
            endSession(id, group, "EXIT_GUARD_BLOCKED", duration)
            return
        }

        // Safety Net #2: Breaker
        if (now < backoffUntil) {
            log(3) { "[SAFETY_GATE] Breaker active, preemption denied (remaining ${backoffUntil - now}ms)" }
            endSession(id, group, "BREAKER_BLOCKED", duration)
            return
        }

        // Safety Net #3: Global Cooldown
        val gap = now - lastPreemptTime
        // Example: a last preemption at 10000 and now at 14000 give a gap of 4000 < 6000, so the
        // preemption is blocked; while lastPreemptTime is still 0, the gap is the whole uptime and
        // passes.
        if (gap < cooldownMs) {
            log(3) { "[SAFETY_GATE] In cooldown (elapsed ${gap}ms < ${cooldownMs}ms), preemption denied" }
            endSession(id, group, "COOLDOWN_BLOCKED", duration)
            return
        }

        // Safety Net #4: Rate Limit (2 preempts in 30s -> trigger 60s backoff)
        synchronized(recentPreempts) {
            // Drops timestamps older than 30000 ms, leaving only the preemptions inside the
            // sliding window.
            while (recentPreempts.isNotEmpty() && now - (recentPreempts.peekFirst() ?: 0L) > 30000L) {
                recentPreempts.pollFirst()
            }
            // Two preemptions already in the window trip the breaker. For example, preempts at 0
            // and 10000 and an attempt at 20000 set backoffUntil to 80000 and empty the window,
            // which also makes startSession drop new triggers.
            if (recentPreempts.size >= 2) {
                backoffUntil = now + 60000L
                recentPreempts.clear()
                log(4) { "[SAFETY_GATE] Rate limit exceeded (2 preempts in 30000ms)! Entering BACKOFF for 60000ms." }
                endSession(id, group, "RATE_LIMIT_TRIPPED_BACKOFF", duration)
                return
            }
        }

        // Safety Net #5: TOCTOU Instant Re-Verification
        val instantCache = foregroundProbe.resolve(context)
        // The checkpoint decision may be stale, so the foreground is probed again right before
        // acting and must be HIGH confidence and of type OTHER_HOME.
        val instantType = getHomeRegistry(context).resolveType(instantCache.packageName)
        if (instantCache.confidence != Confidence.HIGH || instantType != ForegroundType.OTHER_HOME) {
            log(3) { "[TOCTOU_ABORT] Instant re-verification failed! top=${instantCache.packageName} type=$instantType confidence=${instantCache.confidence}, aborting preemption!" }
            endSession(id, group, "TOCTOU_ABORTED", duration)
            return
        }

        // All safety gates passed. Execute preemption.
        synchronized(recentPreempts) {
            // The timestamp and lastPreemptTime are recorded before the command result is known,
            // so a failed command still counts toward the cooldown and the rate limit.
            recentPreempts.addLast(now)
        }
        lastPreemptTime = now

        log(2) { "[PREEMPT_EXECUTE] id=#$id command=START_ACTIVITY targetHome=${decision.topPackage} verified=true" }

        val confirmation = confirmationStore.lookup(context, "PREEMPT_CONFIRMED_${decision.reason}")
        // Only a CommandSent result leads to confirmation; any other result ends the session as
        // EXECUTION_FAILED.
        if (confirmation is StartResult.CommandSent) {
            // 2. Confirm Sequence (+250ms delay)
            mainHandler.postDelayed({
                log(2) { "[PREEMPT_CONFIRM] id=#$id verifying transition to Launcher" }
                val confirmDecision = evaluate(context)
                val confirmType = getHomeRegistry(context).resolveType(confirmDecision.topPackage)
                // Success needs HIGH confidence and this launcher (SELF_HOME) on top; the reported
                // duration adds the 250 ms wait.
                if (confirmDecision.confidence == Confidence.HIGH && confirmType == ForegroundType.SELF_HOME) {
                    log(2) { "[PREEMPT_SUCCESS] id=#$id target=Launcher verified!" }
                    endSession(id, group, "CONFIRMED", duration + 250L)
                } else {
                    log(4) { "[PREEMPT_RETRY] id=#$id failed to reach Launcher (top=${confirmDecision.topPackage}, type=$confirmType), scheduling fallback retry!" }
                    scheduleSessionRetry(context, id, group, confirmDecision.reason, duration + 250L)
                }
            }, 250L)
        } else {
            endSession(id, group, "EXECUTION_FAILED", duration)
        }
    }

    /**
     * 调度安全网重试。
     */
    private fun scheduleSessionRetry(context: android.content.Context, id: Int, group: TriggerGroup, reason: String, duration: Long) {
        // All five retries are posted together, each delay counted from this call, so they run
        // from +800 through +20000 ms after the failed confirmation.
        for (delay in retryCheckpoints) {
            mainHandler.postDelayed({
                // Stops once the session has ended or been replaced, so the first retry that sees
                // the target, or else the last retry, ends the session.
                if (id != sessionId) return@postDelayed

                val decision = evaluate(context)
                val type = getHomeRegistry(context).resolveType(decision.topPackage)
                if (decision.confidence == Confidence.HIGH && type == ForegroundType.SELF_HOME) {

                    log(2) { "[PREEMPT_SUCCESS] Retries succeeded! Target reached Launcher at retry +${delay}ms" }
                    val totalDuration = duration + delay
                    endSession(id, group, "CONFIRMED_MULTI_STAGE", totalDuration)
                } else if (delay == retryCheckpoints.last()) {
                    log(4) { "[PREEMPT_FAILED] id=#$id Launcher not reached after all retries (top=${decision.topPackage}, type=$type)" }
                    endSession(id, group, "RETRY_EXHAUSTED", duration + delay)
                }
            }, delay)
        }
    }

    private fun endSession(id: Int, group: TriggerGroup, reason: String, totalDuration: Long) {
        // Only the owning session clears the shared state; a stale id leaves the current session
        // untouched and only reaches the log call below.
        if (id == sessionId) {
            // invalidate session
            sessionRegistry.lastTriggerTimes.remove(group)
            sessionId = 0
            sessionStartTime = 0L
            currentSession = null
        }
        log(2) { "[SESSION_END] id=#$id reason=$reason totalDuration=${totalDuration}ms" }
    }
}
