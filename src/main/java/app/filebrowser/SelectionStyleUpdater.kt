/*
 * Restyles a title, a subtitle and an icon for the selected or unselected state passed in as a
 * Boolean.
 */
package app.filebrowser

import android.graphics.Color
import android.graphics.PorterDuff
import android.widget.TextView
import com.sydavex.launcher.ui.common.LucideIconView

class SelectionStyleUpdater(
    val title: TextView,
    val subtitle: TextView,
    val icon: LucideIconView
) : (Boolean) -> Unit {
    override fun invoke(selected: Boolean) {
        title.isSelected = selected
        subtitle.setTextColor(if (selected) Color.argb(230, 255, 255, 255) else Color.rgb(156, 168, 185))
        // Unselected icons drop the filter and show their own colours.
        if (selected) icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN) else icon.clearColorFilter()
    }
}
