/*
 * Decides whether a blocked-packages fetch is due and hands a TaskRunnable to a single-thread
 * executor. The inProgress flag stops a second refresh from being queued while it is set.
 */
package app.iconloader

import app.home.recommend.TaskRunnable
import app.cloudpush.NamedThreadFactory
import app.launcher.AppRepository
import app.launcher.DesktopConfigStore
import app.network.ApiClient
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Refreshes the blocked-packages list on a single background thread. Refreshes are skipped
 * within 30 minutes of the last fetch unless forced or the stored channel differs from [channel];
 * only one refresh runs at a time.
 */
class BlockedAppsRefresher(
    val api: ApiClient,
    val repository: AppRepository,
    val preferences: DesktopConfigStore,
    val channel: String
) {
    val executor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(4))
    val inProgress = AtomicBoolean(false)
    val listeners = CopyOnWriteArraySet<() -> Unit>()

    /**
     * Volatile, so a write from any thread is seen by the throttle check in refresh.
     */
    @Volatile
    var lastFetchTime = 0L

    fun refresh(force: Boolean) {
        val now = System.currentTimeMillis()
        val channelChanged = preferences.getBlockedChannel() != channel
        // Example: if lastFetchTime is 20 minutes old, 1,200,000 ms is under 1,800,000 ms, so an
        // unforced call returns. The initial 0 lets the first call through.
        if (!force && !channelChanged && now - lastFetchTime < 1_800_000L) return
        // Only the caller that flips the flag from false to true goes on; every other caller
        // returns without queuing anything.
        if (!inProgress.compareAndSet(false, true)) return

        // A forced refresh or a channel change does not pass on the stored version.
        val currentVersion = if (force || channelChanged) "" else preferences.launcherPrefs.getString("blocked_packages_version", "") ?: ""
        executor.execute(TaskRunnable(this, 29, currentVersion))
    }
}
