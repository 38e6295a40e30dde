/*
 * Provides one focus listener whose kind selects the behaviour. Kind 0 restyles a SettingsRow and
 * forwards the event. Kind 1 restyles an EditText password box. Any other kind records the toggle
 * row as the focused row of a WifiSettingsPanel.
 */
package app.settings

import android.graphics.Color
import android.view.View
import android.widget.EditText
import com.sydavex.launcher.ui.settings.SettingsRow
import com.sydavex.launcher.ui.settings.WifiPasswordOverlay
import com.sydavex.launcher.ui.settings.WifiSettingsPanel

/** 统一的焦点监听器。 */
class SettingsFocusListener(
    private val view: View,
    private val kind: Int,
) : View.OnFocusChangeListener {

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        when (kind) {
            // The row updates its own visuals first, then passes the event to its own
            // focusListener, if one is set.
            0 -> {
                (view as SettingsRow).apply {
                    updateVisualState(hasFocus)
                    focusListener?.onFocusChange(v, hasFocus)
                }
            }
            1 -> {
                val isFocused = hasFocus
                val editText = view as EditText
                editText.isCursorVisible = isFocused
                // The same background call is used in both states: when focused it gets a blue
                // colour and width 4, and otherwise a gray colour and width 2, with the cursor
                // shown only while focused.
                editText.background = (SettingsFlags.createBoxBackground(
                    14f,
                    Color.WHITE,
                    if (isFocused) Color.rgb(31, 111, 235) else Color.rgb(148, 163, 184),
                    if (isFocused) 4 else 2,
                ))
            }
            else -> {
                val isFocused = hasFocus
                val panel = view as WifiSettingsPanel
                // Only gaining focus writes the tag, so losing focus leaves the last recorded tag
                // in place.
                if (isFocused) {
                    panel.focusedRowTag = "wifi:toggle"
                }
            }
        }
    }

}
