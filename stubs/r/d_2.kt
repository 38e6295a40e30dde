/*
 * Stand-in for androidx.core's shrunk ActivityRecreator: d and e are ActivityThread's
 * performStopActivity with (token, boolean, reason) and (token, boolean), or null where absent.
 */
package r

import android.os.IBinder
import java.lang.reflect.Method

object d_2 {
    private val activityThread: Class<*>? = runCatching { Class.forName("android.app.ActivityThread") }.getOrNull()

    @JvmField
    val d: Method? = find(IBinder::class.java, Boolean::class.javaPrimitiveType!!, String::class.java)

    @JvmField
    val e: Method? = find(IBinder::class.java, Boolean::class.javaPrimitiveType!!)

    private fun find(vararg types: Class<*>): Method? = runCatching {
        activityThread?.getDeclaredMethod("performStopActivity", *types)?.apply { isAccessible = true }
    }.getOrNull()
}
