/*
 * A Runnable that calls the callback with null when run; every kind value takes the same path.
 */
package app.remoteimage

internal class CallbackRunner<T>(
    private val kind: Int,
    private val callback: (T?) -> Unit,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                callback(null)
            }

            1 -> {
                callback(null)
            }

            else -> {
                callback(null)
            }
        }
    }
}
