/*
 * The automatic boost that follows an app launch. running is claimed by the launch that starts a
 * boost and cleared when its toast goes away, so launches in quick succession boost once. session
 * keeps the launched package, which is left running, and runs the boost on its own thread; the
 * result goes to the progress callback, which posts to handler.
 */
package app.boost

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.launcher.DesktopConfigStore
import com.sydavex.launcher.platform.boost.BoostPrivilegeMode
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class BoostSession(context: Context, val settings: DesktopConfigStore, private val manager: BoostManager) {

    inner class LaunchSession {
        val started = AtomicBoolean(false)
        @Volatile var targetPackage: String? = null
        val executor: ExecutorService = Executors.newSingleThreadExecutor()

        /** Stops the background apps but the launched one and reports the result. */
        fun run(onProgress: (BoostResult) -> Any?) {
            val result = runCatching { manager.runBoost(manager.scan(targetPackage)) }
                .getOrElse { BoostResult(BoostPrivilegeMode.NORMAL, 0, 0, "加速没有完成，请稍后再试") }
            started.set(false)
            onProgress(result)
        }
    }

    val context: Context = context.applicationContext
    val handler = Handler(Looper.getMainLooper())
    val running = AtomicBoolean(false)
    val session = LaunchSession()
}
