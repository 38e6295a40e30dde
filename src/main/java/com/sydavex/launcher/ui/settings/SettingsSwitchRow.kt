/*
 * Builds a settings row whose right side is a hand-made switch: a rounded track with a white oval
 * thumb, both inside a FrameLayout. The checked flag drives the visuals through animateThumb,
 * which recolours the track and moves the thumb. setCheckedState is the way to change the flag and
 * snap the visuals without animation. The onCheckedChange listener is only stored here.
 */
package com.sydavex.launcher.ui.settings

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.background.ActionClickListener
import app.settings.SettingsFlags

class SettingsSwitchRow(context: Context) : SettingsRow(context) {

    companion object {
        // Track fill: accent colour when on, translucent white or black when off depending on the theme
        fun createTrackBackground(checked: Boolean): GradientDrawable {
            val drawable = GradientDrawable()
            drawable.cornerRadius = 16.0f
            drawable.setColor(
                if (checked) SettingsFlags.accentColor
                else if (SettingsFlags.darkMode) Color.argb(50, 255, 255, 255)
                else Color.parseColor("#4D000000"),
            )
            return drawable
        }
    }

    /**
     * Assigning this directly does not redraw, so setCheckedState or animateThumb must follow for
     * the track and thumb to match.
     */
    var checked: Boolean = false

    var onCheckedChange: ((Boolean) -> Any?)? = null

    private val thumb: View
    private val track: View

    init {
        val switcher = FrameLayout(context)
        // Sizes are raw pixels: a 60 by 32 track holding a 24 by 24 thumb inset 4 from the left.
        switcher.layoutParams =
            LinearLayout.LayoutParams(60, 32).apply { gravity = Gravity.CENTER_VERTICAL }
        track = View(context).apply { background = createTrackBackground(false) }
        thumb = View(context).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(-1)
            }
        }
        switcher.addView(track, FrameLayout.LayoutParams(-1, -1))
        switcher.addView(
            thumb,
            FrameLayout.LayoutParams(24, 24).apply {
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                leftMargin = 4
            },
        )
        // Clears whatever the base row put on the right, so the switch is the only trailing
        // widget.
        rightContainer.removeAllViews()
        rightContainer.addView(switcher)
        setOnClickListener(ActionClickListener(18, this))
    }

    fun animateThumb(animated: Boolean) {
        track.background = createTrackBackground(checked)
        // Translation is measured from the 4 px margin. When on, the thumb moves 32 − 4 = 28 px
        // and spans 32 to 56 inside the 60 px track; when off, it moves 0 and sits back at the
        // margin.
        val targetTranslation = if (checked) 32.0f else 4.0f
        val currentTranslation = 4.0f
        if (animated) {
            thumb.animate()
                .translationX(targetTranslation - currentTranslation)
                .setDuration(120L)
                .setInterpolator(DecelerateInterpolator())
                .start()
        } else {
            thumb.translationX = targetTranslation - currentTranslation
        }
    }

    fun setCheckedState(checked: Boolean) {
        // An unchanged value returns early, so repeated calls with the same state do nothing.
        if (this.checked != checked) {
            this.checked = checked
            animateThumb(false)
        }
    }

    fun setOnCheckedChangeListener(listener: (Boolean) -> Any?) {
        onCheckedChange = listener
    }
}
