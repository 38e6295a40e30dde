/*
 * Adapts a java.util.Random supplied by subclasses to Kotlin's Random, forwarding every call to
 * getRandom.
 */
package random

import kotlin.random.Random

abstract class DelegatingRandom: Random() {
    abstract fun getRandom(): java.util.Random

    /**
     * Keeps the top bitCount bits of a 32-bit int, so bitCount 8 shifts right by 24; the mask
     * forces 0 when bitCount is 0.
     */
    final override fun nextBits(bitCount: Int): Int =
        (getRandom().nextInt() ushr (32 - bitCount)) and (-bitCount shr 31)

    final override fun nextBoolean(): Boolean = getRandom().nextBoolean()

    final override fun nextBytes(array: ByteArray): ByteArray {
        getRandom().nextBytes(array)
        return array
    }

    final override fun nextDouble(): Double = getRandom().nextDouble()

    final override fun nextFloat(): Float = getRandom().nextFloat()

    final override fun nextInt(): Int = getRandom().nextInt()

    final override fun nextInt(until: Int): Int = getRandom().nextInt(until)

    final override fun nextLong(): Long = getRandom().nextLong()
}
