/*
 * Forwards every global focus change to the marquee view's updateFocusState, ignoring which views
 * lost or gained focus.
 */
package app.ui.misc

import android.view.View
import android.view.ViewTreeObserver
import com.sydavex.launcher.ui.common.MarqueeTextView

/** Notifies the marquee view of every global focus change. */
class MarqueeFocusListener(private val view: MarqueeTextView) : ViewTreeObserver.OnGlobalFocusChangeListener {
    override fun onGlobalFocusChanged(oldFocus: View?, newFocus: View?) {
        view.updateFocusState()
    }
}
