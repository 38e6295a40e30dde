/*
 * Passes context and reason to PreemptExecutor's lookup; a null context does nothing.
 */
package app.boot

import android.content.Context

object BringToFrontAction : (Context?, String) -> Unit {
    override fun invoke(context: Context?, reason: String) {
        context?.let { PreemptExecutor().lookup(it, reason) }
    }
}
