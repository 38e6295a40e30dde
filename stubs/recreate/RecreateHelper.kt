/*
 * Stand-in for the shrunk copy of androidx.core's ActivityRecreator that UiActionRunner kind 1
 * uses to recreate an activity below API 28 (the served class keeps these members package-private):
 * the reflective handles on ActivityThread and Activity, the lifecycle callbacks that queue the
 * missing onStop of the recreated activity, and the two runnables posted around the recreate call.
 */
package recreate

import android.app.Activity
import android.app.Application
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.lang.reflect.Field
import java.lang.reflect.Method

object RecreateHelper {
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    private val activityThread: Class<*>? = runCatching { Class.forName("android.app.ActivityThread") }.getOrNull()

    @JvmField
    val mainThreadField: Field = Activity::class.java.getDeclaredField("mMainThread").apply { isAccessible = true }

    @JvmField
    val tokenField: Field = Activity::class.java.getDeclaredField("mToken").apply { isAccessible = true }

    /** ActivityThread.performStopActivity(IBinder, boolean, String). */
    @JvmField
    val performStopMethod: Method? = method("performStopActivity", IBinder::class.java, Boolean::class.javaPrimitiveType!!, String::class.java)

    /** ActivityThread.performStopActivity(IBinder, boolean), the older form. */
    @JvmField
    val performStopLegacyMethod: Method? = method("performStopActivity", IBinder::class.java, Boolean::class.javaPrimitiveType!!)

    /** ActivityThread.requestRelaunchActivity, needed on API 26 and 27 only. */
    @JvmField
    val requestRelaunchMethod: Method? = if (Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27) {
        method("requestRelaunchActivity", IBinder::class.java, List::class.java, List::class.java, Int::class.javaPrimitiveType!!,
            Boolean::class.javaPrimitiveType!!, Configuration::class.java, Configuration::class.java,
            Boolean::class.javaPrimitiveType!!, Boolean::class.javaPrimitiveType!!)
    } else null

    private fun method(name: String, vararg types: Class<*>): Method? =
        runCatching { activityThread?.getDeclaredMethod(name, *types)?.apply { isAccessible = true } }.getOrNull()

    /** Queues the stop of the old instance when it was destroyed for the relaunch without being stopped. */
    fun queueOnStop(token: Any?, hashCode: Int, activity: Activity): Boolean = runCatching {
        val current = tokenField.get(activity)
        if (current !== token || activity.hashCode() != hashCode) return false
        val thread = mainThreadField.get(activity)
        mainHandler.postAtFrontOfQueue {
            try {
                performStopMethod?.invoke(thread, current, false, "AppCompat recreation")
                    ?: performStopLegacyMethod?.invoke(thread, current, false)
            } catch (e: RuntimeException) {
                if (e.javaClass == RuntimeException::class.java && e.message?.startsWith("Unable to stop") == true) throw e
            } catch (ignored: Throwable) {
            }
        }
        true
    }.getOrDefault(false)

    class RecreateCallbacks(private var activity: Activity?) : Application.ActivityLifecycleCallbacks {
        @JvmField
        var currentlyRecreatingToken: Any? = null
        private val recreatingHashCode = activity.hashCode()
        private var started = false
        private var destroyed = false
        private var stopQueued = false

        override fun onActivityStarted(a: Activity) {
            if (activity === a) started = true
        }

        override fun onActivityDestroyed(a: Activity) {
            if (activity === a) {
                activity = null
                destroyed = true
            }
        }

        override fun onActivityPaused(a: Activity) {
            if (destroyed && !stopQueued && !started && queueOnStop(currentlyRecreatingToken, recreatingHashCode, a)) {
                stopQueued = true
                currentlyRecreatingToken = null
            }
        }

        override fun onActivityCreated(a: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(a: Activity) {}
        override fun onActivityStopped(a: Activity) {}
        override fun onActivitySaveInstanceState(a: Activity, outState: Bundle) {}
    }
}

/** Marks the token of the activity being recreated once the current message is done. */
class RelaunchRunnable(private val callbacks: RecreateHelper.RecreateCallbacks, private val token: Any) : Runnable {
    override fun run() {
        callbacks.currentlyRecreatingToken = token
    }
}

/** Takes the lifecycle callbacks off the application again after the recreate. */
class RestoreRunnable(private val application: Application, private val callbacks: RecreateHelper.RecreateCallbacks) : Runnable {
    override fun run() = application.unregisterActivityLifecycleCallbacks(callbacks)
}
