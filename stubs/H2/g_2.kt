/*
 * Stand-in for the Kotlin stdlib's shrunk Unit: a is its only value, for the Java files that name it.
 */
package H2

class g_2 private constructor() {
    override fun toString(): String = "kotlin.Unit"

    companion object {
        @JvmField
        val a: g_2 = g_2()
    }
}
