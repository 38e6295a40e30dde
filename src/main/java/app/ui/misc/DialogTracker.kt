/*
 * Keeps a weak set of dialogs and dismisses those still showing. dismissAll copies and clears the
 * set under its lock, then dismisses outside the lock, so a dialog registered meanwhile lands in
 * the emptied set.
 */
package app.ui.misc

import android.app.Dialog
import com.sydavex.launcher.core.log.Logger
import java.util.Collections
import java.util.WeakHashMap

/**
 * Best-effort dismissal of in-app modal dialogs.
 */
object DialogTracker {
    @Volatile var enabled = false
    /**
     * Backed by a WeakHashMap, so a dialog can be collected without being removed; the set is not
     * synchronized by itself.
     */
    val activeDialogs = Collections.newSetFromMap(WeakHashMap<Dialog, Boolean>())

    /** Dismiss and forget every dialog this tracker currently knows about. */
    fun dismissAll() {
        val snapshot: List<Dialog> = synchronized(activeDialogs) {
            val copy = ArrayList(activeDialogs)
            activeDialogs.clear()
            copy
        }
        snapshot.forEach {
            if (!it.isShowing) return@forEach
            // A throwing dismiss is swallowed so the remaining dialogs are still dismissed.
            runCatching {
                if (Logger.isLoggable(2)) {
                    runCatching {
                        "DialogTracker dismiss active dialog: ${it.javaClass.simpleName}"
                    }.getOrElse { e -> "<log message evaluation failed: ${e.message}>" }
                }
                it.dismiss()
            }
        }
    }
}
