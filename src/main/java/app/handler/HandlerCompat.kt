package app.handler

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.Constructor

/**
 * Creates asynchronous [Handler]s for a looper. Falls back to a plain [Handler] when the hidden
 * async constructor is missing.
 */
object HandlerCompat {

    @Volatile
    private var choreographer: Choreographer? = null

    init {
        runCatching {
            MainHandlerContext(createHandler(Looper.getMainLooper()))
        }.getOrNull()
    }

    /**
     * Uses `Handler.createAsync(Looper)` on API 28+, otherwise the hidden
     * `Handler(Looper, Callback, boolean)` constructor with async set to true.
     */
    fun createHandler(looper: Looper): Handler {
        return if (Build.VERSION.SDK_INT >= 28) {
            Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                .invoke(null, looper) as Handler
        } else {
            val constructor: Constructor<Handler> = try {
                Handler::class.java.getDeclaredConstructor(
                    Looper::class.java,
                    Handler.Callback::class.java,
                    Boolean::class.javaPrimitiveType
                )
            } catch (e: NoSuchMethodException) {
                return Handler(looper)
            }
            constructor.newInstance(looper, null, true)
        }
    }
}
