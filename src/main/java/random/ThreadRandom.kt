/*
 * Sends every random call to the generator that randomHolder.get() returns.
 */
package random

class ThreadRandom : DelegatingRandom() {
    val randomHolder = RandomHolder()
    override fun getRandom(): java.util.Random =
        randomHolder.get()
}
