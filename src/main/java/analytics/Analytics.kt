/*
 * Stand-in for the launcher's analytics service: events go to the debug log instead of a
 * collection server, so the callers run without one.
 */
package analytics

import com.sydavex.launcher.core.log.Logger

object Analytics {
    val tracker = Tracker()

    class Tracker {
        fun track(event: String, properties: Map<String, String>) {
            Logger.d("analytics", "$event $properties")
        }
    }
}
