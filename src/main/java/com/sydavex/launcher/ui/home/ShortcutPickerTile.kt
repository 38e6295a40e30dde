/*
 * Builds one tile for the shortcut picker grid: an image inside a focus outline frame, with a
 * marquee title below it, all held in an inner container. large selects a 248x148 banner layout;
 * otherwise a 160-px square frame holds a 152-px icon. The dialog gets the outline through frame
 * to request focus and calls ensureVisibleOnScreen to bring the tile into view. Image loaders set
 * iconKey and deliver their results through applyLoadedIcon, which drops stale bitmaps.
 */
package com.sydavex.launcher.ui.home

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView

import com.sydavex.launcher.ui.common.FocusMarqueePolicy.Surface
import com.sydavex.launcher.ui.common.MarqueeTextView
import com.sydavex.launcher.ui.common.RoundedImageView
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import kotlin.math.max
import app.ui.misc.BitmapShapes
import app.boost.overlay.FocusOutlineStyler

class ShortcutPickerTile(
    context: Context,
    val large: Boolean,
) : FrameLayout(context) {
    val focusFrame = FocusOutlineFrame(context).apply {
        cornerRadiusPx = if (large) 32f else 28f
        clipContentToRadius = false
        shouldInvalidateParent = false
        focusInDuration = 180L
        focusOutDuration = 140L
        if (large) {
            background = null
        }
    }
    val iconView = RoundedImageView(context).apply {
        cornerRadiusPx = if (large) 32f else 24f
        scaleType = if (large) ImageView.ScaleType.FIT_XY else ImageView.ScaleType.FIT_CENTER
    }
    val titleView = MarqueeTextView(context).apply {
        setTextColor(0x99FFFFFF.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_PX, if (large) 32f else 34f)
        gravity = Gravity.CENTER
        includeFontPadding = false
        isSingleLine = true
        ellipsize = TextUtils.TruncateAt.END
        setShadowLayer(4f, 0f, 2f, Color.argb(140, 0, 0, 0))
    }
    /**
     * Inner container that holds the frame and title; it is passed to FocusOutlineStyler together
     * with the frame.
     */
    private val treeInteractor = FrameLayout(context).apply {
        clipChildren = false
        clipToPadding = false
    }
    /**
     * Key of the image this tile now expects. applyLoadedIcon compares it so that a load finishing
     * after the tile was rebound to another app is dropped.
     */
    var iconKey: String = ""

    init {
        clipChildren = false
        clipToPadding = false
        if (large) {
            // Large layout: the image fills the 248x148 frame placed 10 px down, which ends at
            // 158, and the title starts at 182.
            focusFrame.addView(iconView, LayoutParams(-1, -1))
            treeInteractor.addView(
                focusFrame,
                LayoutParams(248, 148, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                    topMargin = 10
                },
            )
            treeInteractor.addView(
                titleView,
                LayoutParams(248, 46, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                    topMargin = 182
                },
            )
            addView(treeInteractor, LayoutParams(248, -2, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
            FocusOutlineStyler.applyFocusOutlineWithFlags(
                focusFrame,
                treeInteractor,
                FocusOutlineStyler.computeLabelCenterX(148, 10, 12),
                false,
            )
        } else {
            // Small layout: the 152-px icon sits 4 px inside the 160-px frame, which ends at 170,
            // and the title starts at 190.
            focusFrame.addView(
                iconView,
                LayoutParams(152, 152).apply {
                    leftMargin = 4
                    topMargin = 4
                },
            )
            treeInteractor.addView(
                focusFrame,
                LayoutParams(160, 160, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                    topMargin = 10
                },
            )
            treeInteractor.addView(
                titleView,
                LayoutParams(232, 46, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                    topMargin = 190
                },
            )
            addView(treeInteractor, LayoutParams(232, -2, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
            FocusOutlineStyler.applyFocusStyleConditional(
                focusFrame,
                treeInteractor,
                116f,
                FocusOutlineStyler.computeLabelCenterX(152, 14, 12),
                false,
            )
        }
        titleView.focusOutline = focusFrame
        titleView.surface = Surface.DIALOG
    }

    val frame: FocusOutlineFrame
        get() = focusFrame

    fun ensureVisibleOnScreen() {
        if (!isAttachedToWindow) {
            return
        }
        // Clamped to 1 so that a tile not measured yet still requests a non-empty rectangle.
        val width = max(width, 1)
        val height = max(height, 1)
        val visibleRect = Rect()
        // getLocalVisibleRect returns false when nothing is visible. The tile counts as fully
        // visible only when the visible part matches its whole size, e.g. 232 wide but only 120 of
        // 236 high is partly clipped.
        val fullyVisible = getLocalVisibleRect(visibleRect) &&
            visibleRect.width() >= width &&
            visibleRect.height() >= height
        if (!fullyVisible) {
            // Passing true asks the ancestors to scroll at once, without animation.
            requestRectangleOnScreen(Rect(0, 0, width, height), true)
        }
    }

    companion object {
        /** Shows a loaded bitmap only if the tile still belongs to the same key. */
        @JvmStatic
        fun applyLoadedIcon(
            tile: ShortcutPickerTile,
            key: String,
            bitmap: Bitmap?,
        ) {
            // Ignores stale results for a tile rebound to another key, as well as null or recycled
            // bitmaps.
            if (tile.iconKey != key || bitmap == null || bitmap.isRecycled) {
                return
            }
            // Rounds to the tile's icon size, 248x148 with radius 32 when large or 152x152 with
            // radius 24 otherwise, and then sets the view's own corner radius to 0 because the
            // bitmap is already rounded.
            val rounded = BitmapShapes.createRoundedBitmap(
                bitmap,
                if (tile.large) 32f else 24f,
                if (tile.large) 248 else 152,
                if (tile.large) 148 else 152,
            )
            tile.iconView.setImageBitmap(rounded)
            tile.iconView.cornerRadiusPx = 0f
        }
    }
}
