/*
 * Runnable whose mode picks one action: 0 starts JankFrameCallback on the Choreographer, 1
 * notifies PushServer listeners, and any other value refreshes the active badges.
 */
package app.perf

import android.view.Choreographer
import app.jank.PushServer
import com.sydavex.launcher.ui.common.AppStatusBadgeView

class FrameTask(val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> Choreographer.getInstance().postFrameCallback(JankFrameCallback())
            1 -> PushServer.listeners.forEach { it.onDone() }
            else -> {
                // Copies under the set's lock so each refresh() runs without holding it.
                val copy = synchronized(AppStatusBadgeView.activeBadges) {
                    AppStatusBadgeView.activeBadges.toList()
                }
                copy.forEach { it.refresh() }
            }
        }
    }

    constructor(e: Throwable) : this(1)
}
