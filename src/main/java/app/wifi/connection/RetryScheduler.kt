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

    /**
     * One run: a run whose id is no longer the newest, or one that finds the scheduler paused, does
     * nothing. It asks the backend for its time; a failure schedules the next run with a doubling
     * delay (2 s up to 5 min, plus up to 1 s of jitter), a success resets the delay.
     */
    fun fetchWithRetry(id: Long) {
        synchronized(this) {
            if (id != taskId || paused) return
            pendingTask = null
        }
        if (runCatching { apiClient.fetchServerTime() }.isSuccess) {
            retryAttempt = 1
        } else synchronized(this) {
            if (id == taskId && !paused) {
                val delay = (1L shl retryAttempt.coerceAtMost(8)).coerceAtMost(300L) + random.nextInt(2)
                retryAttempt++
                scheduleRetry(delay)
            }
        }
    }
}
