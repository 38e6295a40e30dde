/*
 * Stand-in for the Kotlin stdlib's shrunk PlatformImplementations: a holds the instance, and
 * a(cause, exception) records exception as suppressed by cause.
 */
package O2

open class b_2 {
    open fun a(cause: Throwable, exception: Throwable) {
        cause.addSuppressed(exception)
    }

    companion object {
        @JvmField
        val a: b_2 = b_2()
    }
}
