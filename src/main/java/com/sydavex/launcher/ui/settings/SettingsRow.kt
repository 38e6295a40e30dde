package com.sydavex.launcher.ui.settings

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import app.platform.MediaCodecFilter
import app.settings.SettingsFlags
import app.platform.MiscApiHelper
import com.sydavex.launcher.R
import com.sydavex.launcher.ui.common.LucideIconView

/**
 * Instances get their size and margin as LinearLayout.LayoutParams in init, so the row is laid out
 * inside a LinearLayout parent. The single rightIcon is shared by chevron, check and status modes,
 * and its tag records which mode currently owns it.
 */
open class SettingsRow(context: Context) : FrameLayout(context) {

    val titleView: TextView
    val valueView: TextView
    val leftIcon: LucideIconView
    val rightIcon: LucideIconView
    val leftContainer: LinearLayout
    val rightContainer: LinearLayout
    
    /**
     * Non-null only when the left icon came from a resource with a tint; bitmap and drawable icons
     * set it to null so updateVisualState leaves their own colours alone.
     */
    private var appIconTint: Int? = null
    /**
     * Read by updateVisualState to pick the accent colouring while the row is unfocused; only
     * setChecked changes it.
     */
    private var checked: Boolean = false
    /**
     * Caller-supplied listener, invoked after the row's own visual update because the real
     * listener is installed on super in init.
     */
    var focusListener: OnFocusChangeListener? = null

    init {
        isFocusable = true
        isClickable = true

        // Allow children to draw outside the row bounds
        clipChildren = false
        clipToPadding = false

        // The helper is only called on API 26 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            MiscApiHelper.disableFocusHighlight(this)
        }

