/*
 * Runnable that delivers a stored boolean to a ResultCallback on the thread it is posted to.
 */
package app.tasks2

import app.functional.ResultCallback

class CallbackTask(
    private val actionType: Int,
    private val target: Any,
    private val enabled: Boolean
) : Runnable {

    override fun run() {
        when (actionType) {
            else -> {
                target as ResultCallback
                target.invoke(enabled)
            }
        }
    }
}
