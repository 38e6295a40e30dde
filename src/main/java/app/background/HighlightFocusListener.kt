/*
 * Focus-change listener that restyles a view as it gains or loses focus; kind decides how target
 * and callback are cast. Kind 0 drives the push tab of the file manager, and kind 1 drives a row
 * in the file browser list. Any other kind swaps an input field's background in BackdoorActivity.
 */
package app.background

import android.graphics.Color
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.storage.model.FileModel
import app.ui.misc.setTranslationZCompat
import com.sydavex.launcher.ui.developer.BackdoorActivity
import com.sydavex.launcher.ui.tools.FileManagerScreen
import com.sydavex.launcher.ui.tools.filemanager.browser.FileBrowserView
import com.sydavex.launcher.ui.tools.filemanager.model.MainTab

class HighlightFocusListener(
    val kind: Int,
    val callback: KeyEvent.Callback,
    val target: Any
) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean): Unit {
        if (kind == 0) {
            val screen = target as FileManagerScreen
            val tabView = callback as TextView

            // Moving focus onto the push tab is enough to switch to it, and the check avoids
            // reselecting a tab that is already current.
            if (hasFocus && screen.currentTab != MainTab.PUSH) {
                screen.selectTab(MainTab.PUSH)
            }

            val selected = screen.currentTab == MainTab.PUSH
            FileManagerScreen.styleTab(view as TextView, selected, hasFocus)
            tabView.scaleX = if (hasFocus) 1.05f else 1.0f
            tabView.scaleY = if (hasFocus) 1.05f else 1.0f
            return
        }

        if (kind == 1) {
            val adapter = target as FileBrowserView.FileBrowserAdapter
            val browser = callback as FileBrowserView

            // A focused row grows by 1.5% and is lifted by 8 on the Z axis.
            view.scaleX = if (hasFocus) 1.015f else 1.0f
            view.scaleY = if (hasFocus) 1.015f else 1.0f
            view.setTranslationZCompat(if (hasFocus) 8f else 0f)
            view.background = FileBrowserView.FileBrowserAdapter.createItemBackground(hasFocus)

            // Expects child 1 of the row to be a column whose children 0 and 1 are the name and
            // meta text; if the layout differs, the as? casts yield null and the colors stay
            // unchanged.
            val root = view as LinearLayout
            val infoColumn = root.getChildAt(1) as? LinearLayout
            val nameView = infoColumn?.getChildAt(0) as? TextView
            val metaView = infoColumn?.getChildAt(1) as? TextView

            if (hasFocus) {
                nameView?.setTextColor(Color.WHITE)
                metaView?.setTextColor(Color.argb(215, 255, 255, 255))
                val model = root.tag as? FileModel
                if (model != null) {
                    // Focusing a row whose tag holds a FileModel asks the browser to schedule
                    // focus for that model.
                    browser.scheduleFocus(model)
                }
            } else {
                nameView?.setTextColor(Color.WHITE)
                metaView?.setTextColor(Color.rgb(155, 172, 195))
            }
            return
        }

        val input = target as EditText
        callback as BackdoorActivity
        input.background = BackdoorActivity.createInputBackground(hasFocus)
    }
}
