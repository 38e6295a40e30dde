// 需要访问 kotlin 标准库的 internal 实现类
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.kotlin

import java.io.Serializable

/**
 * Lazy that runs its initializer at most once, using double-checked locking on a volatile field.
 */
class SynchronizedLazy<T>(initializer: () -> T) : Lazy<T>, Serializable {
    private var initializer: (() -> T)? = initializer

    @Volatile
    private var _value: Any? = UNINITIALIZED

    /**
     * Locks on the instance itself, so outside code that synchronizes on this object contends with
     * initialization.
     */
    private val lock: Any = this

    private fun writeReplace(): Any = InitializedLazyImpl(value)

    override val value: T
        get() {
            // Fast path: once the value is set, this volatile read returns it without taking the
            // lock.
            val value = _value
            if (value !== UNINITIALIZED) {
                @Suppress("UNCHECKED_CAST")
                return value as T
            }

            var lhs: Any?
            synchronized(lock) {
                // Re-read inside the lock, since another thread may have initialized the value
                // while this one waited.
                lhs = _value
                if (lhs === UNINITIALIZED) {
                    val typedValue = initializer!!()
                    _value = typedValue
                    // Cleared only after success. If the initializer throws, it is kept and the
                    // next access retries.
                    initializer = null
                    lhs = typedValue
                }
            }

            @Suppress("UNCHECKED_CAST")
            return lhs as T
        }

    override fun isInitialized(): Boolean = _value !== UNINITIALIZED

    override fun toString(): String = if (isInitialized()) value.toString() else "Lazy value not initialized yet."
}
