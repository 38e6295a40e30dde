/*
 * Starts a desktop refresh on one background thread. It hands this refresher and both callbacks to
 * a DispatchRunnable, and drops any trigger that arrives while the refreshing flag is set.
 */
package app.desktop

import android.content.Context
import app.cloudpush.NamedThreadFactory
import app.iconloader.BlockedAppsRefresher
import app.iconloader.IconLoader
import app.tasks.DispatchRunnable
import com.sydavex.launcher.core.log.Logger
import weather.WeatherRepository2
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class DesktopRefresher(
    val appContext: Context,
    val weatherRepository: WeatherRepository2,
    val blockedAppsSync: BlockedAppsRefresher,
    val desktopHomeSync: DesktopHomeSync,
    val desktopMarqueeSync: MarqueeSyncManager,
    val iconLoader: IconLoader,
    val preferences: DesktopSubScreenSync?,
    val viewModel: DesktopKeymapSync?
) {
    /**
     * compareAndSet checks and sets in one atomic step, so two concurrent callers cannot both
     * start a run.
     */
    val refreshing = AtomicBoolean(false)
    /**
     * One worker thread runs submitted tasks one at a time, in submission order.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(3))

    /**
     * Returns at once without waiting; the callbacks go to the runnable on the executor thread.
     */
    fun refresh(onHomeReady: () -> Any? = {}, onComplete: (Any?) -> Any? = ResultSinkLambda.dataSink) {
        // Only one refresh may run at a time; later triggers are dropped until it finishes.
        if (!refreshing.compareAndSet(false, true)) {
            Logger.d("DesktopRefresh") { "Desktop refresh is already in progress, skipping duplicate trigger" }
            return
        }

        executor.execute(DispatchRunnable(this, onHomeReady, onComplete, 5))
    }
}
