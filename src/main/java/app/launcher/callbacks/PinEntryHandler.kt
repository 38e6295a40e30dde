/*
 * Checks an entered PIN on the launch queue's executor, with the caller's callback wrapped in
 * LauncherResultCallback kind 0 so the outcome is delivered on the UI thread.
 */
package app.launcher.callbacks

import app.tasks.DispatchRunnable
import com.sydavex.launcher.app.LauncherActivity

internal class PinEntryHandler(
    private val activity: LauncherActivity
) : Function2<String, (Any?) -> Any?, Any> {
    override fun invoke(pin: String, callback: (Any?) -> Any?): Any {
        val target = activity
        val queue = target.container.launchQueue
        val onChecked = LauncherResultCallback(target, 0, callback)
        queue.executor.execute(DispatchRunnable(queue, onChecked, pin, 8))
        return Unit
    }
}
