/*
 * Runnable used as the owner's delayed refresh: action 0 hands work to the owner's single-thread
 * executor, and any other action syncs on the calling thread.
 */
package app.desktop

import app.home.recommend.TaskRunnable2

// Action 0 queues a sync on the worker executor; any other action syncs directly.
class SyncTask(private val owner: DesktopSubScreenSync, private val action: Int) : Runnable {
    override fun run() {
        when (action) {
            0 -> owner.executor.execute(TaskRunnable2(owner, 24, ResultIgnoringLambda.booleanSink))
            else -> owner.syncSubScreen(false)
        }
    }
}
