/*
 * Runnable that delivers a stored boolean to one of two callback kinds, chosen by actionType: 0
 * sends it to a ShortcutBinding listener's onValue, and any other value invokes a ResultCallback
 * with it.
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
            CUSTOM_ACTION -> {
                target as ItemLoadCallback.ShortcutBinding
                target.listener.onValue(enabled)
            }

            else -> {
                target as ResultCallback
                target.invoke(enabled)
            }
        }
    }
}

private const val CUSTOM_ACTION = 0
