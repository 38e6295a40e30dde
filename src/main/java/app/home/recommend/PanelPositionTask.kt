/*
 * In mode 0, places the dialog's panel exactly over its anchor tile, reveals it and focuses the
 * replace button. Any other mode calls the dialog's onCancel. It writes into the dialog's shared
 * location array and its panel.
 */
package app.home.recommend

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.FrameLayout
import com.sydavex.launcher.ui.TvScreenScaler
import com.sydavex.launcher.ui.focus.FocusOutlineFrame

internal class PanelPositionTask(val dialog: SlotChoiceDialog, val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                val metrics = dialog.context.resources.displayMetrics
                // Uses the decor view's size once it is measured, and falls back to the display
                // metrics while that size is still 0.
                val physicalWidth = (dialog.window?.decorView?.width?.takeIf { it > 0 } ?: metrics.widthPixels)
                val physicalHeight = (dialog.window?.decorView?.height?.takeIf { it > 0 } ?: metrics.heightPixels)
                val location = dialog.location
                dialog.anchor.getLocationOnScreen(location)
                val anchorWidth = if (dialog.anchor.width > 0) dialog.anchor.width else 460
                val anchorHeight = if (dialog.anchor.height > 0) dialog.anchor.height else 690
                val windowLocation = IntArray(2)
                dialog.window?.decorView?.getLocationOnScreen(windowLocation)
                // Subtracting the window's screen position turns the anchor's screen position into
                // window-local pixels. TvScreenScaler then maps those pixels to design
                // coordinates.
                val localX = location[0] - windowLocation[0]
                val localY = location[1] - windowLocation[1]

                val targetX = TvScreenScaler.ScaleMath.toDesignX(localX, physicalWidth, physicalHeight)
                val targetY = TvScreenScaler.ScaleMath.toDesignY(localY, physicalWidth, physicalHeight)
                // The size follows the anchor's current scale, with 460 by 690 used before the
                // anchor is measured. For example, width 408 at scaleX 1.1 gives 449.
                val targetWidth = Math.round(anchorWidth * dialog.anchor.scaleX)
                val targetHeight = Math.round(anchorHeight * dialog.anchor.scaleY)

                val params = dialog.panel.layoutParams as FrameLayout.LayoutParams
                params.width = targetWidth
                params.height = targetHeight
                dialog.panel.layoutParams = params

                dialog.panel.x = targetX
                dialog.panel.y = targetY
                dialog.panel.scaleX = 1.0f
                dialog.panel.scaleY = 1.0f
                // The corner radius scales the same way: the frame's own radius, or 20 for other
                // views, times scaleX. For example, 20 at scaleX 1.1 gives 22.
                val targetRadius = ((dialog.anchor as? FocusOutlineFrame)?.cornerRadiusPx ?: 20.0f) * dialog.anchor.scaleX
                dialog.panel.background = GradientDrawable().apply {
                    setColor(Color.argb(130, 12, 18, 31))
                    cornerRadius = targetRadius
                }
                // The panel stays invisible until it has been placed, so it is only shown once it
                // sits over the anchor.
                dialog.panel.visibility = View.VISIBLE
                dialog.btnReplace.requestFocus()
            }
            else -> dialog.onCancel()
        }
    }
}