        // Stays GONE until one of the setAppIcon methods supplies an image.
        leftIcon = LucideIconView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            visibility = View.GONE
        }

        titleView = TextView(context).apply {
            setTextColor(SettingsFlags.textPrimary())
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 34f)
            typeface = Typeface.DEFAULT
            gravity = Gravity.CENTER_VERTICAL
            includeFontPadding = false
            setSingleLine(true)
            ellipsize = TextUtils.TruncateAt.END
        }

        // Passing orientation 0 matches LinearLayout.HORIZONTAL.
        leftContainer = MediaCodecFilter.createLinearLayout(context, 0, Gravity.START or Gravity.CENTER_VERTICAL)

        valueView = TextView(context).apply {
            setTextColor(SettingsFlags.textSecondary())
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 26f)
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            includeFontPadding = false
            setSingleLine(true)
        }

        // Starts as a hidden chevron whose grey matches the unfocused default used in
        // updateVisualState.
        rightIcon = LucideIconView(context).apply {
            setImageResource(R.drawable.ic_chevron_right)
            setColorFilter(Color.rgb(130, 145, 168))
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            visibility = View.GONE
        }

        rightContainer = MediaCodecFilter.createLinearLayout(context, 0, Gravity.CENTER_VERTICAL or Gravity.END)

        // Full parent width, 86 px tall, with a 6 px gap below each row.
        layoutParams = LinearLayout.LayoutParams(-1, 86).apply {
            bottomMargin = 6
        }
        setPadding(24, 0, 24, 0)

        val content = MediaCodecFilter.createLinearLayout(context, 0, Gravity.CENTER_VERTICAL)

        // Identity + Title block (left)
        leftContainer.addView(leftIcon, LinearLayout.LayoutParams(40, 40).apply {
            setMarginEnd(16)
            gravity = Gravity.CENTER_VERTICAL
        })
        // Width 0 with weight 1 makes the title take whatever the left icon leaves, so long titles
        // ellipsize instead of pushing the icon.
        leftContainer.addView(titleView, LinearLayout.LayoutParams(0, -2, 1f).apply {
            gravity = Gravity.CENTER_VERTICAL
        })
        // Initial split: the left block takes remaining width and the right block wraps its
        // content; setValue swaps these weights for multi-line values.
        content.addView(leftContainer, LinearLayout.LayoutParams(0, -2, 1f).apply {
            setMarginEnd(16)
            gravity = Gravity.CENTER_VERTICAL
        })

        // Value + Status block (right)
        rightContainer.addView(valueView, LinearLayout.LayoutParams(-2, -2).apply {
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            setMarginEnd(12)
        })
        // Status slot has a fixed size (26 px) and is hidden by default.
        rightContainer.addView(rightIcon, LinearLayout.LayoutParams(26, 26).apply {
            gravity = Gravity.CENTER_VERTICAL
        })
        content.addView(rightContainer, LinearLayout.LayoutParams(-2, -2).apply {
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
        })

        addView(content, LayoutParams(-1, -1))
        // Installed on super because the override below only stores the caller's listener, so the
        // highlight always updates first and a later caller listener cannot replace it.
        super.setOnFocusChangeListener(OnFocusChangeListener { v, hasFocus ->
            updateVisualState(hasFocus)
            focusListener?.onFocusChange(v, hasFocus)
        })
    }

    /**
     * Titles of 7 or more characters drop from 34 px to 30 px, so "Display" (7 characters) gets 30
     * px and "Sound" stays at 34 px; the text still ellipsizes at the end if it overflows.
     */
    fun setTitle(text: String) {
        titleView.text = text
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, if (text.length >= 7) 30f else 34f)
    }

    fun setValue(text: String?, autoTruncate: Boolean = false) {
        // Null, empty and whitespace-only values all take the hidden path.
        val t = text?.takeIf { it.isNotBlank() }
        if (t == null) {
            // Do not reserve visual space for an empty value.
            valueView.text = ""
            valueView.visibility = View.GONE
            (leftContainer.layoutParams as? LinearLayout.LayoutParams)?.width = 0
            (leftContainer.layoutParams as? LinearLayout.LayoutParams)?.weight = 1f
            (rightContainer.layoutParams as? LinearLayout.LayoutParams)?.width = LinearLayout.LayoutParams.WRAP_CONTENT
            (rightContainer.layoutParams as? LinearLayout.LayoutParams)?.weight = 0f
            return
        }

        // Split long values in two lines: break on separators if present, else split near the middle.
        var display = t
        // Text that already has a newline is left as the caller wrapped it.
        if (autoTruncate && t.isNotBlank() && t != "—" && !t.contains('\n')) {
            val len = t.length
            // Values of 16 characters or fewer are never split.
            if (len > 16) {
                val targetCol = 12
                // Keep the second line readable.
                val maxSecond = 22
                val separators = charArrayOf('-', '_', ' ', ':')

                var bestEnd = -1
                // Prefer the last separator at or before the target column that keeps the first line
                // no longer than the second one and the second line within the limit.
                for (i in targetCol downTo 4) {
                    if (t[i] in separators) {
                        val end = i + 1
                        val secondLen = len - end
                        // Example: "wlan0-connected-fast" (20 chars) has '-' at index 5, so end is
                        // 6 and the second line is 14; since 6 <= 14 <= 22, the split is "wlan0-"
                        // and "connected-fast".
                        if (end <= secondLen && secondLen <= maxSecond) {
                            bestEnd = end
                            break
                        }
                    }
                }

                // Otherwise take the last separator that keeps the second line within the limit.
                if (bestEnd == -1) {
                    for (i in targetCol downTo 4) {
                        if (t[i] in separators) {
                            val end = i + 1
                            // This pass drops the balance rule: a 17-character value whose only
                            // separator is at index 12 fails the first pass (end 13 > second
                            // length 4) but is accepted here, giving 13 and 4 characters.
                            if (len - end <= maxSecond) {
                                bestEnd = end
                                break
                            }
                        }
                    }
                }

                // If no good separator is found, split near the middle, limited to columns 4..13.
                if (bestEnd == -1) {
                    // Example: 20 characters with no separator gives 20 - 13 = 7 <= 22, so end =
                    // min(13, 10) = 10 and two lines of 10; at 40 characters, 40 - 22 = 18 is
                    // clamped to 13, leaving 27 characters on the second line; exactly 32
                    // characters splits at 12.
                    val end = when {
                        len == 32 -> targetCol
                        (len - 13) <= maxSecond -> minOf(13, len / 2).coerceIn(4, 13)
                        else -> (len - maxSecond).coerceIn(4, 13)
                    }
                    bestEnd = end
                }

                val end = bestEnd

                // The separator stays at the end of the first line because end is one past its
                // index.
                val first = t.substring(0, end)
                val second = t.substring(end)
                display = "$first\n$second"
            }
        }

        // If the value contains an explicit newline (prewrapped), force multi-line.
        val forceMultiline = display.contains('\n') || (autoTruncate && display.length > 16)
        if (!forceMultiline) {
            valueView.setSingleLine(true)
            valueView.maxLines = 1
            valueView.ellipsize = TextUtils.TruncateAt.END
            val len = display.length
            // Longer single-line values shrink in steps, for example 15 characters gives 22 px and
            // 25 characters gives 18 px.
            val px = when {
                len >= 22 -> 18f
                len >= 18 -> 20f
                len >= 14 -> 22f
                len >= 10 -> 24f
                else -> 26f
            }
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, px)
            (leftContainer.layoutParams as? LinearLayout.LayoutParams)?.width = 0
            (leftContainer.layoutParams as? LinearLayout.LayoutParams)?.weight = 1f
            (rightContainer.layoutParams as? LinearLayout.LayoutParams)?.width = LinearLayout.LayoutParams.WRAP_CONTENT
            (rightContainer.layoutParams as? LinearLayout.LayoutParams)?.weight = 0f
            // Clear per-view width overrides from other modes
            (valueView.layoutParams as? LinearLayout.LayoutParams)?.width = LinearLayout.LayoutParams.WRAP_CONTENT
            (valueView.layoutParams as? LinearLayout.LayoutParams)?.weight = 0f
            valueView.text = display
        } else {
            // Ellipsizing is off, so any text beyond two lines is cut rather than marked with an
            // ellipsis.
            valueView.setSingleLine(false)
            valueView.maxLines = 2
            valueView.ellipsize = null
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22f)
            (leftContainer.layoutParams as? LinearLayout.LayoutParams)?.width = LinearLayout.LayoutParams.WRAP_CONTENT
            (leftContainer.layoutParams as? LinearLayout.LayoutParams)?.weight = 0f
            (rightContainer.layoutParams as? LinearLayout.LayoutParams)?.width = 0
            (rightContainer.layoutParams as? LinearLayout.LayoutParams)?.weight = 1f
            // Let the value take remaining width so wrap can use horizontal space.
            (valueView.layoutParams as? LinearLayout.LayoutParams)?.width = LinearLayout.LayoutParams.MATCH_PARENT
            (valueView.layoutParams as? LinearLayout.LayoutParams)?.weight = 1f
            valueView.text = display
        }
        valueView.visibility = View.VISIBLE
    }

    /**
     * Null clears the icon only if status mode owns it, so a chevron or check mark set by other
     * code survives.
     */
    fun setStatusIcon(isEnabled: Boolean?) {
        if (isEnabled == null) {
            if (rightIcon.tag == "status") {
                rightIcon.visibility = View.GONE
                rightIcon.tag = null
            }
            return
        }
        // The tag makes updateVisualState keep the green or red filter in every state.
        rightIcon.tag = "status"
        if (isEnabled) {
            rightIcon.setImageResource(R.drawable.ic_check)
            rightIcon.setColorFilter(Color.rgb(16, 185, 129)) // Success
        } else {
            rightIcon.setImageResource(R.drawable.ic_close)
            rightIcon.setColorFilter(Color.rgb(239, 68, 68)) // Danger
        }
        rightIcon.visibility = View.VISIBLE
    }

    fun setAppIconResource(@DrawableRes resId: Int, tint: Int? = null) {
        appIconTint = tint
        leftIcon.setImageResource(resId)
        // The tint is stored in appIconTint as well, so focus can switch it to white and the
        // unfocused state can darken white tints.
        if (tint == null) leftIcon.clearColorFilter() else leftIcon.setColorFilter(tint)
        leftIcon.visibility = View.VISIBLE
    }

    /**
     * A null bitmap hides the icon and also drops any stored tint.
     */
    fun setAppIcon(bitmap: Bitmap?) {
        appIconTint = null
        if (bitmap != null) {
            leftIcon.setImageBitmap(bitmap)
            leftIcon.clearColorFilter()
            leftIcon.visibility = View.VISIBLE
        } else {
            leftIcon.visibility = View.GONE
        }
    }

    fun setAppIconDrawable(drawable: Drawable?) {
        appIconTint = null
        if (drawable != null) {
            leftIcon.setImageDrawable(drawable)
            leftIcon.clearColorFilter()
            leftIcon.visibility = View.VISIBLE
        } else {
            leftIcon.visibility = View.GONE
        }
    }

    /**
     * Both modes take over rightIcon: toast mode uses a 32 px unfiltered icon, and plain mode uses
     * a 26 px check mark tinted with the accent colour by updateVisualState.
     */
    fun setChecked(isChecked: Boolean, isToast: Boolean = true) {
        checked = isChecked
        if (isToast) {
            rightIcon.tag = "toast_check"
            rightIcon.setImageResource(R.drawable.ic_arrow_over)
            rightIcon.clearColorFilter()
            val lp = rightIcon.layoutParams as? LinearLayout.LayoutParams
            // Layout params are reassigned only when the size actually changes.
            if (lp != null && (lp.width != 32 || lp.height != 32)) {
                lp.width = 32
                lp.height = 32
                rightIcon.layoutParams = lp
            }
        } else {
            rightIcon.tag = "check"
            rightIcon.setImageResource(R.drawable.ic_check)
            val lp = rightIcon.layoutParams as? LinearLayout.LayoutParams
            if (lp != null && (lp.width != 26 || lp.height != 26)) {
                lp.width = 26
                lp.height = 26
                rightIcon.layoutParams = lp
            }
        }
        // INVISIBLE keeps the icon's slot when unchecked, so toggling does not shift the value
        // text.
        rightIcon.visibility = if (isChecked) View.VISIBLE else View.INVISIBLE
        // The checked flag changes the unfocused title and value colours, so the current state is
        // redrawn straight away.
        updateVisualState(hasFocus())
    }

    fun setChevron(visible: Boolean) {
        if (visible) {
            rightIcon.tag = "chevron"
            rightIcon.setImageResource(R.drawable.ic_chevron_right)
            val lp = rightIcon.layoutParams as? LinearLayout.LayoutParams
            // Restores the 26 px size that a toast-mode setChecked may have enlarged to 32 px.
            if (lp != null && (lp.width != 26 || lp.height != 26)) {
                lp.width = 26
                lp.height = 26
                rightIcon.layoutParams = lp
            }
            rightIcon.visibility = View.VISIBLE
            updateVisualState(hasFocus())
        } else {
            // Only hide the icon if it is not currently used for check/status.
            if (rightIcon.visibility == View.VISIBLE &&
                rightIcon.tag != "check" &&
                rightIcon.tag != "toast_check" &&
                rightIcon.tag != "status"
            ) {
                 // A hidden chevron uses GONE, unlike an unchecked check mark, so it frees its 26
                 // px slot.
                 rightIcon.visibility = View.GONE
            }
        }
    }
    
    /**
     * After an auto-split, the returned string contains the inserted newline.
     */
    val currentValue: String get() = valueView.text?.toString().orEmpty()

    /**
     * Only stores the listener; the wrapper installed in init calls it after updateVisualState.
     */
    override fun setOnFocusChangeListener(l: OnFocusChangeListener?) {
        this.focusListener = l
    }

    /**
     * Called on every focus change and after setChecked or setChevron(true). It recolours the
     * title, value and icons from the focused flag, the checked flag and the rightIcon tag, and
     * reads SettingsFlags each time so theme changes show on the next call.
     */
    fun updateVisualState(focused: Boolean) {
        // Reset scale
        scaleX = 1.0f
        scaleY = 1.0f

        if (focused) {
            // Focus is a gradient fill with rounded corners.
            background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(SettingsFlags.accentColor, SettingsFlags.accentColorEnd)
            ).apply {
                cornerRadius = 16f
            }
            // Focused state uses white text
            titleView.setTextColor(Color.WHITE)
            titleView.paint.isFakeBoldText = true
            valueView.setTextColor(Color.WHITE)
            // Toast-mode icons never carry a filter, so they keep their own colours on the
            // gradient.
            if (rightIcon.tag == "toast_check") {
                rightIcon.clearColorFilter()
            } else if (rightIcon.tag == "status") {
                // Keep status color (Green/Red) even in focus
            } else {
                rightIcon.setColorFilter(Color.WHITE)
            }
            // Only resource icons that were tinted turn white; bitmaps and untinted drawables keep
            // their colours.
            if (appIconTint != null) leftIcon.setColorFilter(Color.WHITE)
        } else {
            background = ColorDrawable(Color.TRANSPARENT)

            // With theme colours off, fixed dark text colours are used for the unfocused state.
            val useThemeColors = SettingsFlags.useThemeColors
            if (checked) {
                titleView.setTextColor(if (useThemeColors) Color.WHITE else SettingsFlags.accentColor)
                titleView.paint.isFakeBoldText = true
                valueView.setTextColor(SettingsFlags.accentColor)
                if (rightIcon.tag == "toast_check") {
                    rightIcon.clearColorFilter()
                } else if (rightIcon.tag == "check") {
                    rightIcon.setColorFilter(SettingsFlags.accentColor)
                }
            } else {
                titleView.setTextColor(if (useThemeColors) SettingsFlags.textPrimary() else Color.rgb(24, 36, 54))
                titleView.paint.isFakeBoldText = false
                valueView.setTextColor(if (useThemeColors) SettingsFlags.textSecondary() else Color.rgb(96, 112, 132))
                if (rightIcon.tag == "toast_check") {
                    rightIcon.clearColorFilter()
                } else if (rightIcon.tag == "check") {
                    rightIcon.setColorFilter(SettingsFlags.accentColor)
                } else if (rightIcon.tag == "status") {
                    // Keep status color
                } else {
                    // Chevron and other untagged icons return to the grey set in init.
                    rightIcon.setColorFilter(Color.rgb(130, 145, 168))
                }
            }

            appIconTint?.let { tint ->
                // Without theme colors, white tints would vanish on the light background.
                val themeTint = if (useThemeColors) tint else {
                     // Example: a tint of Color.WHITE or rgb(240, 244, 250) becomes rgb(24, 36,
                     // 54) when theme colours are off; any other tint is applied unchanged.
                     val isWhite = tint == Color.WHITE || tint == Color.rgb(240, 244, 250)
                     if (isWhite) Color.rgb(24, 36, 54) else tint
                }
                leftIcon.setColorFilter(themeTint)
            }
        }
    }
}
