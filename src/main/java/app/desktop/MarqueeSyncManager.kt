/*
 * Keeps the desktop marquee and boot popup settings in step with the backend. A sync pass fetches
 * the config, sending the stored version once one was stored so that an unchanged config costs
 * nothing, hands the snapshot to the desktop host (or, without one, stores it) and plans the next
 * pass 25 minutes later. A failed pass retries after 45 s, doubling up to 30 minutes. Timers do
 * nothing until started is set; loading keeps a second pass off the executor while one runs.
 */
package app.desktop

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.cloudpush.NamedThreadFactory
import app.iconloader.AppLauncher
import app.launcher.DesktopConfigStore
import app.network.ApiClient
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class MarqueeSyncManager(
    val repository: ApiClient,
    private val launcher: AppLauncher,
    val preferences: DesktopConfigStore,
    val host: DesktopHost?
) {
    val context: Context get() = launcher.context
    val handler = Handler(Looper.getMainLooper())
    val executor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(5))
    val started = AtomicBoolean(false)
    val loading = AtomicBoolean(false)
    /** Set once a pass has applied a snapshot. */
    val loaded = AtomicBoolean(false)
    /** Set once a pass has ended, with or without success. */
    val attempted = AtomicBoolean(false)
    var retryCount = 0
    val retryRunnable = MarqueeSyncTask(this, 0)
    val pollRunnable = MarqueeSyncTask(this, 0)

    /**
     * Fetches the config from the backend; a not-modified answer gives the stored snapshot. The
     * answer is stored as it came, so the store's reader turns it into the snapshot.
     */
    fun currentSnapshot(): DesktopMarqueeSnapshot {
        val prefs = preferences.launcherPrefs
        val known = prefs.contains(KEY_MARQUEE)
        val data = repository.fetchMarquee(if (known) preferences.getMarqueeConfig().version else 0L)
        if (!(known && data.optBoolean("notModified", false))) {
            prefs.edit().putString(KEY_MARQUEE, data.toString()).apply()
        }
        return preferences.getMarqueeConfig()
    }

    /** One pass on the calling thread, which must not be the main thread. */
    fun syncOnce() {
        try {
            val snapshot = currentSnapshot()
            if (host?.applyPreset(snapshot) == null) preferences.saveMarquee(snapshot)
            loaded.set(true)
            attempted.set(true)
            retryCount = 0
            handler.removeCallbacks(retryRunnable)
            handler.removeCallbacks(pollRunnable)
            scheduleNextSync()
        } catch (t: Throwable) {
            attempted.set(true)
            scheduleRetry()
        } finally {
            loading.set(false)
        }
    }

    fun scheduleNextSync() {
        if (!started.get()) return
        handler.removeCallbacks(pollRunnable)
        handler.postDelayed(pollRunnable, 25 * 60_000L)
    }

    fun scheduleRetry() {
        if (!started.get()) return
        val delay = (45_000L shl (retryCount++).coerceIn(0, 6)).coerceAtMost(30 * 60_000L)
        handler.removeCallbacks(retryRunnable)
        handler.postDelayed(retryRunnable, delay)
    }

    private companion object {
        const val KEY_MARQUEE = "desktop_marquee_config"
    }
}
