/*
 * Base panel for settings pages. It puts a header (title, optional subtitle, divider) above a
 * vertical ScrollView whose inner column holds what subclasses add through addSectionHeader and
 * addRow. Colours come from SettingsFlags at construction and again in applyTheme. Up and down
 * D-pad movement is kept inside the panel: dispatchKeyEvent swallows the key when focus already
 * sits on the first or last focusable item, and focusSearch rejects vertical targets outside this
 * view.
 */
package com.sydavex.launcher.ui.settings

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.platform.MediaCodecFilter
import app.settings.SettingsFlags

/**
 * 联动亮/暗主题；提供内部上下滚动容器。
 */
open class SettingsContentPanel(context: Context, title: String, subtitle: String?) : LinearLayout(context) {

    /**
     * Column that subclasses fill. It sits inside scrollView, so long content scrolls instead of
     * pushing the panel taller.
     */
    val contentColumn: LinearLayout
    val scrollView: ScrollView
    val titleLabel: TextView
    val subtitleLabel: TextView
    val divider: View

    init {
        val light = SettingsFlags.isLight

        titleLabel = TextView(context).apply {
            text = title
            setTextColor(SettingsFlags.titleColor())
            // Text sizes, paddings and margins in this class are raw pixels, not dp, so they do
            // not scale with screen density.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 38f)
            typeface = Typeface.DEFAULT
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            includeFontPadding = false
        }

        subtitleLabel = TextView(context).apply {
            text = subtitle ?: ""
            setTextColor(if (light) Color.rgb(148, 163, 184) else Color.rgb(76, 91, 112))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 26f)
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            includeFontPadding = false
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END
            // Hidden when the subtitle is null or blank. The same test keeps it out of titleRow
            // below.
            visibility = if (subtitle != null && subtitle.isNotBlank()) VISIBLE else GONE
        }

        divider = View(context).apply {
            setBackgroundColor(SettingsFlags.dividerColor())
        }

        contentColumn = LinearLayout(context).apply {
            orientation = VERTICAL
            // Rows may draw outside their own bounds within the column. Clipping is left to
            // scrollView, which clips to its own area.
            clipChildren = false
            clipToPadding = false
            setPadding(16, 8, 16, 24)
        }

        scrollView = ScrollView(context).apply {
            // Stretches the column to at least the viewport height when the content is short.
            isFillViewport = true
            isVerticalScrollBarEnabled = false
            clipChildren = true
            clipToPadding = true
            overScrollMode = OVER_SCROLL_NEVER
            addView(contentColumn)
        }

        orientation = VERTICAL
        clipChildren = true
        clipToPadding = true
        background = GradientDrawable().apply {
            setColor(SettingsFlags.panelColor())
            cornerRadius = 24f
            setStroke(1, SettingsFlags.strokeColor())
        }

        val header = LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(28, 26, 28, 0)
        }
        val titleRow = MediaCodecFilter.createLinearLayout(context, LinearLayout.HORIZONTAL, Gravity.START or Gravity.BOTTOM).apply {
            addView(titleLabel, android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT))
            if (subtitle != null && subtitle.isNotBlank()) {
                addView(subtitleLabel, android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = 12; bottomMargin = 2 })
            }
        }
        // The title row is a fixed 48 px tall. The divider beneath it is 2 px with a 12 px gap
        // above.
        header.addView(titleRow, android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 48))
        header.addView(divider, android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 2).apply { topMargin = 12 })

        addView(header, android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT))
        // Zero height with weight 1 gives the scroll area all the height left after the header.
        addView(scrollView, android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = 6; bottomMargin = 16 })
    }

    protected fun addSectionHeader(label: String) {
        contentColumn.addView(TextView(context).apply {
            text = label
            setTextColor(SettingsFlags.sectionColor())
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 26f)
            typeface = Typeface.DEFAULT
            includeFontPadding = false
            setPadding(24, 20, 24, 8)
        })
    }

    protected fun addRow(row: View) {
        contentColumn.addView(row)
    }

    /**
     * Only key-down D-pad up and down are checked. A true result from canMoveFocus consumes the
     * event so focus stays put, and every other key goes to the default dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            val focused = findFocus()
            if (focused != null) {
                when (event.keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        if (canMoveFocus(focused, true)) return true
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        if (canMoveFocus(focused, false)) return true
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Returns true, which swallows the key, when the column has no focusable views or when focus
     * is on or inside the first view (up) or the last view (down). Example: with rows A, B, C and
     * focus on C, down returns true, while up compares against A and returns false, letting normal
     * search run.
     */
    private fun canMoveFocus(currentFocus: View, up: Boolean): Boolean {
        val views = mutableListOf<View>()
        collectFocusable(contentColumn, views)
        if (views.isEmpty()) return true

        val candidate = if (up) views.first() else views.last()
        if (candidate != currentFocus) {
            // Walking up the parents lets a focused descendant of the edge view count as being at
            // the edge.
            var parent = currentFocus.parent
            while (parent != null) {
                if (parent == candidate) return true
                parent = parent.parent
            }
            return false
        }
        return true
    }

    override fun focusSearch(focused: View?, direction: Int): View? {
        // A vertical search result is accepted only if this panel is one of its ancestors.
        // Otherwise, including when nothing is found, the current view is returned and focus does
        // not move.
        if (focused != null && (direction == View.FOCUS_UP || direction == View.FOCUS_DOWN)) {
            val next = super.focusSearch(focused, direction)
            if (next != null) {
                var p = next.parent
                while (p != null) {
                    if (p == this) return next
                    p = p.parent
                }
            }
            return focused
        }
        return super.focusSearch(focused, direction)
    }

    /**
     * Re-applies the same SettingsFlags colours as init, with a new background drawable, and then
     * refreshes row visuals. This lets a change in SettingsFlags show without rebuilding the
     * panel.
     */
    open fun applyTheme() {
        val light = SettingsFlags.isLight
        background = GradientDrawable().apply {
            setColor(SettingsFlags.panelColor())
            cornerRadius = 24f
            setStroke(1, SettingsFlags.strokeColor())
        }
        titleLabel.setTextColor(SettingsFlags.titleColor())
        subtitleLabel.setTextColor(if (light) Color.rgb(148, 163, 184) else Color.rgb(76, 91, 112))
        divider.setBackgroundColor(SettingsFlags.dividerColor())
        refreshRowFocus(contentColumn)
    }

    companion object {
        /**
         * Depth-first walk that does not descend into SettingsRow. A focusable container is added
         * after its focusable children, so first and last follow this walk order, not strictly the
         * screen order.
         */
        private fun collectFocusable(parent: ViewGroup, out: MutableList<View>) {
            for (index in 0 until parent.childCount) {
                val child = parent.getChildAt(index)
                if (child is ViewGroup && child !is SettingsRow) {
                    collectFocusable(child, out)
                }
                if (child.isFocusable && child.visibility == VISIBLE && child.isEnabled) {
                    out.add(child)
                }
            }
        }

        /**
         * Recurses through nested groups and tells each SettingsRow to redraw according to whether
         * it or one of its descendants has focus. It does not search inside rows.
         */
        fun refreshRowFocus(parent: ViewGroup) {
            for (index in 0 until parent.childCount) {
                val child = parent.getChildAt(index)
                if (child is SettingsRow) {
                    child.updateVisualState(child.hasFocus())
                } else if (child is ViewGroup) {
                    refreshRowFocus(child)
                }
            }
        }
    }
}
