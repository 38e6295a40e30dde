/*
 * Marquee sync step: mode 0 queues a pass on the manager's executor unless one is already
 * loading (it is what the timers post); any other mode runs the pass on the calling thread.
 */
package app.desktop

class MarqueeSyncTask(private val owner: MarqueeSyncManager, private val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> if (owner.loading.compareAndSet(false, true)) owner.executor.execute(MarqueeSyncTask(owner, 1))
            else -> owner.syncOnce()
        }
    }
}
