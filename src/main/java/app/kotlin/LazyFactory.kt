// 需要访问 kotlin 标准库的 internal 实现类
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.kotlin

import kotlin.LazyThreadSafetyMode

object LazyFactory {

    /**
     * Maps each LazyThreadSafetyMode to its implementation. The when covers all three enum values,
     * so it needs no else branch.
     */
    @JvmStatic
    fun <T> lazy(mode: LazyThreadSafetyMode, initializer: () -> T): Lazy<T> = when (mode) {
        LazyThreadSafetyMode.SYNCHRONIZED -> SynchronizedLazy(initializer)
        LazyThreadSafetyMode.PUBLICATION -> PublicationLazy(initializer)
        LazyThreadSafetyMode.NONE -> UnsafeLazyImpl(initializer)
    }

    /**
     * This default overload returns the concrete SynchronizedLazy type.
     */
    @JvmStatic
    fun <T> lazy(initializer: () -> T): SynchronizedLazy<T> = SynchronizedLazy(initializer)
}
