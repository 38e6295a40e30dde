/*
 * Carries a server's epoch time in milliseconds, its zone name and its UTC offset in seconds.
 */
package net.pelnemex

data class ServerTimeResponse(
    val epochMillis: Long,
    val timeZone: String,
    val utcOffsetSeconds: Int
)
