/*
 * Stand-in for the Kotlin stdlib's shrunk CharsKt helper under the name the tree's kotlin/text/n_2.kt
 * calls: a(radix) is checkRadix, which returns the radix or throws when it lies outside 2..36.
 */
package kotlin.text

object b_2 {
    @JvmStatic
    fun a(radix: Int): Int {
        if (radix !in Character.MIN_RADIX..Character.MAX_RADIX) {
            throw IllegalArgumentException("radix $radix was not in valid range ${Character.MIN_RADIX}..${Character.MAX_RADIX}")
        }
        return radix
    }
}
