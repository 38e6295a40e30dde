/*
 * Stand-in for the Kotlin stdlib's shrunk IntRange: a is the first and b the last value, both included.
 */
package X2

class f_2(@JvmField val a: Int, @JvmField val b: Int) {
    fun isEmpty(): Boolean = a > b

    override fun toString(): String = "$a..$b"
}
