/*
 * Restyles a volume card whenever its focus changes. The background, scale, elevation, icon color
 * and subtitle color switch between focused and unfocused values, while the title is always set to
 * white. No state is kept, so each call sets the full look from hasFocus alone.
 */
package app.tasks

import android.graphics.Color
import android.view.View
import android.widget.TextView
import app.ui.misc.setTranslationZCompat
import com.sydavex.launcher.ui.common.LucideIconView
import com.sydavex.launcher.ui.tools.filemanager.browser.VolumeOverviewView

class FocusHighlightListener2(
    val volumeView: VolumeOverviewView,
    val iconView: LucideIconView,
    val titleView: TextView,
    val subtitleView: TextView
) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        v.background = VolumeOverviewView.createCardBackground(hasFocus)
        // Focused cards scale to 1.05 and rise to elevation 12; unfocused cards return to 1.0 and
        // 0.
        val scale = if (hasFocus) 1.05f else 1.00f
        v.scaleX = scale
        v.scaleY = scale
        val elev = if (hasFocus) 12f else 0f
        v.setTranslationZCompat(elev)
        val iconColor = if (hasFocus) Color.WHITE else Color.rgb(200, 215, 235)
        iconView.setColorFilter(iconColor)
        titleView.setTextColor(Color.WHITE)
        subtitleView.setTextColor(if (hasFocus) Color.WHITE else Color.rgb(170, 185, 210))
    }
}
