/*
 * Starts server time syncs on one named background thread. Each sync is a BackgroundTask that
 * receives this instance, and two atomic flags decide whether a request submits work or only marks
 * a resync.
 */
package net.pelnemex

import app.background.BackgroundTask
import app.cloudpush.NamedThreadFactory
import app.network.ApiClient
import android.content.Context
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs server time syncs on a single background thread. A request made while a sync
 * is running only marks a resync as pending.
 */
class ServerTimeSync(
    val context: Context,
    val api: ApiClient,
    val clock: ClockAdjuster,
) {

    /**
     * A single thread means that submitted syncs run one after another and never at the same time.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(10))
    val syncing = AtomicBoolean(false)
    val pendingResync = AtomicBoolean(false)

    fun requestSync() {
        // compareAndSet makes the check and the claim one atomic step, so two callers racing here
        // cannot both submit a task.
        if (!syncing.compareAndSet(false, true)) {
            pendingResync.set(true)
            return
        }
        executor.execute(BackgroundTask(25, this))
    }
}
