/*
 * Click listener for the theme rows: kind 0 applies the "light" mode and any other kind applies
 * "auto".
 */
package app.settings

import android.view.View
import com.sydavex.launcher.ui.settings.ThemeAppearancePanel

/** 浅色/自动模式行的点击监听器 */
class ThemeModeClickListener(
    private val panel: ThemeAppearancePanel,
    kind: Int,
) : View.OnClickListener {
    private val type: Int = kind

    override fun onClick(v: View) {
        when (type) {
            0 -> panel.applyMode("light")
            else -> panel.applyMode("auto")
        }
    }
}
