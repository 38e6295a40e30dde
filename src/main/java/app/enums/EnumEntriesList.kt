/*
 * Exposes a fixed array of enum constants as a read-only EnumEntries list. The suppression lets it
 * use the standard library's internal serialization proxy, which writeReplace substitutes for this
 * list on serialization.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.enums

import java.io.Serializable
import kotlin.enums.EnumEntriesSerializationProxy

internal class EnumEntriesList<T : Enum<T>>(private val entries: Array<T>) : AbstractList<T>(), EnumEntries<T>, Serializable {
    override val size: Int get() = entries.size

    override fun get(index: Int): T {
        val size = entries.size
        if (index < 0 || index >= size) {
            throw IndexOutOfBoundsException("index: $index, size: $size")
        }
        return entries[index]
    }

    override fun contains(element: T): Boolean {
        // The element is contained only if it is the very entry at its ordinal
        val entry = entries.getOrNull(element.ordinal)
        // Each constant sits at its ordinal, so one identity check there answers in constant time,
        // as in indexOf.
        return entry === element
    }

    override fun indexOf(element: T): Int {
        val ordinal = element.ordinal
        val entry = entries.getOrNull(ordinal)
        return if (entry === element) ordinal else -1
    }

    override fun lastIndexOf(element: T): Int = indexOf(element)

    private fun writeReplace(): Any = EnumEntriesSerializationProxy(entries)
}
