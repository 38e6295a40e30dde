/*
 * Stand-in for the two kotlinx-coroutines internals that PinConfirmCallback kind 2 names (the
 * channel's undelivered-element hook): callUndeliveredElementCatching = internal
 * OnUndeliveredElementKt.callUndeliveredElementCatchingException, handleCoroutineException =
 * the served kotlinx.coroutines.handleCoroutineException with its arguments in the caller's order.
 */
package app.coroutines

import kotlin.coroutines.CoroutineContext

/** Runs the handler on the element; a throw is returned wrapped (or added to the earlier one). */
fun callUndeliveredElementCatching(handler: (Any?) -> Any?, element: Any?, previous: RuntimeException?): RuntimeException? {
    try {
        handler(element)
    } catch (e: Throwable) {
        if (previous != null && previous.cause !== e) {
            previous.addSuppressed(e)
        } else {
            return RuntimeException("Exception in undelivered element handler for $element", e)
        }
    }
    return previous
}

@OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)
fun handleCoroutineException(exception: Throwable, context: CoroutineContext) =
    kotlinx.coroutines.handleCoroutineException(context, exception)
