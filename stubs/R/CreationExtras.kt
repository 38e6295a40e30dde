/*
 * Stand-in for androidx.lifecycle's CreationExtras under the package of the copies in R/: the
 * key-to-value map handed to a ViewModel factory.
 */
package R

abstract class CreationExtras {
    val extras: MutableMap<Any?, Any?> = LinkedHashMap()
}
