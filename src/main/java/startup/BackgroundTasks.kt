/*
 * The worker thread that launcher start-up hands its slow steps to (TaskRunnable kind 21), so they
 * run after each other and off the thread that started them.
 */
package startup

import app.cloudpush.NamedThreadFactory
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object BackgroundTasks {
    val executor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(21))
}
