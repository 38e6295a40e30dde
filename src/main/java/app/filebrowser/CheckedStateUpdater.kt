/*
 * Applies a checked state, given as a Boolean callback, to the owner's default check indicator and
 * to the label's colour and weight.
 */
package app.filebrowser

import android.graphics.Color
import android.graphics.Typeface
import android.widget.TextView

class CheckedStateUpdater(val owner: OpenFileDialog, val label: TextView) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        val indicator = owner.defaultCheckIndicator
        // The indicator is redrawn only when its state actually changes.
        if (indicator.highlighted != checked) {
            indicator.highlighted = checked
            indicator.invalidate()
        }
        label.setTextColor(if (checked) Color.WHITE else Color.rgb(220, 230, 245))
        label.typeface = if (checked) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }
}
