/*
 * Sets up FocusOutlineFrame focus effects and formats tile labels. Every outline variant ends in
 * applyFocusBorder, which sets a white 4.5 px border, the scale target and the pivot. The variants
 * differ in whether shadows are set by applyShadowStyle or zeroed by clearFocusShadows. The label
 * helpers choose text color, compute a center X and shorten names.
 */
package app.boost.overlay

import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.common.AppUtils
import app.ui.misc.DrawableCache
import com.sydavex.launcher.ui.focus.FocusOutlineFrame

object FocusOutlineStyler {

    fun applyFocusOutline(
        outlineFrame: FocusOutlineFrame,
        contentView: View,
        pivotY: Float,
        hasBackground: Boolean
    ) {
        if (hasBackground) {
            applyShadowStyle(outlineFrame)
        } else {
            clearFocusShadows(outlineFrame)
        }
        outlineFrame.run {
            animateScale = 1.1f
            shouldInvalidateParent = false
            snapshotContentOnKitKat = true
            // Pivot X is fixed at 124 here; only pivot Y comes from the caller.
            applyFocusBorder(this, contentView, 124f, pivotY)
        }
    }


    fun applyFocusOutlineWithFlags(
        outlineFrame: FocusOutlineFrame,
        layout: FrameLayout,
        pivotY: Float,
        isIcon: Boolean,
        flagIndex: Int = 0
    ) {
        // hasBackground is true only when bit 0x20 is set and either bit 0x10 is set or isIcon is
        // false: 0x30 gives true, 0x20 with an icon gives false, and without 0x20 it is always
        // false.
        applyFocusOutline(
            outlineFrame,
            layout,
            pivotY,
            if (flagIndex and 0x20 != 0) !(if (flagIndex and 0x10 != 0) false else isIcon) else false
        )
    }

    /** Apply shadow style to focus outline. */
    fun applyShadowStyle(outlineFrame: FocusOutlineFrame) {
        outlineFrame.run {
            shadowColor = Color.argb(90, 0, 0, 0)
            shadowRadius = 12f
            shadowDx = 0f
            shadowDy = 5f
            shadowBottomOnly = true
            shadowInsetPx = 8f
            // The focused-state shadow is zeroed, so this style sets only the resting shadow,
            // which is offset 5 px down and limited to the bottom.
            focusShadowColor = 0
            focusShadowRadius = 0f
            focusShadowDx = 0f
            focusShadowDy = 0f
        }
    }

    /**
     * Apply focus outline without shadows.
     */
    fun applyRestingFocus(
        outlineFrame: FocusOutlineFrame,
        contentView: View,
        pivotX: Float,
        pivotY: Float
    ) {
        // Unlike applyFocusOutline, this leaves shouldInvalidateParent and the snapshot option
        // unchanged.
        clearFocusShadows(outlineFrame)
        outlineFrame.animateScale = 1.1f
        applyFocusBorder(outlineFrame, contentView, pivotX, pivotY)
    }

    /**
     * Apply focus outline and, unless [hasBackground], a resting shadow drawable.
     */
    fun applyFocusWithRestingShadow(
        outlineFrame: FocusOutlineFrame,
        contentView: View,
        pivotY: Float,
        hasBackground: Boolean
    ) {
        outlineFrame.run {
            // Passing false runs clearFocusShadows, which nulls the resting drawable, so the
            // drawable must be set after this call, not before.
            applyFocusOutline(this, contentView, pivotY, false)
            if (!hasBackground) {
                // mutate() keeps changes to this drawable out of the cached copy; a null from the
                // cache leaves no resting shadow.
                restingShadowDrawable = DrawableCache.loadDrawable(context, 2131230906)?.mutate()
            }
        }
    }

    /**
     * Apply focus style conditionally.
     */
    fun applyFocusStyleConditional(
        outlineFrame: FocusOutlineFrame,
        contentView: View,
        pivotX: Float,
        pivotY: Float,
        shouldClear: Boolean
    ) {
        // shouldClear true applies the shadow style, and false clears the shadows.
        if (shouldClear) {
            applyShadowStyle(outlineFrame)
        } else {
            clearFocusShadows(outlineFrame)
        }
        outlineFrame.run {
            animateScale = 1.1f
            applyFocusBorder(this, contentView, pivotX, pivotY)
        }
    }

    /**
     * Apply focus border configuration.
     */
    fun applyFocusBorder(
        outlineFrame: FocusOutlineFrame,
        contentView: View,
        pivotX: Float,
        pivotY: Float
    ) {
        outlineFrame.run {
            focusBorderColor = Color.WHITE
            focusBorderWidth = 4.5f
            focusPaddingPx = 0f
            scaleTargetView = contentView
            customPivotX = pivotX
            customPivotY = pivotY
            focusedTranslationZ = 8f
            focusedElevation = 0f
        }
    }

    /**
     * Style a label text.
     */
    fun styleLabelText(name: TextView, highlighted: Boolean, withShadow: Boolean) {
        // Unhighlighted labels are white at alpha 153 on TV devices and 235 elsewhere; highlighted
        // labels are opaque white.
        val color = if (highlighted) Color.WHITE else Color.argb(if (AppUtils.isTvDevice(name.context)) 153 else 235, 255, 255, 255)
        name.setTextColor(color)
        if (withShadow) {
            name.setShadowLayer(6f, 0f, 2f, Color.argb(200, 0, 0, 0))
        } else {
            // A zero radius removes any shadow layer set by an earlier call.
            name.setShadowLayer(0f, 0f, 0f, 0)
        }
    }

    /**
     * Compute label center X position.
     */
    fun computeLabelCenterX(left: Int, right: Int, flags: Int): Float {
        // Bit 2 of flags replaces right with 0: left 100 and right 300 give (100 + 70 + 300) / 2 =
        // 235, or 85 with the bit set.
        val center = if (flags and 2 != 0) 0 else right
        return (left + 70 + center) / 2f
    }

    fun clearFocusShadows(outlineFrame: FocusOutlineFrame) {
        outlineFrame.run {
            restingShadowDrawable = null
            shadowColor = 0
            shadowRadius = 0f
            shadowDx = 0f
            shadowDy = 0f
            shadowBottomOnly = false
            shadowInsetPx = 0f
            focusShadowColor = 0
            focusShadowRadius = 0f
            focusShadowDx = 0f
            focusShadowDy = 0f
        }
    }

    // ===== Label helpers =====

    /** Ellipsize label text if it exceeds maximum length. */
    fun ellipsizeLabel(name: String, skipEllipsis: Boolean): String {
        // The fixed exempt labels, placeholders and names of up to 6 characters are returned as
        // is; a 7-character name becomes its first 5 characters plus three dots.
        return if (skipEllipsis || name == "全部应用" || name == "应用" || isPlaceholderLabel(name) || name.length <= 6) name else name.take(5) + "..."
    }

    /** Check if a label is a placeholder (添加应用, 快捷应用, etc.). */
    fun isPlaceholderLabel(label: String?): Boolean {
        // Null, empty and whitespace-only labels count as placeholders; the regex also accepts the
        // second fixed label followed by optional spaces and digits.
        if (label == null || label.isBlank()) return true
        val trimmed = label.trim()
        return trimmed == "添加应用" || trimmed == "快捷应用" || trimmed == "添加应用" || trimmed.matches(Regex("^快捷应用\\s*\\d*$"))
    }
}
