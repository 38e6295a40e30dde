/*
 * Runnable that calls the callback with false for kind 0 and with null for any other kind.
 */
package app.cloudpush

class CallbackTask(
    private val kind: Int,
    private val callback: (Any?) -> Unit,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> callback(false)
            else -> callback(null)
        }
    }
}
