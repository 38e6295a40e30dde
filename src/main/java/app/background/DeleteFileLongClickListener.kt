/*
 * On long-press of a screensaver thumbnail tagged with its File, deletes that file and, once it is
 * gone, resets a pinned custom selection that pointed at it back to "all". It then refreshes the
 * screen with focus at the same row slot.
 */
package app.background

import android.view.View
import android.widget.LinearLayout
import com.sydavex.launcher.ui.tools.ScreensaverScreen
import java.io.File

class DeleteFileLongClickListener(
    private val row: LinearLayout,
    private val screen: ScreensaverScreen
) : View.OnLongClickListener {

    override fun onLongClick(view: View): Boolean {
        val file = view.tag as? File ?: return false
        val index = row.indexOfChild(view)
        val prefs = screen.preferences

        if (!file.delete()) {
            return true
        }

        if (prefs.getScreensaverCustomMode().equals(file.absolutePath)) {
            prefs.setScreensaverCustomMode("all")
        }

        screen.showToast("已删除屏保")
        screen.refreshContent(ScreensaverScreen.FocusTarget.Uploaded("", index))

        return true
    }
}
