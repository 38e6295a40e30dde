/*
 * Stand-ins for the shrunk kotlinx-coroutines-android HandlerContext: d_2 is a dispatcher bound to
 * one Handler (DeferredTask passes it to a continuation it resumes), MainHandlerContext the one on
 * the main looper that HandlerCompat builds.
 */
package app.handler

import android.os.Handler

open class d_2(@JvmField val handler: Handler?)

class MainHandlerContext(handler: Handler) : d_2(handler)
