/*
 * Gives focus feedback for one layout. Kind 0 grows it to 1.05× with raised elevation while
 * focused and restores it on blur. Any other kind casts the layout to WifiSettingsPanel and
 * records the ethernet row tag when focus is gained.
 */
package app.background

import android.view.View
import android.widget.LinearLayout
import app.ui.misc.setElevationCompat
import com.sydavex.launcher.ui.settings.WifiSettingsPanel

class FocusChangeListener(private val layout: LinearLayout, val kind: Int) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, focused: Boolean) {
        when (kind) {
            0 -> {
                layout.setScaleX(if (focused) 1.05f else 1.0f)
                layout.setScaleY(if (focused) 1.05f else 1.0f)
                layout.setElevationCompat(if (focused) 10f else 0f)
            }
            else -> {
                if (focused) {
                    (layout as WifiSettingsPanel).focusedRowTag = "wifi:ethernet"
                }
            }
        }
    }
}
