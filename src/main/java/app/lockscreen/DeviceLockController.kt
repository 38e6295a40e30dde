package app.lockscreen

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import app.cloudpush.NamedThreadFactory
import app.network.ApiClient
import com.sydavex.launcher.core.log.Logger
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Tracks whether the device lock is visible and brings the launcher's home to the front
 * while it is.
 */
class DeviceLockController(
    context: Context,
    val api: ApiClient
) {
    val appContext: Context = context.applicationContext
    val executor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(6))
    val mainHandler = Handler(Looper.getMainLooper())
    val scheduled = AtomicBoolean(false)

    @Volatile
    var cachedLocked: Boolean? = null

    @Volatile
    var config: LockConfig = LockConfig()

    @Volatile
    var bypassed: Boolean = false

    @Volatile
    var lockVisible: Boolean = false
        private set

    /**
     * While it returns false, an unchanged visible lock brings home to the front again.
     */
    var homeCheck: () -> Boolean = { false }

    var onVisibilityChanged: ((visible: Boolean) -> Unit)? = null

    /**
     * Runs the lock status check on the background executor; only the first call has effect.
     */
    fun scheduleRefresh() {
        if (!scheduled.compareAndSet(false, true)) return
        executor.execute(DeviceLockTask(this, 0))
    }

    /**
     * Brings the launcher's home activity to the foreground with
     * `FLAG_ACTIVITY_NEW_TASK`, `FLAG_ACTIVITY_SINGLE_TOP` and `FLAG_ACTIVITY_REORDER_TO_FRONT`.
     */
    fun bringHome() {
        val intent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            setPackage(appContext.packageName)
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            )
        }
        val result = runCatching { appContext.startActivity(intent) }
        result.exceptionOrNull()?.let {
            Logger.d("DeviceLock") { "Bring home for lock failed: ${it.message}" }
        }
    }

    fun updateLockState(locked: Boolean, forceDispatch: Boolean) {
        val changed = lockVisible != locked
        lockVisible = locked
        if (changed) Logger.v("DeviceLock") { "Device lock visible=$locked" }
        if (changed || forceDispatch) {
            mainHandler.post(VisibilityChangeTask(this, locked, changed))
        } else if (locked && !homeCheck()) {
            mainHandler.post(DeviceLockTask(this, 1))
        }
    }
}
