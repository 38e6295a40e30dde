/*
 * Runs delayed retries on a single background thread, one task at a time, and hands each run the
 * id it was scheduled with.
 */
package app.wifi.connection

import android.content.Context
import app.network.ApiClient
import java.util.Random
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

internal class RetryScheduler(
    context: Context,
    val apiClient: ApiClient,
) {
    val appContext: Context = context.applicationContext
    val executor: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { runnable -> Thread(runnable) }
    var pendingTask: ScheduledFuture<*>? = null
    var taskId: Long = 0L
    var paused: Boolean = false
    val random = Random()
    var retryAttempt: Int = 1

    fun scheduleRetry(delaySeconds: Long) {
        // Incrementing before capture gives each scheduled run a distinct id, and pendingTask then
        // refers only to the newest one.
        val currentTaskId = ++taskId
        pendingTask =
            executor.schedule(
                Runnable { fetchWithRetry(currentTaskId) },
                delaySeconds,
                TimeUnit.SECONDS,
            )
    }
}
