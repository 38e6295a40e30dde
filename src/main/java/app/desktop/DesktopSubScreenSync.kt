/*
 * Keeps the desktop sub-screen snapshot cached in preferences in step with the server.
 * syncSubScreen sends either the cached version or 0, then handles a not-modified reply or a new
 * payload. It stores the result, posts UI work to the main thread and arms the next refresh.
 * scheduleRefresh posts the shared syncTask on the main handler for whatever is left of a 1500000
 * ms window. When syncTask fires, it moves the sync onto the single-thread executor. reportTools
 * registers every featured slot that has a package name with the download coordinator.
 */
package app.desktop

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.cloudpush.NamedThreadFactory
import app.home.recommend.TaskRunnable2
import app.install.AppDownloadCoordinator
import app.iconloader.DispatchRunnable
import app.launcher.DesktopConfigStore
import app.network.ApiClient
import app.numeric.diffBannerState
import com.sydavex.launcher.core.log.Logger
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class DesktopSubScreenSync(
    context: Context,
    private val gateway: ApiClient,
    private val preferences: DesktopConfigStore
) {
    /**
     * The delayed syncTask runs on the main looper, so the sync itself has to be handed off to the
     * executor rather than run here.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single thread means that queued syncs run one at a time, in order.
     */
    internal val executor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(4))
    val syncing = AtomicBoolean(false)
    /**
     * Gates scheduleRefresh; while this is false, no timer is armed.
     */
    val active = AtomicBoolean(false)
    val listeners = CopyOnWriteArraySet<(DesktopSubScreenSnapshot) -> Unit>()
    /**
     * A single shared instance, so that removeCallbacks in scheduleRefresh can cancel the post
     * that is already pending.
     */
    private val syncTask = SyncTask(this, 0)

    fun syncSubScreen(fromEnteringDesktop: Boolean): Boolean {
        try {
            // Entering the desktop sends version 0, so the request is never a conditional one.
            val localVersion = if (fromEnteringDesktop) {
                0L
            } else {
                val currentTime = System.currentTimeMillis()
                val version = preferences.launcherPrefs.getLong("desktop_sub_screen_version", 0L)
                val fetchedAt = preferences.launcherPrefs.getLong("desktop_sub_screen_fetched_at", 0L)
                // The cached version is reused only if both stored values are positive and the
                // fetch is under 25 minutes old; for example, a fetch 30 minutes ago sends 0.
                if (version > 0L && fetchedAt > 0L && currentTime - fetchedAt < 1500000L) version else 0L
            }
            val response = gateway.fetchSubScreen(localVersion)
            // The cache stays authoritative here, and its featured slots are registered again.
            if (response.notModified) {
                reportTools(preferences.getSubScreenConfig())
                if (response.policyKnown) {
                    // A null result means the banner state needs no change; a non-null result is
                    // saved with flag false and then dispatched.
                    val updated = preferences.getSubScreenConfig().diffBannerState(response)
                    if (updated != null) {
                        preferences.saveSubScreen(updated, false)
                        handler.post(DispatchRunnable(this, 5, updated))
                        scheduleRefresh()
                        return true
                    }
                }
                if (Logger.isLoggable(1)) {
                    "DesktopSubScreenSync".isBlank()
                    runCatching { "Sub-screen config not modified (v$localVersion)" }.exceptionOrNull()?.let { "<log message evaluation failed: ${it.message}>" } ?: runCatching { "Sub-screen config not modified (v$localVersion)" }.getOrNull()
                }
                scheduleRefresh()
                return true
            }
            val oldConfig = preferences.getSubScreenConfig()
            reportTools(response)
            // Both branches save with flag true; only a differing snapshot posts a UI update.
            if (oldConfig == response) {
                if (Logger.isLoggable(1)) {
                    "DesktopSubScreenSync".isBlank()
                    runCatching { "Sub-screen config identical to local cache, skipping UI update" }.exceptionOrNull()?.let { "<log message evaluation failed: ${it.message}>" } ?: runCatching { "Sub-screen config identical to local cache, skipping UI update" }.getOrNull()
                }
                preferences.saveSubScreen(response, true)
            } else {
                preferences.saveSubScreen(response, true)
                handler.post(TaskRunnable2(this, 25, response))
            }
            scheduleRefresh()
            return true
        } catch (throwable: Throwable) {
            if (Logger.isLoggable(3)) {
                "DesktopSubScreenSync".isBlank()
                runCatching { "Failed to sync sub-screen config: ${throwable.message}" }.exceptionOrNull()?.let { "<log message evaluation failed: ${it.message}>" } ?: runCatching { "Failed to sync sub-screen config: ${throwable.message}" }.getOrNull()
            }
            return false
        } finally {
            // Runs on every exit path, including the early returns.
            syncing.set(false)
        }
    }

    fun scheduleRefresh() {
        if (!active.get()) return
        val fetchedAt = preferences.launcherPrefs.getLong("desktop_sub_screen_fetched_at", 0L)
        val currentTime = System.currentTimeMillis()
        var delay = 1500000L
        if (fetchedAt > 0L) {
            // For example, a fetch 10 minutes ago leaves 900000 ms. If the window has passed or
            // nothing was ever fetched, the full 1500000 ms is used.
            val remaining = 1500000L - (currentTime - fetchedAt)
            if (remaining > 0L) delay = remaining
        }
        // Removing first keeps at most one pending syncTask.
        handler.removeCallbacks(syncTask)
        handler.postDelayed(syncTask, delay)
    }

    private fun reportTools(snapshot: DesktopSubScreenSnapshot) {
        // Slots with a blank package name are skipped, and a blank title falls back to appName.
        snapshot.featuredSlots.forEach { slot ->
            if (slot.packageName.isNotBlank()) {
                AppDownloadCoordinator.upsertRemoteInfoDefaults(
                    packageName = slot.packageName,
                    versionCode = slot.versionCode,
                    downloadUrl = slot.downloadUrl,
                    title = slot.title.ifBlank { slot.appName },
                    forceUpdate = false,
                    onlyWifi = false,
                    iconUrl = slot.icon,
                )
            }
        }
    }
}
