/*
 * Stand-in for the Kotlin stdlib's thread-local java.util.Random holder (FallbackThreadLocalRandom):
 * each thread gets its own generator on first use.
 */
package random

class RandomHolder : ThreadLocal<java.util.Random>() {
    override fun initialValue(): java.util.Random = java.util.Random()
}
