/*
 * Stand-in for the shrunk callback that app/io/MediaUtilKt's no-op cache also implements: it is
 * handed each view of interest.
 */
package app.view

import android.view.View

interface ViewCallback {
    fun onView(view: View)
}
