/*
 * Copies a collection into an object array, either a new one or the caller's array. It copes with
 * an iterator that yields more or fewer elements than size reported. Both methods allocate from
 * size, fill from the iterator, grow by about half when extra elements arrive, and trim or
 * terminate when fewer arrive.
 */
package kotlin.jvm.internal

import java.util.Arrays

object d_2 {
    /**
     * A shared zero-length array that a returns for empty collections, so that case allocates
     * nothing and every caller gets the same instance.
     */
    @JvmField
    val a: Array<Any?> = arrayOfNulls<Any>(0)

    /**
     * Copies the elements of [collection] into a new array, growing or trimming it
     * when the collection yields more or fewer elements than its size.
     */
    @JvmStatic
    fun a(collection: kotlin.collections.Collection<*>): Array<Any?> {
        val size = collection.size
        var result = a
        // Both a size of zero and an iterator that is empty straight away return the shared empty
        // array.
        if (size != 0) {
            val iterator = collection.iterator()
            if (iterator.hasNext()) {
                result = arrayOfNulls<Any>(size)
                var i = 0
                while (true) {
                    val next = i + 1
                    result[i] = iterator.next()
                    // The array is full. Stop if the iterator is exhausted, and otherwise grow.
                    if (next >= result.size) {
                        if (!iterator.hasNext()) {
                            return result
                        }
                        // The new size is about 1.5 times the count. For example, next=4 gives 13
                        // ushr 1 = 6, and next=1 gives 2. ushr reads a product that overflowed Int
                        // as unsigned. When it wraps past 32 bits, newSize no longer exceeds next,
                        // so the fixed cap is used instead, and a count already at the cap cannot
                        // grow.
                        var newSize = (next * 3 + 1) ushr 1
                        if (newSize <= next) {
                            newSize = 2147483645
                            if (next >= 2147483645) {
                                throw OutOfMemoryError()
                            }
                        }
                        result = Arrays.copyOf(result, newSize)
                    } else if (!iterator.hasNext()) {
                        // Fewer elements arrived than size reported, so the array is trimmed to
                        // the count read. For example, size 5 with 3 elements yields a length-3
                        // array.
                        result = Arrays.copyOf(result, next)
                        return result
                    }
                    i = next
                }
            }
        }
        return result
    }

    /**
     * Copies the elements of [collection] into [target] when they fit, else into a new
     * array of the same component type. A slot after the last element is set to null.
     */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun b(
        collection: kotlin.collections.Collection<*>,
        target: Array<Any?>,
    ): Array<Any?> {
        val size = collection.size
        if (size == 0) {
            // An empty collection nulls the first slot of target to mark the end, then returns
            // target itself.
            if (target.isNotEmpty()) {
                target[0] = null
            }
        } else {
            val iterator = collection.iterator()
            if (iterator.hasNext()) {
                var result: Array<Any?> = if (size <= target.size) {
                    target
                } else {
                    // The new array is built through reflection from target's runtime component
                    // type, so a String[] target still yields a String[].
                    java.lang.reflect.Array.newInstance(target.javaClass.componentType, size) as Array<Any?>
                }
                var i = 0
                while (true) {
                    val next = i + 1
                    result[i] = iterator.next()
                    if (next >= result.size) {
                        if (!iterator.hasNext()) {
                            return result
                        }
                        var newSize = (next * 3 + 1) ushr 1
                        if (newSize <= next) {
                            newSize = 2147483645
                            if (next >= 2147483645) {
                                throw OutOfMemoryError()
                            }
                        }
                        // This grows the array with the same rule and cap as in a.
                        result = Arrays.copyOf(result, newSize)
                    } else if (!iterator.hasNext()) {
                        // The elements fitted into target with room to spare. The slot after the
                        // last element is nulled and target itself is returned. For example, a
                        // length-5 target given 3 elements gets target[3]=null.
                        if (result === target) {
                            target[next] = null
                            return target
                        }
                        // An array built through reflection is trimmed instead, and Arrays.copyOf
                        // keeps its component type.
                        return Arrays.copyOf(result, next)
                    }
                    i = next
                }
            }
            // Size was nonzero but the iterator yielded nothing, which is treated like an empty
            // collection.
            if (target.isNotEmpty()) {
                target[0] = null
            }
        }
        return target
    }
}
