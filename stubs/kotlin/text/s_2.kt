/*
 * Stand-in for the Kotlin stdlib's shrunk StringsKt (collection part) under the name that callers
 * use: S(n, text) = take(n), T(text) = the last four characters (a masked id suffix).
 */
package kotlin.text

object s_2 {
    @JvmStatic
    fun S(n: Int, text: String): String = text.take(n)

    @JvmStatic
    fun T(text: String): String = text.takeLast(4)
}
