/*
 * Outcome of a start attempt: either the command was sent, or it failed with a reason.
 */
package app.boot

sealed class StartResult {
    data object CommandSent : StartResult()
    data class Failed(val reason: String = "ALL_START_ATTEMPTS_FAILED") : StartResult()
}
