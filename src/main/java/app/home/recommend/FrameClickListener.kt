/*
 * Forwards every click to the frame's performClick, so the frame's own click handling runs in both
 * modes.
 */
package app.home.recommend

import android.view.View
import com.sydavex.launcher.ui.focus.FocusOutlineFrame

internal class FrameClickListener(val frame: FocusOutlineFrame, val mode: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (mode) {
            0 -> frame.performClick()
            else -> frame.performClick()
        }
    }
}
