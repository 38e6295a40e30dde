/*
 * Stand-ins for the Kotlin stdlib's shrunk CollectionsKt parts under the names that callers use:
 * l_2.P = listOf(array), m_2.T = collectionSizeOrDefault(10), q_2.l0 = sortedWith, q_2.m0 = take,
 * s_2.a = the empty map.
 */
package kotlin.collections

object l_2 {
    @JvmStatic
    fun <T> P(elements: Array<out T>): List<T> = elements.toList()
}

object m_2 {
    @JvmStatic
    fun T(items: Iterable<*>): Int = if (items is Collection<*>) items.size else 10
}

object q_2 {
    @JvmStatic
    fun <T> l0(items: Iterable<T>, comparator: Comparator<in T>): List<T> = items.sortedWith(comparator)

    @JvmStatic
    fun <T> m0(n: Int, items: Iterable<T>): List<T> = items.take(n)
}

object s_2 {
    @JvmField
    val a: Map<Any?, Any?> = emptyMap()
}
