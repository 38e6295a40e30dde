/*
 * For the BOOST tool, the focus frame scales to 1.15 over 90 ms and then runs
 * FocusFrameRunnable(frame, 2). The callback receives the tool at once for every tool, without
 * waiting for the animation.
 */
package app.boost.overlay

import android.view.View
import app.background.FocusFrameRunnable
import com.sydavex.launcher.domain.TopTool
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import com.sydavex.launcher.ui.home.HomeTopBar

internal class TopToolClickListener(
    private val holder: HomeTopBar.Tool,
    private val frame: FocusOutlineFrame,
    private val callback: (TopTool) -> Unit
) : View.OnClickListener {
    override fun onClick(v: View) {
        val tool = holder.tool
        if (tool == TopTool.BOOST) {
            frame.animate().scaleX(1.15f).scaleY(1.15f).setDuration(90L)
                .withEndAction(FocusFrameRunnable(frame, 2)).start()
        }
        callback(tool)
    }
}
