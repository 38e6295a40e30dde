/*
 * The home-sync callback of the manual desktop refresh: records whether the sync succeeded,
 * releases its count of the refresh's latch, and on success posts onSuccess to the main thread so
 * the home redraws before the other syncs finish.
 */
package app.desktop

import android.os.Handler
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

class BooleanResultCallback(
    private val result: AtomicBoolean,
    private val handler: Handler,
    private val latch: CountDownLatch,
    private val onSuccess: () -> Unit
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        result.set(success)
        latch.countDown()
        if (success) handler.post(onSuccess)
    }
}
