/*
 * Receives the outcome of the boost that a progress dialog stands for (kind 3, the only one in
 * use). The result is kept for the dialog's timed reveal; when that moment has already passed it
 * is shown at once, on the dialog's main-thread handler.
 */
package app.launcher.callbacks

import app.boost.BoostResult
import app.boost.overlay.BoostProgressDialog
import kotlin.jvm.internal.Ref

internal class DialogProgressCallback(
    private val dialog: BoostProgressDialog,
    private val resultRef: Ref.ObjectRef<Any?>,
    private val doneRef: Ref.BooleanRef,
    private val kind: Int
) : (Any?) -> Any? {
    override fun invoke(result: Any?): Any? {
        dialog.handler.post {
            resultRef.element = result
            if (doneRef.element && result is BoostResult) dialog.showResult(result)
        }
        return Unit
    }
}
