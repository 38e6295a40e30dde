/*
 * Lays out a toolbar item made of an icon and an optional label for a given icon width and height,
 * and reports the item's total width through onSizeChanged. The icon takes the given size, and the
 * row's height and top margin follow the icon. The label is either hidden or shown with a capped
 * width, depending on the icon's shape and the room left.
 */
package app.boost.overlay

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import kotlin.math.ceil

internal class ToolbarLayoutUpdater(
    private val iconRef: Ref.ObjectRef<ImageView>,
    private val bubbleRef: Ref.ObjectRef<GradientTextView>,
    private val params: FrameLayout.LayoutParams,
    private val layout: LinearLayout,
    private val label: String,
    private val onSizeChanged: (Int) -> Unit
) : (Int, Int) -> Unit {

    override fun invoke(width: Int, height: Int) {
        val iconLp = iconRef.element.layoutParams as? LinearLayout.LayoutParams
        iconLp?.let {
            it.width = width
            it.height = height
            it.gravity = Gravity.CENTER_VERTICAL
            iconRef.element.layoutParams = it
        }

        val bubble = bubbleRef.element
        if (bubble != null && bubble.visibility != View.GONE) {
            bubble.gravity = Gravity.CENTER_VERTICAL
            val textLp = LinearLayout.LayoutParams(-2, -2)
            textLp.gravity = Gravity.CENTER_VERTICAL
            bubble.layoutParams = textLp
        }

        params.height = height
        // Centres the row on y = 66 with a floor of 4; height 80 gives 26, and height 130 gives 1,
        // clamped to 4.
        val topMargin = 66 - height / 2
        params.topMargin = if (topMargin < 4) 4 else topMargin
        layout.layoutParams = params

        val availWidth = 618 - width

        if (bubble != null) {
            val ratio = if (height > 0) width.toFloat() / height.toFloat() else 1f
            // Narrow means under 240 wide and either width below twice the height or under 200
            // wide. The label shows only if the icon is narrow and at least 120 px of 618 remain.
            // For example, 150×100 has ratio 1.5, is narrow with 468 left, and shows the label;
            // 300×100 hides it and reports 398.
            val isNarrow = width < 240 && (ratio < 2.0f || width < 200)
            val tooSmallText = availWidth < 120
            val mergeIcons = !isNarrow || tooSmallText
            val textWidth = if (availWidth < 0) 0 else availWidth

            if (mergeIcons) {
                bubble.visibility = View.GONE
                iconLp?.let {
                    it.marginEnd = 0
                }
                iconRef.element.layoutParams = iconLp
                onSizeChanged(width + 98)
            } else {
                bubble.visibility = View.VISIBLE
                bubble.maxWidth = textWidth
                iconLp?.let {
                    it.marginEnd = 20
                }
                iconRef.element.layoutParams = iconLp
                val textLp = LinearLayout.LayoutParams(-2, -2)
                textLp.gravity = Gravity.CENTER_VERTICAL
                bubble.layoutParams = textLp
                val measuredWidth = ceil(
                    bubble.paint.measureText(label)
                ).toInt()
                // The label counts as at least 80 wide, so a 150 icon with a 60 px label reports
                // 150 + 118 + 80 = 348.
                val minWidth = if (measuredWidth < 80) 80 else measuredWidth
                onSizeChanged(width + 118 + minWidth)
            }
        } else {
            onSizeChanged(width + 98)
        }
    }
}
