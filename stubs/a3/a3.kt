/*
 * Stand-ins for shrunk kotlinx.coroutines internals that app/concurrent and app/handler name:
 * d_2 = CancelHandler, e_2 = an in-progress operation marker, o0_2 = Waiter, c0_2 =
 * MainCoroutineDispatcher, B_2 = Delay, f_2 = CancellableContinuation (x = resumeUndispatched),
 * t_2 = CoroutineExceptionHandler (A = handleException, a_2.a = its context key).
 */
package a3

abstract class d_2 {
    abstract fun invoke(cause: Throwable?)
}

class e_2

interface o0_2 {
    fun onRegistrationDone(registration: c3.i_2, index: Int)
}

abstract class c0_2

interface B_2

interface f_2 {
    fun x(dispatcher: Any?, value: Any?)
}

interface t_2 {
    @Throws(Exception::class)
    fun A(exception: Throwable, context: kotlin.coroutines.d_2)

    object a_2 {
        @JvmField
        val a: Any = this
    }
}
