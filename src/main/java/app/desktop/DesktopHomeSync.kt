/*
 * Coordinates desktop template sync. applyTemplate stores a snapshot, hands it to the CMS
 * controller, copies its weather city into the weather repository and fires the refresh listeners.
 * onFetchFailed and onOfflineResult choose a fallback from two inputs, official-kids status and
 * whether a cache exists, and always end by broadcasting a SubScreenSyncResult. requestFetch
 * collects callbacks under lock so that only one background fetch is submitted to the
 * single-thread executor at a time. enqueueRequest sends numbered requests to the same executor.
 * Retry and refresh timers are posted on the main-looper handler and do nothing while started is
 * false.
 */
package app.desktop

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.cloudpush.NamedThreadFactory
import app.launcher.DesktopConfigStore
import app.launcher.theme.ThemePresets
import app.network.ApiClient
import app.numeric.toDiagnosticSummary
import com.sydavex.launcher.core.log.Logger
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import weather.ChinaCity
import weather.ChinaCityCatalog
import weather.Province
import weather.WeatherRepository2

/**
 * 桌面模板 CMS 同步协调器。
 *
 * 负责桌面快照的应用、拉取失败与离线时的本地兜底、定时刷新与重试调度，
 * 并向监听器广播刷新通知与同步结果。
 *
 * **错误处理**：
 * - 应用快照：缓存 + 同步天气位置 + 触发 [notifyRefreshed]
 * - 拉取失败 / 离线 + 有缓存：保持当前模板，并从缓存刷新
 * - 拉取失败 / 离线 + 无缓存：恢复本地状态并初始化默认配置
 * - 官方儿童模板：无缓存时只恢复本地状态，不初始化默认配置
 */
