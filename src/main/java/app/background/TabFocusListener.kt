/*
 * Focus-change listener with two uses selected by kind. Kind 0 selects and styles the local tab of
 * the file manager, and any other kind toggles the cursor and focus style of a text input dialog's
 * edit field.
 */
package app.background

import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import app.dialog.TextInputDialog
import com.sydavex.launcher.ui.tools.FileManagerScreen
import com.sydavex.launcher.ui.tools.filemanager.model.MainTab

class TabFocusListener(
    val view: View,
    val callback: KeyEvent.Callback,
    val kind: Int
) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean): Unit {
        if (kind == 0) {
            val screen = this.view as FileManagerScreen
            val tabView = callback as TextView

            // Focus alone switches to the local tab, the same way HighlightFocusListener handles
            // the push tab.
            if (hasFocus && screen.currentTab != MainTab.LOCAL) {
                screen.selectTab(MainTab.LOCAL)
            }

            val selected = screen.currentTab == MainTab.LOCAL
            FileManagerScreen.styleTab(view as TextView, selected, hasFocus)
            tabView.scaleX = if (hasFocus) 1.05f else 1.0f
            tabView.scaleY = if (hasFocus) 1.05f else 1.0f
            return
        }

        val editText = this.view as TextInputDialog.HintEditText
        callback as TextInputDialog
        // The cursor shows only while the field is focused.
        editText.isCursorVisible = hasFocus
        callback.styleTextInput(editText, hasFocus)
    }
}
