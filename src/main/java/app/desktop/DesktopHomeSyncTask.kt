/*
 * Runs one desktop home sync pass using the preferences, gateway, main handler, retry state and
 * callback queue owned by DesktopHomeSync. A forced pass checks the fallbackSource gate and
 * network connectivity, then fetches a snapshot. It applies the snapshot, or refreshes caches when
 * the server reports it unchanged. On success it resets retry state and schedules the next
 * refresh; skips and failures schedule a retry instead. Every forced pass ends by draining the
 * queued callbacks under callbackLock, or by restarting when another forced sync was requested
 * during the run.
 */
package app.desktop

import android.content.Context
import android.net.ConnectivityManager
import app.numeric.toDiagnosticSummary
import com.sydavex.launcher.core.log.Logger

// mode 0 runs a forced sync; any other mode requests a scheduled sync.
class DesktopHomeSyncTask(
    private val homeSync: DesktopHomeSync,
    private val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> forceSync()
            else -> homeSync.requestSync(SyncTrigger.SCHEDULED)
        }
    }

    private fun forceSync() {
        with(homeSync) {
            // Read once, so every branch and the failure handler see the same lock state.
            val unlocked = isUnlocked()
            // Stays false on every early return and on exceptions, so waiting callers get false
            // unless the fetch path completes.
            var synced = false
            try {
                try {
                    val homeTemplate = preferences.hasUserConfig()
                    val cachedTemplate = preferences.getActiveTemplateId()
                    // The log treats a false result as waiting for device registration. The return
                    // still runs the finally block.
                    if (!fallbackSource.invoke()) {
                        Logger.v("DesktopHomeSync") {
                            "Desktop home forceSync skipped: waiting for device registration"
                        }
                        scheduleRetry()
                        return
                    }
                    val connectivityManager = appContext.applicationContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                    val activeNetworkInfo = connectivityManager?.activeNetworkInfo
                    // A null manager or null network info counts as offline.
                    if (activeNetworkInfo == null || !activeNetworkInfo.isConnected) {
                        Logger.v("DesktopHomeSync") {
                            "Desktop home forceSync skipped: no network link"
                        }
                        onOfflineResult(cachedTemplate, homeTemplate, unlocked)
                        scheduleRetry()
                        return
                    }

                    // The cached template id is sent only when preferences allow it; otherwise the
                    // fetch passes null.
                    val fetchTemplateId = if (preferences.isUserSelectedTheme()) {
                        cachedTemplate
                    } else {
                        null
                    }
                    // The version is always passed as 0, and the catalog version falls back to 0
                    // when none is stored.
                    val response = gateway.fetchDesktopConfig(
                        0L,
                        preferences.launcherPrefs.getLong("desktop_catalog_version", 0L),
                        fetchTemplateId
                    )
                    if (!response.notModified) {
                        applyTemplate(response, unlocked)
                        Logger.v("DesktopHomeSync") {
                            "Desktop home config force updated: v${response.version} pageAnim=${response.pageAnimationStyle}"
                        }
                    } else {
                        Logger.v("DesktopHomeSync") {
                            "Desktop home config already current (v${response.version}) pageAnim=${response.pageAnimationStyle}"
                        }
                        // A blank template id in the response falls back to the cached one; for
                        // example, "" becomes cachedTemplate.
                        val homeTemplate2 = response.activeTemplateId.ifBlank {
                            cachedTemplate
                        }
                        if (!isOfficialKidsTemplate(homeTemplate2, unlocked)) {
                            notifyCacheRefresh()
                            refreshIfChanged()
                        }
                    }
                    // Clearing the retry count and any pending retry keeps a success from being
                    // followed by a stale retry.
                    synced = true
                    retryAttempt = 0
                    mainHandler.removeCallbacks(retryRunnable)
                    scheduleRefresh()
                } catch (e: Throwable) {
                    // Catches Throwable, so errors as well as exceptions end in onFetchFailed and
                    // a retry. The preferences are read again because the values taken inside the
                    // try are out of scope here.
                    Logger.d("DesktopHomeSync") {
                        "Desktop home forceSync failed: ${e.toDiagnosticSummary()}"
                    }
                    onFetchFailed(e, preferences.hasUserConfig(), preferences.getActiveTemplateId(), unlocked)
                    scheduleRetry()
                }
            } finally {
                drainQueuedCallbacks(synced)
            }
        }
    }

    // Hands the result to the queued callers, or restarts the sync if another one was requested meanwhile.
    private fun drainQueuedCallbacks(success: Boolean) {
        val callbacks: List<(Boolean) -> Unit>
        val rerun: Boolean
        // Deciding and clearing under the lock means a caller enqueuing at the same time either
        // joins this batch or sees pendingFetch already false.
        synchronized(homeSync.lock) {
            // A pending request wins: the callbacks stay queued for the rerun, and
            // pendingFetch stays set.
            if (homeSync.queuedRestart.getAndSet(false)) {
                callbacks = emptyList()
                rerun = true
            } else {
                callbacks = homeSync.pendingFetchCallbacks.toList()
                homeSync.pendingFetchCallbacks.clear()
                homeSync.pendingFetch.set(false)
                rerun = false
            }
        }
        if (rerun) {
            // Called outside the lock.
            homeSync.fetchInBackground()
            return
        }
        for (callback in callbacks) {
            // Exceptions from a callback are discarded, so one failing caller doesn't stop the
            // rest from being notified.
            runCatching { callback(success) }
        }
    }
}
