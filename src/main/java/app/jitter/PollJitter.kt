/*
 * The device's jitter seed, kept in memory once it has been read from (or written to) the
 * xile_poll_jitter preferences, so per-device offsets stay the same for the whole process.
 */
package app.jitter

object PollJitter {
    @Volatile
    var cachedSeed: String? = null
}
