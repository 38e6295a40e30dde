/*
 * Process-wide hook run when a launcher session times out; the activity sets it and replaces it with
 * a no-op when it is destroyed, so no lambda keeps a dead activity.
 */
package app.session

object SessionHooks {
    @Volatile var onTimeout: () -> Unit = {}
}
