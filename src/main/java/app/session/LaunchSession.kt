/*
 * Per-process launch state that the launcher resets before it restarts itself, so the relaunched
 * process begins as a first start.
 */
package app.session

object LaunchSession {
    @Volatile var pendingRequest: Any? = null
    @Volatile var currentKey: String = ""
    @Volatile var firstStart: Boolean = true
    @Volatile var counter: Int = 0
    @Volatile var restored: Boolean = false
    @Volatile var lastError: Throwable? = null
}
