/*
 * Stand-in for the Kotlin stdlib's shrunk StringsKt under the name that callers use:
 * N = trim, y = removePrefix, K = substringBefore(delimiter).
 */
package kotlin.text

object r_2 {
    @JvmStatic
    fun N(text: CharSequence): CharSequence = text.trim()

    @JvmStatic
    fun y(text: String, prefix: String): String = text.removePrefix(prefix)

    @JvmStatic
    fun K(text: String, delimiter: Char): String = text.substringBefore(delimiter)

    @JvmStatic
    fun m(text: String, other: String, ignoreCase: Boolean): Boolean = text.contains(other, ignoreCase)
}
