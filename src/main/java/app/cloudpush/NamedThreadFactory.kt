/*
 * Thread factory for the launcher's single-thread executors. The kind names the worker (the same
 * kind may serve several executors), and every thread is a background-priority daemon, so no
 * worker keeps the process alive or competes with the UI thread.
 */
package app.cloudpush

import android.os.Process
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

class NamedThreadFactory(private val kind: Int) : ThreadFactory {
    private val count = AtomicInteger()

    override fun newThread(runnable: Runnable): Thread =
        Thread({
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            runnable.run()
        }, "xile-worker-$kind-${count.incrementAndGet()}").apply { isDaemon = true }
}
