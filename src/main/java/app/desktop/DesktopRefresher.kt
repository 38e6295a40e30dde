/*
 * Starts a desktop refresh on one background thread. It hands this refresher and both callbacks to
 * a DispatchRunnable, and drops any trigger that arrives while the refreshing flag is set.
 */
package app.desktop

import android.content.Context
import app.cloudpush.NamedThreadFactory
import app.iconloader.BlockedAppsRefresher
import app.iconloader.IconLoader
import app.launcher.callbacks.LauncherDispatchCallback
import app.launcher.callbacks.LauncherSupplierAction
import app.tasks.DispatchRunnable
import com.sydavex.launcher.core.log.Logger
import weather.WeatherRepository2
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class DesktopRefresher(
    private val appContext: Context,
    private val weatherRepository: WeatherRepository2,
    private val blockedAppsSync: BlockedAppsRefresher,
    private val desktopHomeSync: DesktopHomeSync,
    private val desktopMarqueeSync: MarqueeSyncManager,
    private val iconLoader: IconLoader,
    private val preferences: AppPreferences?,
    private val viewModel: DesktopViewModel?
) {
    /**
     * compareAndSet checks and sets in one atomic step, so two concurrent callers cannot both
     * start a run.
     */
    private val refreshing = AtomicBoolean(false)
    /**
     * One worker thread runs submitted tasks one at a time, in submission order.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(3))

    /**
     * Returns at once without waiting; the callbacks go to the runnable on the executor thread.
     */
    fun refresh(onHomeReady: LauncherSupplierAction = NoopCallback, onComplete: LauncherDispatchCallback = ResultSinkLambda.dataSink) {
        // Only one refresh may run at a time; later triggers are dropped until it finishes.
        if (!refreshing.compareAndSet(false, true)) {
            Logger.d("DesktopRefresh") { "Desktop refresh is already in progress, skipping duplicate trigger" }
            return
        }

        executor.execute(DispatchRunnable(this, onHomeReady, onComplete, 5))
    }
}
