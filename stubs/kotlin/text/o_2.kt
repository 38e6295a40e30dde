/*
 * Stand-in for the Kotlin stdlib's shrunk StringsKt (JVM part) under the name that callers use:
 * f = isBlank, k = startsWith(prefix, ignoreCase), h(n) = the masked PIN text of n dots.
 */
package kotlin.text

object o_2 {
    @JvmStatic
    fun f(text: CharSequence?): Boolean = text == null || text.isBlank()

    @JvmStatic
    fun k(text: String, prefix: String, ignoreCase: Boolean): Boolean = text.startsWith(prefix, ignoreCase)

    @JvmStatic
    fun h(count: Int): String = "\u25CF".repeat(count.coerceAtLeast(0))
}
