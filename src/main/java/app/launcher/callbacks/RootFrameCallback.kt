/*
 * On the next frame, posts LauncherTask kind 10 to the root view with a 64 ms delay.
 */
package app.launcher.callbacks

import android.view.Choreographer
import android.view.View
import com.sydavex.launcher.app.LauncherActivity

internal class RootFrameCallback(
    private val root: View,
    private val activity: LauncherActivity
) : Choreographer.FrameCallback {
    override fun doFrame(frameTimeNanos: Long) {
        root.postDelayed(LauncherTask(activity, 10), 64L)
    }
}
