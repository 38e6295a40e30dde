/*
 * Stand-ins for the Kotlin stdlib's shrunk coroutine context types that app/handler names:
 * a_2 = AbstractCoroutineContextElement (built with its key), d_2 = CoroutineContext.
 */
package kotlin.coroutines

abstract class a_2(@JvmField val key: Any)

interface d_2
