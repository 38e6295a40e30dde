/*
 * Whether the boot reveal (the splash shown over the home at start-up) is running right now.
 */
package overlay

object BootRevealState {
    @Volatile
    var active = false
        private set

    fun setActive(value: Boolean) {
        active = value
    }
}
