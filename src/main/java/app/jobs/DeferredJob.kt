/*
 * Work handed to a BackgroundTask (kind 23): the task calls onPosted once it runs on its thread.
 */
package app.jobs

fun interface DeferredJob {
    fun onPosted()
}
