/*
 * Stand-in for Glide's ArrayPool under the name R/MultiSourceHolder imports: get lends an array
 * of at least size elements of the given array class, put takes it back for reuse.
 */
package pool

class ArrayPool {
    private val free = ArrayList<Any>()

    @Synchronized
    fun get(arrayClass: Class<*>, size: Int): Any {
        val index = free.indexOfFirst { it.javaClass == arrayClass && java.lang.reflect.Array.getLength(it) >= size }
        return if (index >= 0) free.removeAt(index) else java.lang.reflect.Array.newInstance(arrayClass.componentType!!, size)
    }

    @Synchronized
    fun put(array: Any) {
        if (free.size < 8) free.add(array)
    }
}
