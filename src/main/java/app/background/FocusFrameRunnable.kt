/*
 * Runnable that acts on a focus outline frame according to kind: kinds 0 and 1 both request focus
 * on it.
 */
package app.background

import com.sydavex.launcher.ui.focus.FocusOutlineFrame

class FocusFrameRunnable(
    val frame: FocusOutlineFrame,
    val kind: Int
) : Runnable {
    override fun run() {
        if (kind == 0) {
            frame.requestFocus()
            return
        }

        if (kind == 1) {
            frame.requestFocus()
            return
        }

        // Any other kind animates the frame back to normal scale over 120 ms.
        frame.animate()
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(120)
            .start()
    }
}
