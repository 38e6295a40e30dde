/*
 * Time of the user's last input, on the SystemClock.elapsedRealtime() clock; LauncherActivity
 * writes it on every interaction.
 */
package interaction

object InteractionTracker {
    @Volatile
    var lastInteraction: Long = 0L
}
