/*
 * Scrolls the screensaver panel to a target row and gives it focus. The target is the theme row,
 * the still-attached focused view, or the row for the saved interval.
 */
package app.settings

import app.dispatch.DispatchRunnable
import com.sydavex.launcher.ui.settings.ScreensaverPanel

class ScrollToSelectedLambda(private val showTheme: Boolean, private val panel: ScreensaverPanel) : () -> Boolean {
    override fun invoke(): Boolean {
        val targetRow = if (showTheme) panel.themeRow else {
            val focused = panel.focusedView
            if (focused != null && focused.isAttachedToWindow) focused else {
                // If the saved interval is not in screensaverDelays, indexOf returns -1 and row 0
                // is used. If that index has no row, the theme row is used.
                val savedIndex = ScreensaverPanel.SCREENSAVER_DELAYS.indexOf(panel.preferences.getScreensaverMinutes())
                panel.allRows.getOrNull(if (savedIndex >= 0) savedIndex else 0) ?: panel.themeRow
            }
        }
        // A height of 0 means the layout is not done yet, so the work is posted to run later.
        // Either branch returns the Boolean from requestFocus or post.
        return if (panel.scrollView.height > 0) {
            // 滚动到目标行底部完整可见后请求焦点
            val rowTop = targetRow.top
            val rowBottom = rowTop + targetRow.height
            val padding = 24
            // For example, a row at top 400 with height 80 in a 300-high view gives 400 + 80 - 300
            // + 24 = 204. A row that already fits gives 0.
            val maxScroll = rowBottom - panel.scrollView.height + padding
            panel.scrollView.scrollTo(0, if (maxScroll > 0) maxScroll else 0)
            targetRow.requestFocus()
        } else panel.scrollView.post(DispatchRunnable(targetRow, 19, panel))
    }
}
