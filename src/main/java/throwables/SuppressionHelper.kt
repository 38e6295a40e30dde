package throwables

import java.lang.reflect.Method

/**
 * Adds suppressed exceptions through Throwable.addSuppressed, looked up by reflection.
 */
open class SuppressionHelper {

    /**
     * Appends [exception] to the suppressed exceptions of [cause] when Throwable.addSuppressed is available;
     * otherwise does nothing.
     */
    open fun addSuppressedSafely(cause: Throwable, exception: Throwable) {
        SuppressedMethodHolder.addSuppressedMethod?.invoke(cause, exception)
    }

    private object SuppressedMethodHolder {
        val addSuppressedMethod: Method?

        init {
            val throwableMethods = java.lang.Throwable::class.java.methods
            addSuppressedMethod =
                throwableMethods.find { it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java }
            // Looks up getSuppressed; the result is not used
            val suppressionSupported = throwableMethods.any { method: Method ->
                method.name == "getSuppressed"
            }
        }
    }
}