class DesktopHomeSync(
    val appContext: Context,
    val gateway: ApiClient,
    val preferences: DesktopConfigStore,
    val cmsRepository: DesktopHost?,
    val weatherLocationSink: WeatherRepository2?,
    val isUnlocked: () -> Boolean,
    val fallbackSource: () -> Boolean,
) {
    /**
     * Bound to the main looper, so the retry and refresh runnables posted by scheduleRetry and
     * scheduleRefresh run on the main thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Reposted by scheduleRetry, which removes any earlier pending instance before posting, so at
     * most one retry waits at a time.
     */
    val retryRunnable = DesktopSyncTask(this, 0)
    /**
     * Reposted by scheduleRefresh, which likewise removes any earlier pending instance before
     * posting.
     */
    val refreshRunnable = DesktopHomeSyncTask(this, 1)
    /**
     * Gate for scheduleRetry and scheduleRefresh: while it is false, both return without posting
     * anything.
     */
    val started = AtomicBoolean(false)
    /**
     * Read and then incremented on each scheduleRetry call; only its value clamped to 0..6 affects
     * the delay.
     */
    var retryAttempt = 0

    /** 单线程执行器，串行执行后台拉取任务。 */
    val executor: ExecutorService = Executors.newSingleThreadExecutor(
        NamedThreadFactory(7)
    )

    val fetching = AtomicBoolean(false)

    /** 已提交拉取时为 true；此时新的 [requestFetch] 只登记回调并置 [queuedRestart]。 */
    val pendingFetch = AtomicBoolean(false)

    /** 拉取已提交期间有人再次请求拉取时置 true。 */
    val queuedRestart = AtomicBoolean(false)

    /** 保护回调列表与 [pendingFetch] / [queuedRestart] 标记。 */
    val lock = Any()

    /** 等待本轮拉取完成的回调列表。 */
    val pendingFetchCallbacks = ArrayList<(Boolean) -> Unit>()

    /** 同步结果监听器。 */
    val resultListeners = CopyOnWriteArraySet<(SubScreenSyncResult) -> Unit>()

    /** 桌面刷新监听器，不携带结果信息。 */
    val refreshListeners = CopyOnWriteArraySet<() -> Unit>()

    /** 为每次入队的请求分配递增编号。 */
    val requestCounter = AtomicInteger(0)

    /** Set once a desktop config has been applied or restored and the listeners were told. */
    val configLoaded = AtomicBoolean(false)

    /** Set once a sync pass has ended without fresh config (offline, failure or unchanged). */
    val waitExpired = AtomicBoolean(false)

    /**
     * 应用一份桌面快照。
     *
     * - 官方儿童模板：只保存快照，不刷新桌面。
     * - 否则：交给 CMS 控制器，未处理时保存完整快照；再同步天气位置并通知上层重绘。
     */
    fun applyTemplate(snapshot: DesktopHomeSnapshot, duringTopicTransition: Boolean) {
        // When the kids check matches, the snapshot is stored but the CMS controller, weather sync
        // and refresh listeners are all skipped.
        if (isOfficialKidsTemplate(snapshot.activeTemplateId, duringTopicTransition)) {
            preferences.saveSnapshot(snapshot)
            if (Logger.isLoggable(2)) {
                "DesktopHomeSync".runCatching { "Archive official kids, skip live home template=${snapshot.activeTemplateId}" }
                    .getOrElse { "<log message evaluation failed: ${it.message}>" }
            }
            return
        }
        // The ?. call yields null both when no CMS controller is attached and when applySnapshot
        // returns null, and in either case the full snapshot is persisted locally instead.
        if (cmsRepository?.applyLayout(snapshot) == null) {
            preferences.saveFullSnapshot(snapshot)
        }
        // Runs on every non-kids path, whether or not the CMS controller handled the snapshot.
        syncWeatherLocation(snapshot)
        notifyRefreshed()
    }

    /** 若 CMS 当前槽位与本地持久化槽位不同且本地槽位不为空，则同步并通知刷新。 */
    fun refreshIfChanged() {
        // With no CMS controller there is nothing to compare, so the method returns without
        // notifying anyone.
        val cms = cmsRepository ?: return
        val topicSlots = cms.getDefaultConfig().slots
        val persistedSlots = preferences.getAllSlots()
        // An empty persisted slot map never triggers a resync, even when it differs from the CMS
        // state; for example, CMS holding slots while local storage holds none leaves everything
        // unchanged.
        if (topicSlots != persistedSlots && persistedSlots.isNotEmpty()) {
            cms.resyncSlots()
            notifyRefreshed()
        }
    }

    /**
     * 同步本地状态。CMS 控制器恢复了本地状态时通知 [notifyRefreshed]；
     * 未挂载 CMS 控制器时初始化默认配置并通知 [notifyRefreshed]。
     */
    fun syncLocalState() {
        val cms = cmsRepository
        // When a controller exists but restoreState returns false, neither listeners nor defaults
        // are touched; defaults are initialised only when no controller is attached.
        if (cms != null && cms.restoreState()) {
            notifyRefreshed()
        } else if (cms == null) {
            // 未挂载 CMS 控制器：直接初始化本地默认配置
            preferences.initDefaults()
            notifyRefreshed()
        }
    }

    /**
     * 登记 [onComplete] 并请求一次后台拉取。
     *
     * 已有拉取提交时只置 [queuedRestart]，不再重复提交。
     */
    fun requestFetch(onComplete: (Boolean) -> Unit) {
        // The callback is registered before the pending check, so a caller arriving while a fetch
        // is already submitted still joins the waiting list.
        synchronized(lock) {
            pendingFetchCallbacks.add(onComplete)
            // Second and later callers only set queuedRestart and return, so exactly one caller
            // per pending cycle reaches fetchInBackground.
            if (pendingFetch.get()) {
                queuedRestart.set(true)
                return
            }
            pendingFetch.set(true)
        }
        // Submission happens outside the lock, so executor.execute never runs while other callers
        // are blocked on lock.
        fetchInBackground()
    }

    /**
     * 拉取失败时：按是否官方儿童模板、是否有缓存分别处理，并广播结果。
     *
     * - hasCache=true：保持当前模板，并从缓存刷新。
     * - hasCache=false：恢复本地状态并初始化默认配置（官方儿童模板只恢复本地状态）。
     */
    fun onFetchFailed(
        e: Throwable,
        hasCache: Boolean,
        activeTemplate: String,
        duringTopicTransition: Boolean,
    ) {
        // Kids with cache dispatches NetworkErrorWithCache without any refresh, and kids without
        // cache runs syncLocalState only. Non-kids with cache reloads from cache, and non-kids
        // without cache runs syncLocalState and then initDefaults.
        val kids = isOfficialKidsTemplate(activeTemplate, duringTopicTransition)
        if (kids) {
            if (!hasCache) syncLocalState()
            if (Logger.isLoggable(3)) {
                "DesktopHomeSync".runCatching {
                    "Skip restoring official kids after fetch fail; ${e.toDiagnosticSummary()}"
                }.getOrElse { "<log message evaluation failed: ${it.message}>" }
            }
            val root =
                if (hasCache) SubScreenSyncResult.NetworkErrorWithCache(activeTemplate, e) else SubScreenSyncResult.NetworkErrorNoCache(error = e)
            dispatchResult(root)
        } else if (hasCache) {
            // 有缓存：保持当前模板，并从缓存刷新
            notifyCacheRefresh()
            if (Logger.isLoggable(3)) {
                "DesktopHomeSync".runCatching {
                    "Fetch failed, keep cached template=$activeTemplate; ${e.toDiagnosticSummary()}"
                }.getOrElse { "<log message evaluation failed: ${it.message}>" }
            }
            dispatchResult(SubScreenSyncResult.NetworkErrorWithCache(activeTemplate, e))
        } else {
            // 无缓存：恢复本地状态并初始化默认配置
            syncLocalState()
            if (Logger.isLoggable(3)) {
                "DesktopHomeSync".runCatching {
                    "Fetch failed without cache: use local minimal; ${e.toDiagnosticSummary()}"
                }.getOrElse { "<log message evaluation failed: ${it.message}>" }
            }
            // Runs after syncLocalState, so defaults are initialised even when the CMS controller
            // has already restored local state.
            preferences.initDefaults()
            dispatchResult(SubScreenSyncResult.NetworkErrorNoCache(error = e))
        }
    }

    /**
     * 离线路径：按是否官方儿童模板、是否有缓存分别处理，并广播结果。
     * - 有缓存：保持当前模板，并从缓存刷新。
     * - 无缓存：恢复本地状态并初始化默认配置（官方儿童模板只恢复本地状态）。
     */
    fun onOfflineResult(
        activeTemplate: String,
        hasCache: Boolean,
        duringTopicTransition: Boolean,
    ) {
        // Uses the same branches as onFetchFailed, but the results are Offline types and the
        // with-cache result carries the stored config version.
        val kids = isOfficialKidsTemplate(activeTemplate, duringTopicTransition)
        if (kids) {
            if (!hasCache) syncLocalState()
            if (Logger.isLoggable(2)) {
                "DesktopHomeSync"
                    .runCatching { "Skip restoring official kids while locked (offline cache=$hasCache template=$activeTemplate)" }
                    .getOrElse { "<log message evaluation failed: ${it.message}>" }
            }
            val r =
                if (hasCache) {
                    // No cache reload comes before this read on the kids path, so the reported
                    // version is whatever is already stored.
                    SubScreenSyncResult
                        .OfflineWithCache(
                            activeTemplate,
                            preferences.getConfigVersion(),
                        )
                } else {
                    SubScreenSyncResult.OfflineNoCache()
                }
            dispatchResult(r)
        } else if (hasCache) {
            // 离线 + 有缓存：保持当前模板
            notifyCacheRefresh()
            // Read after notifyCacheRefresh has run; the same value goes into both the log text
            // and OfflineWithCache.
            val v = preferences.getConfigVersion()
            if (Logger.isLoggable(2)) {
                "DesktopHomeSync"
                    .runCatching { "Offline with cache: keep template=$activeTemplate v$v" }
                    .getOrElse { "<log message evaluation failed: ${it.message}>" }
            }
            dispatchResult(SubScreenSyncResult.OfflineWithCache(activeTemplate, v))
        } else {
            // 离线 + 无缓存：恢复本地状态并初始化默认配置
            syncLocalState()
            if (Logger.isLoggable(3)) {
                "DesktopHomeSync"
                    .runCatching { "Offline without cache: use local minimal home" }
                    .getOrElse { "<log message evaluation failed: ${it.message}>" }
            }
            preferences.initDefaults()
            dispatchResult(SubScreenSyncResult.OfflineNoCache())
        }
    }

    /** CMS 控制器从缓存刷新成功时通知 [notifyRefreshed]。 */
    fun notifyCacheRefresh() {
        val cms = cmsRepository
        // Listeners fire only when a controller exists and reloadFromCache returns true; otherwise
        // the call does nothing.
        if (cms != null && cms.reloadFromCache()) notifyRefreshed()
    }

    /** 显式通知监听器（让上层知道应当重绘）。 */
    fun notifyRefreshed() {
        configLoaded.set(true)
        // CopyOnWriteArraySet iterates over a snapshot, so a listener that adds or removes
        // listeners does not change the current pass.
        refreshListeners.forEach { it.invoke() }
    }

    /** 广播同步结果给所有订阅方。 */
    fun dispatchResult(result: SubScreenSyncResult) {
        waitExpired.set(true)
        // Listeners run on the caller's thread, in the set's insertion order.
        resultListeners.forEach { it.invoke(result) }
    }

    /** 指数退避重试（45 秒起，每次翻倍，最多 2^6 倍，上限 30 分钟）。 */
    fun scheduleRetry() {
        if (!started.get()) return
        val base = 45_000L
        // Attempt 0 gives 45 s, 1 gives 90 s and 5 gives 45 000 × 32 = 1 440 000 ms (24 min). From
        // attempt 6 the factor stays at 64, giving 2 880 000 ms, which the next step caps to 1 800
        // 000 ms (30 min).
        val delay = base * (1 shl (retryAttempt++).coerceIn(0, 6))
        val capped = delay.coerceAtMost(30 * 60_000L)
        mainHandler.removeCallbacks(retryRunnable)
        mainHandler.postDelayed(retryRunnable, capped)
    }

    /** 按当前模板上次拉取时间的剩余有效期安排下次刷新。 */
    fun scheduleRefresh() {
        if (!started.get()) return
        val activeTemplate = preferences.getActiveTemplateId()
        val lastAt = preferences.getFetchedAt(activeTemplate)
        val now = System.currentTimeMillis()
        val fallbackDelay = 25 * 60_000L
        // The delay is the rest of a 25-minute (1 500 000 ms) window since the last fetch. A fetch
        // 10 min ago gives 15 min, while no recorded fetch, or one 25 min or more ago, gives the
        // full 25 min.
        val delay = if (lastAt <= 0L) {
            fallbackDelay
        } else {
            val remain = fallbackDelay - (now - lastAt)
            if (remain > 0L) remain else fallbackDelay
        }
        mainHandler.removeCallbacks(refreshRunnable)
        mainHandler.postDelayed(refreshRunnable, delay)
    }

    /**
     * Queues one sync pass on the executor unless one is already running; [trigger] only names
     * the cause in the log.
     */
    fun requestSync(trigger: SyncTrigger) {
        if (Logger.isLoggable(2)) {
            "DesktopHomeSync".runCatching { "Desktop home sync requested: $trigger" }
                .getOrElse { "<log message evaluation failed: ${it.message}>" }
        }
        DesktopSyncTask(this, 0).run()
    }

    /**
     * Shows the stored copy of [templateId] before the server answer is applied. Returns false
     * when that template was never fetched; the official kids template is kept stored only.
     */
    fun applyCachedTemplate(templateId: String, duringTopicTransition: Boolean): Boolean {
        if (preferences.getFetchedAt(templateId) <= 0L) return false
        if (!isOfficialKidsTemplate(templateId, duringTopicTransition)) {
            preferences.applyTemplate(templateId)
            notifyCacheRefresh()
        }
        return true
    }

    /**
     * 当 [duringTopicTransition] 为 true 或 [isUnlocked] 返回 true 时，
     * 判断模板别名是否为官方儿童模板 `kids_toy`。
     */
    fun isOfficialKidsTemplate(templateId: String, duringTopicTransition: Boolean): Boolean =
        (duringTopicTransition || isUnlocked()) && ThemePresets.resolveAlias(templateId) == "kids_toy"

    /**
     * Submits a DesktopHomeSyncTask built with 0 to the single-thread executor, so background
     * fetches run one at a time in submission order.
     */
    fun fetchInBackground() {
        executor.execute(DesktopHomeSyncTask(this, 0))
    }

    /**
     * 从桌面快照中解析天气城市，与当前天气位置不同时同步到天气仓库。
     *
     * 查找顺序：
     * 1. 先用 `home_recommend_top` 槽位
     * 2. 回退到 `home_weather_clock` 槽位
     * 3. 最后兜底扫描所有槽位，找第一个 type=weather 或带天气城市的项
     */
    fun syncWeatherLocation(snapshot: DesktopHomeSnapshot) {
        // A named slot is taken only when its weatherCity is not blank; otherwise the lookup
        // falls through to the next named slot and then to the scan of all slots.
        val weatherSlot: DesktopSlotItem = snapshot.slots["home_recommend_top"]?.takeIf { it.weatherCity.isNotBlank() }
            ?: snapshot.slots["home_weather_clock"]?.takeIf { it.weatherCity.isNotBlank() }
            ?: snapshot.slots.values.firstOrNull { it.type == "weather" || it.weatherCity.isNotBlank() }
            ?: return
        val locationName = weatherSlot.weatherCity.trim()
        if (locationName.isBlank()) return
        val currentCity = preferences.weatherLocationName
        // A case-insensitive match with the stored location name stops repeated syncs for the same
        // city, for example "Beijing" against "beijing".
        if (locationName.equals(currentCity, ignoreCase = true)) return
        // 优先使用天气仓库的省份列表，缺失时回退到静态城市目录。
        val provinces = weatherLocationSink?.getCities()
            ?: ChinaCityCatalog.getCities(preferences, null)
        val match: Pair<Province, ChinaCity>? =
            ChinaCityCatalog.findCityById("", provinces)
                ?: ChinaCityCatalog.findByProvinceAndCity("", locationName, provinces)
        // When no city matches, the weather location is left unchanged.
        if (match != null) {
            if (Logger.isLoggable(2)) {
                "DesktopHomeSync".runCatching { "Syncing weather location from CMS desktop slot: ${match.second.name} (${match.second.locationId})" }
                    .getOrElse { "<log message evaluation failed: ${it.message}>" }
            }
            // The short name falls back to the full name when blank; with no weather repository
            // attached, the ?. call makes this a no-op even though a match was found.
            weatherLocationSink?.setLocation(match.second.locationId, match.second.shortName.ifBlank { match.second.name }, match.first.name)
        }
    }

    companion object {

        /** 以 [reason] 标记向串行执行器提交一次拉取请求；空白的 [reason] 直接忽略。 */
        @JvmStatic
        fun enqueueRequest(home: DesktopHomeSync, reason: String) {
            // Blank reasons are dropped before the counter is touched, so request ids stay
            // consecutive from 1 across accepted requests.
            val onComplete: (Boolean) -> Unit = {}
            if (!reason.isBlank()) {
                val requestId = home.requestCounter.incrementAndGet()
                home.executor.execute(DesktopActionTask(home, reason, requestId, onComplete))
            }
        }
    }
}
