/*
 * Platform calls that exist only on newer releases, kept out of the callers' code paths that
 * still run on older ones.
 */
package app.ui.tasks

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.view.View

object ViewCompatHelper {
    /** API 26: the launcher draws its own focus, so the default focus highlight is turned off. */
    fun applyApi26Defaults(view: View) {
        view.defaultFocusHighlightEnabled = false
    }

    /** API 33: system broadcasts reach the receiver, which is registered as exported. */
    fun registerReceiverCompat(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
    }
}
