// 需要访问 kotlin 标准库的 internal 实现类
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.kotlin

import java.io.Serializable
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

/**
 * Lazy whose initializer may run on several threads at once. Only the first value published by
 * compare-and-set is kept, and every caller returns that value.
 */
class PublicationLazy<T>(initializer: () -> T) : Lazy<T>, Serializable {
    @Volatile
    private var initializer: (() -> T)? = initializer

    // 字段名 "b" 供 valueUpdater 按名称查找
    @Volatile
    private var b: Any? = UNINITIALIZED

    /**
     * Serializes as an already-initialized lazy, forcing the value first, so the initializer
     * itself is never serialized.
     */
    private fun writeReplace(): Any = InitializedLazyImpl(value)

    override val value: T
        get() {
            val value = b
            if (value !== UNINITIALIZED) {
                @Suppress("UNCHECKED_CAST")
                return value as T
            }
            val initializerValue = initializer
            if (initializerValue != null) {
                // Computed outside any lock, so threads that lose the race throw their result
                // away.
                val newValue = initializerValue()
                do {
                    // The CAS succeeds only from UNINITIALIZED. The winner clears the initializer
                    // so the objects it captures can be collected.
                    if (valueUpdater.compareAndSet(this, UNINITIALIZED, newValue)) {
                        this.initializer = null
                        return newValue
                    }
                } while (valueUpdater.get(this) === UNINITIALIZED)
            }
            // Reached when another thread won the race, or when a winner had already cleared the
            // initializer.
            @Suppress("UNCHECKED_CAST")
            return b as T
        }

    override fun isInitialized(): Boolean = b !== UNINITIALIZED

    override fun toString(): String = if (isInitialized()) value.toString() else "Lazy value not initialized yet."

    companion object{
        private val valueUpdater = AtomicReferenceFieldUpdater.newUpdater(
            PublicationLazy::class.java, Any::class.java, "b",
        )
    }
}
