/*
 * Passed to the grid key helper; skipping the captured index avoids refocusing the tile that
 * already holds focus.
 */
package app.boost.overlay

import com.sydavex.launcher.ui.home.ShortcutAppPickerDialog

/**
 * Holds a captured index and moves the picker's focus to any other index it receives.
 */
internal class SelectIndexCallback(private val index: Int, private val dialog: ShortcutAppPickerDialog) : (Int) -> Unit {
    override fun invoke(value: Int) {
        if (value != index) dialog.focusItem(value)
    }
}
