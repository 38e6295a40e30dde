/*
 * Result of a network action: a message, and on failure a flag saying whether to open system
 * settings. Pending says the action is still under way.
 */
package com.sydavex.launcher.platform.network

sealed class Outcome {
    data class Success(
        val message: String,
    ) : Outcome()

    data class Failure(
        val message: String,
        val openSystemSettings: Boolean,
    ) : Outcome()

    data class Pending(
        val message: String,
    ) : Outcome()
}
