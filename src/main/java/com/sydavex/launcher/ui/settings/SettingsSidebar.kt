/*
 * Builds the vertical settings menu shown at the side of the launcher: a rounded panel with a
 * title header and a scrolling list of focusable rows, one per menu entry. Entries come from the
 * launcher preferences through MenuItems.loadItems, and each row's look is recomputed by
 * bindItemView whenever focus, collapse state or theme changes. The panel switches between an
 * expanded list and a collapsed icon strip. Focus moves between rows through its own D-pad
 * handling, and the two handler interfaces are told when a row gains focus, when one is chosen,
 * and when the user steps back.
 */
package com.sydavex.launcher.ui.settings

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import app.common.AppUtils
import app.launcher.DesktopConfigStore
import app.platform.MediaCodecFilter
import app.platform.MiscApiHelper
import app.range.MathUtils
import app.settings.SettingsMenuEntry
import app.settings.ThemeColors
import app.ui.misc.ClipOutlineProvider
import app.ui.misc.PathShapes

import com.sydavex.launcher.R
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.ui.common.LucideIconView

import org.json.JSONArray
import org.json.JSONObject

class SettingsSidebar(
    activity: LauncherActivity,
    private val preferences: DesktopConfigStore,
    val navigation: MenuFocusedHandler,
    val callback: MenuActivatedHandler,
    var selectedDestination: SettingsDestination?
) : FrameLayout(activity) {
    /**
     * Turns the stored menu preferences into the ordered list of entries shown in the sidebar, and
     * maps config keys to destinations.
     */
    object MenuItems {
        fun loadItems(preferences: DesktopConfigStore): List<SettingsMenuEntry> {
            val launcherPreferences = preferences.launcherPrefs
            // A disabled menu yields an empty list, so the sidebar builds no rows at all.
            if (!launcherPreferences.getBoolean("settings_menu_enabled", true)) {
                return emptyList()
            }
            val rawJson = launcherPreferences.getString("settings_menu_items_json", "").orEmpty().trim()
            // A missing or blank JSON value falls back to the built-in list. A valid but empty
            // array instead gives an empty menu.
            if (rawJson.isBlank()) {
                return defaultItems
            }
            return try {
                val array = JSONArray(rawJson)
                buildList {
                    for (i in 0 until array.length()) {
                        // Skips entries that are not objects, are disabled, have an unknown key,
                        // or have no template in allItems. Duplicate keys are not filtered, so the
                        // same destination can appear twice.
                        val item = array.optJSONObject(i) ?: continue
                        if (!item.optBoolean("enabled", true)) continue
                        val destination = destinationForKey(item.optString("key")) ?: continue
                        val base = allItems.firstOrNull { it.destination == destination } ?: continue
                        add(
                            SettingsMenuEntry(
                                destination = destination,
                                title = item.optString("title").trim().ifBlank { base.title },
                                iconRes = base.iconRes
                            )
                        )
                    }
                }
            } catch (_: Throwable) {
                // Any parse failure drops the whole custom config and shows the default list, not
                // a partial one.
                defaultItems
            }
        }

        /**
         * Produces the header text from a stored title, which may also be a JSON object with a
         * title field. A blank result uses the default title.
         */
        fun shortenTitle(title: String): String {
            val fromJson = runCatching { JSONObject(title).optString("title") }.getOrNull()
            val source = (fromJson?.takeIf { it.isNotBlank() } ?: title).ifBlank { "桌面设置" }
            // Caps the title at 9 characters so it fits the 360-wide header slot. For example, a
            // 12-character title keeps its first 9.
            return if (source.length <= 9) source else source.take(9)
        }

        /**
         * True for ten fixed destinations. SYSTEM, ABOUT and THEME_CENTER are not among them.
         */
        fun isPinned(destination: SettingsDestination): Boolean {
            return destination == SettingsDestination.NETWORK ||
                destination == SettingsDestination.NETWORK_TEST ||
                destination == SettingsDestination.SMART_CLEAN ||
                destination == SettingsDestination.REFRESH ||
                destination == SettingsDestination.THEME ||
                destination == SettingsDestination.BOOT_STARTUP ||
                destination == SettingsDestination.APP_DIRECT ||
                destination == SettingsDestination.SCREENSAVER ||
                destination == SettingsDestination.DEVICE_INFO ||
                destination == SettingsDestination.DESKTOP_TOOLS
        }

        /**
         * Maps a config key to its destination, or null for any other key, which makes loadItems
         * skip that entry. DESKTOP_TOOLS has no key here, so it cannot be added through the
         * config.
         */
        private fun destinationForKey(key: String): SettingsDestination? {
            return when (key) {
                "network" -> SettingsDestination.NETWORK
                "app_direct" -> SettingsDestination.APP_DIRECT
                "system" -> SettingsDestination.SYSTEM
                "boot_startup" -> SettingsDestination.BOOT_STARTUP
                "screensaver" -> SettingsDestination.SCREENSAVER
                "theme" -> SettingsDestination.THEME
                "theme_center" -> SettingsDestination.THEME_CENTER
                "device_info" -> SettingsDestination.DEVICE_INFO
                "about" -> SettingsDestination.ABOUT
                "network_test" -> SettingsDestination.NETWORK_TEST
                "smart_clean" -> SettingsDestination.SMART_CLEAN
                "refresh" -> SettingsDestination.REFRESH
                else -> null
            }
        }
    }

    companion object {
        val defaultItems = listOf(
            SettingsMenuEntry(SettingsDestination.NETWORK, "网络设置", R.drawable.ic_network),
            SettingsMenuEntry(SettingsDestination.THEME, "外观风格", R.drawable.ic_desktop),
            SettingsMenuEntry(SettingsDestination.APP_DIRECT, "应用直达", R.drawable.ic_apps),
            SettingsMenuEntry(SettingsDestination.BOOT_STARTUP, "开机启动", R.drawable.ic_boot),
            SettingsMenuEntry(SettingsDestination.SCREENSAVER, "屏保设置", R.drawable.ic_screensaver),
            SettingsMenuEntry(SettingsDestination.SMART_CLEAN, "智能清理", R.drawable.ic_smart_clean),
            SettingsMenuEntry(SettingsDestination.NETWORK_TEST, "网络检测", R.drawable.ic_network_test),
            SettingsMenuEntry(SettingsDestination.SYSTEM, "系统设置", R.drawable.ic_system),
            SettingsMenuEntry(SettingsDestination.DEVICE_INFO, "设备信息", R.drawable.ic_device_info),
            SettingsMenuEntry(SettingsDestination.ABOUT, "关于我们", R.drawable.ic_about),
            SettingsMenuEntry(SettingsDestination.REFRESH, "重启桌面", R.drawable.ic_refresh)
        )
        /**
         * THEME_CENTER is a template only, so it appears solely when the stored config lists the
         * key theme_center.
         */
        val allItems = defaultItems + SettingsMenuEntry(SettingsDestination.THEME_CENTER, "主题切换", R.drawable.ic_theme_center)

        /**
         * Corner radii come in pairs for top-left, top-right, bottom-right and bottom-left. Only
         * the top corners are rounded at 24, matching the panel's top edge while the header's
         * bottom stays square against the list.
         */
        private fun createBackground(): GradientDrawable {
            return GradientDrawable().apply {
                setColor(ThemeColors.surfaceColor())
                cornerRadii = floatArrayOf(24f, 24f, 24f, 24f, 0f, 0f, 0f, 0f)
            }
        }
    }
    /**
     * Whether the sidebar shows the narrow icon-only layout. bindItemView and setCollapsed read it
     * to choose sizes and visibility.
     */
    var collapsed = false
        private set

    /**
     * items and itemViews are filled together in init and stay index-aligned. The key handlers and
     * bindItemView rely on itemViews[i] being the row for items[i].
     */
    val items = ArrayList<SettingsMenuEntry>()
    val itemViews = ArrayList<FrameLayout>()
    val itemContainer = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        clipChildren = true
        clipToPadding = true
        // The 40 bottom padding leaves room below the last row. scrollToView's content-height
        // estimate adds this to the 8 top padding, giving its 48.
        setPadding(8, 8, 8, 40)
    }
    private val scrollView = ScrollView(activity).apply {
        isFillViewport = true
        isVerticalScrollBarEnabled = false
        clipChildren = true
        clipToPadding = true
        overScrollMode = OVER_SCROLL_NEVER
    }
    /**
     * The initial title is read once here. refreshTheme re-reads it, so a changed stored title
     * shows only after that call.
     */
    private val titleView = createTitleView(MenuItems.shortenTitle(preferences.launcherPrefs.getString("settings_menu_title", "桌面设置") ?: "桌面设置"), ThemeColors.titleColor(), 38f).apply {
        typeface = Typeface.DEFAULT_BOLD
    }
    private val divider = View(activity).apply {
        setBackgroundColor(ThemeColors.dividerColor())
    }
    private val headerLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        background = createBackground()
        // The title and divider sit inside the 102-tall header strip that covers the top of the
        // panel.
        addView(titleView, LinearLayout.LayoutParams(360, 68).apply {
            leftMargin = 24
            topMargin = 22
        })
        addView(divider, LinearLayout.LayoutParams(364, 2).apply {
            leftMargin = 24
            topMargin = 6
        })
    }

    /**
     * Rounded clip outline rebuilt in onSizeChanged and applied in dispatchDraw, so children never
     * paint past the 24-radius corners.
     */
    private val clipPath = Path()
    private val clipRect = RectF()
    init {
        clipChildren = true
        clipToPadding = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            outlineProvider = ClipOutlineProvider(1)
            clipToOutline = true
        }
        background = GradientDrawable().apply {
            setColor(ThemeColors.surfaceColor())
            cornerRadius = 24f
            setStroke(1, ThemeColors.strokeColor())
        }
        // Rows are built once, in list order. Each row keeps its index for D-pad navigation, so
        // the list must not be reordered after this point.
        items += MenuItems.loadItems(preferences)
        items.forEachIndexed { index, item ->
            val view = createItemView(item, index)
            itemViews += view
            // The 86 row height plus the 6 bottom margin gives the 92 step that scrollToView uses
            // when layout positions are not yet known.
            itemContainer.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 86).apply {
                bottomMargin = 6
            })
        }
        scrollView.addView(itemContainer)
        // The top margin of 104 places the list just below the 102-tall header. The header is
        // added afterwards, so it draws above the list.
        addView(scrollView, LayoutParams(380, 892).apply {
            leftMargin = 16
            topMargin = 104
            bottomMargin = 24
        })
        addView(headerLayout, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 102))
    }

    /**
     * Switches between the expanded list and the icon strip, adjusting paddings, scroll view
     * geometry and every row's params, then rebinding each row. When collapsing, the given
     * destination, or else the current one, becomes the outlined row. Expanding clears the
     * selection, because the outline is only drawn while collapsed.
     */
    fun setCollapsed(collapsed: Boolean, focusedDestination: SettingsDestination? = null) {
        this.collapsed = collapsed
        if (collapsed) {
            selectedDestination = focusedDestination ?: selectedDestination
        } else {
            selectedDestination = null
        }
        headerLayout.visibility = if (collapsed) View.GONE else View.VISIBLE
        itemContainer.setPadding(
            if (collapsed) 0 else 8,
            if (collapsed) 12 else 8,
            if (collapsed) 0 else 8,
            if (collapsed) 20 else 40
        )
        (scrollView.layoutParams as LayoutParams).apply {
            if (collapsed) {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = 980
                leftMargin = 0
                rightMargin = 0
                // The header is hidden when collapsed, so the list moves up to a 16 top margin and
                // takes the height the header used.
                topMargin = 16
                bottomMargin = 24
            } else {
                width = 380
                height = 892
                leftMargin = 16
                rightMargin = 0
                topMargin = 104
                bottomMargin = 24
            }
        }
        itemViews.forEachIndexed { index, view ->
            val params = view.layoutParams as LinearLayout.LayoutParams
            if (collapsed) {
                // Collapsed rows shrink to 64x64 squares centred in the strip. The 12 margin
                // spaces the icons apart.
                params.width = 64
                params.height = 64
                params.gravity = Gravity.CENTER_HORIZONTAL
                params.bottomMargin = 12
            } else {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT
                params.height = 86
                params.gravity = Gravity.START
                params.bottomMargin = 6
            }
            // The row's current focus is passed so a focused row keeps its focus styling through
            // the switch.
            bindItemView(view, items[index], view.hasFocus())
        }
        requestLayout()
    }

    fun containsDestination(destination: SettingsDestination): Boolean {
        return items.any { it.destination == destination }
    }

    /**
     * Builds a row whose three children are icon, title and arrow, in that order. bindItemView
     * reads them back by child index, so that order must not change.
     */
    fun createItemView(item: SettingsMenuEntry, index: Int): FrameLayout {
        return FrameLayout(context).apply {
            isFocusable = true
            isClickable = true
            clipChildren = true
            clipToPadding = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                MiscApiHelper.disableFocusHighlight(this)
            }
            setPadding(16, 12, 16, 12)
            val iconView = LucideIconView(context).apply {
                setImageResource(item.iconRes)
                setColorFilter(ThemeColors.textColor())
            }
            addView(iconView, LayoutParams(36, 36).apply {
                gravity = Gravity.CENTER_VERTICAL
            })
            addView(createTitleView(item.title, ThemeColors.textColor(), 34f), LayoutParams(240, 56).apply {
                leftMargin = 52
                gravity = Gravity.CENTER_VERTICAL
            })
            addView(LucideIconView(context).apply {
                setImageResource(R.drawable.ic_arrow_right)
                setColorFilter(Color.rgb(130, 145, 168))
                scaleType = ImageView.ScaleType.CENTER_INSIDE
            }, LayoutParams(30, 30).apply {
                gravity = Gravity.END or Gravity.CENTER_VERTICAL
            })
            // Restyles the row on every focus change, and reports a gain of focus so the owner can
            // react to the destination under focus.
            setOnFocusChangeListener { _, hasFocus ->
                bindItemView(this@apply, item, hasFocus)
                if (hasFocus) {
                    navigation(item.destination)
                }
            }
            setOnClickListener {
                callback(item.destination)
            }
            // Only key-down events are handled. Key-ups return false and pass through.
            setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) {
                    return@setOnKeyListener false
                }
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // At the first row, UP is still consumed, so focus cannot leave the list
                        // upward. DOWN does the same at the last row.
                        if (index > 0) {
                            itemViews[index - 1].requestFocus()
                            true
                        } else {
                            true
                        }
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        if (index < itemViews.lastIndex) {
                            itemViews[index + 1].requestFocus()
                            true
                        } else {
                            true
                        }
                    }
                    // RIGHT, ENTER and CENTER choose the row exactly as a click does.
                    KeyEvent.KEYCODE_DPAD_RIGHT,
                    KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_DPAD_CENTER -> {
                        callback(item.destination)
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT,
                    KeyEvent.KEYCODE_BACK -> {
                        navigation.returnToIconLayer()
                        true
                    }
                    else -> false
                }
            }
        }
    }

    /**
     * Restyles a row for the current collapse state, focus and selection. The priority order is
     * focused, then activated (the collapsed selected row), then plain. It resets scale, elevation
     * and the selected flag each time, so no earlier styling is left behind.
     */
    private fun bindItemView(view: FrameLayout, item: SettingsMenuEntry, hasFocus: Boolean) {
        val iconView = view.getChildAt(0) as ImageView
        val titleView = view.getChildAt(1) as TextView
        val arrowView = view.getChildAt(2) as ImageView

        // In collapsed mode the selected destination keeps a highlighted outline.
        val activated = collapsed && item.destination == selectedDestination

        titleView.visibility = if (collapsed) View.GONE else View.VISIBLE
        arrowView.visibility = if (collapsed) View.GONE else View.VISIBLE
        // Collapsed rows drop all padding so the 36x36 icon can centre in the 64x64 square.
        view.setPadding(if (collapsed) 0 else 16, if (collapsed) 0 else 12, if (collapsed) 0 else 16, if (collapsed) 0 else 12)
        (iconView.layoutParams as LayoutParams).apply {
            gravity = if (collapsed) Gravity.CENTER else Gravity.CENTER_VERTICAL
            width = 36
            height = 36
            leftMargin = 0
            rightMargin = 0
        }
        iconView.requestLayout()
        view.elevation = 0f
        view.scaleX = 1f
        view.scaleY = 1f
        view.isSelected = false
        // The activated flag mirrors focus rather than the collapsed selection, which is shown
        // only through the outline drawable.
        view.isActivated = hasFocus

        view.background = when {
            hasFocus -> GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(ThemeColors.accent, ThemeColors.accentEnd)
            ).apply { cornerRadius = 16f }
            activated -> ThemeColors.roundedDrawable(
                radius = 16f,
                fillColor = if (ThemeColors.isDark) Color.argb(55, 28, 118, 246) else Color.rgb(218, 232, 250),
                strokeColor = ThemeColors.accent,
                strokeWidth = 1
            )
            else -> ColorDrawable(0x000000)
        }

        // Focused rows use white on the accent gradient, and the selected row uses the accent
        // colour. Other rows use the theme text colour in dark mode and a fixed dark slate in
        // light mode.
        val textColor = when {
            hasFocus -> Color.WHITE
            activated -> ThemeColors.accent
            ThemeColors.isDark -> ThemeColors.textColor()
            else -> Color.rgb(24, 36, 54)
        }
        titleView.paint.isFakeBoldText = hasFocus
        iconView.setColorFilter(textColor)
        titleView.setTextColor(textColor)
        arrowView.setColorFilter(if (hasFocus) Color.WHITE else Color.rgb(130, 145, 168))
    }

    /**
     * Rebuilds every themed drawable and colour from ThemeColors, since those values are read only
     * when a view is created. It then rebinds all rows.
     */
    fun refreshTheme() {
        background = GradientDrawable().apply {
            setColor(ThemeColors.surfaceColor())
            cornerRadius = 24f
            setStroke(1, ThemeColors.strokeColor())
        }
        headerLayout.background = createBackground()
        titleView.apply {
            text = MenuItems.shortenTitle(preferences.launcherPrefs.getString("settings_menu_title", "桌面设置") ?: "桌面设置")
            setTextColor(ThemeColors.titleColor())
        }
        divider.setBackgroundColor(ThemeColors.dividerColor())
        itemViews.forEachIndexed { index, view ->
            bindItemView(view, items.getOrNull(index) ?: return@forEachIndexed, view.hasFocus())
        }
    }

    /**
     * Returns the row for the given destination, or for the selected one when null. It falls back
     * to the first row when there is no target or the target is not in the list, and returns null
     * only when there are no rows.
     */
    fun findItemView(destination: SettingsDestination?): View? {
        val target = destination ?: selectedDestination
        val index = target?.let { targetDestination ->
            items.indexOfFirst { it.destination == targetDestination }.takeIf { it >= 0 }
        } ?: 0
        return itemViews.getOrNull(index)
    }

    fun scrollToDestination(destination: SettingsDestination?) {
        // The target is read before selectedDestination is updated, so a null argument scrolls to
        // the existing selection.
        val target = destination ?: selectedDestination
        if (collapsed && destination != null) {
            selectedDestination = destination
        }
        val index = target?.let { targetDestination ->
            items.indexOfFirst { it.destination == targetDestination }.takeIf { it >= 0 }
        } ?: 0
        // Posted so the scroll runs after the pending layout pass. It does nothing when the menu
        // has no items.
        post { scrollToView(items.getOrNull(index)?.let { itemViews[index] } ?: return@post) }
    }

    /**
     * Scrolls just enough to bring the row fully into view, keeping a 16 margin above or 20 below.
     * If it is already visible, the scroll position is kept.
     */
    fun scrollToView(view: View) {
        // Positions are estimated from the fixed item height when layout has not run yet.
        val index = itemViews.indexOf(view).takeIf { it >= 0 } ?: 0
        val estimatedTop = index * 92 + 8
        // A top of 0 on a non-first row means layout has not run, so it is estimated. Row 3 gives
        // 3*92+8 = 284, with the bottom at 284+86 = 370.
        val top = if (view.top > 0 || index == 0) view.top else estimatedTop
        val bottom = if (view.bottom > 0) view.bottom else top + 86
        val viewportHeight = scrollView.height.takeIf { it > 0 } ?: 892
        // When unmeasured, the fallbacks are the 892 viewport and rows*92+48 of content. For 11
        // rows that is 1060, so maxScrollY is 1060-892 = 168.
        val contentHeight = itemContainer.height.takeIf { it > 0 } ?: (itemViews.size * 92 + 48)
        val maxScrollY = (contentHeight - viewportHeight).coerceAtLeast(0)
        val currentY = scrollView.scrollY
        val targetY = when {
            top < currentY -> (top - 16).coerceAtLeast(0)
            bottom > currentY + viewportHeight -> (bottom - viewportHeight + 20).coerceAtMost(maxScrollY)
            else -> currentY
        }
        scrollView.smoothScrollTo(0, MathUtils.clamp(targetY, 0, maxScrollY))
    }

    /**
     * Shared single-line text style used for the header and the row titles. Overflow is cut with
     * an ellipsis at the end.
     */
    private fun createTitleView(text: String, color: Int, fontSizeSp: Float): TextView {
        return TextView(context).apply {
            MediaCodecFilter.styleText(this, text, color, Gravity.NO_GRAVITY, fontSizeSp)
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            includeFontPadding = false
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
    }

    /**
     * Rebinds every row with its current focus, used after selection or collapse state changes
     * from outside.
     */
    fun refreshItemStates() {
        itemViews.forEachIndexed { index, view ->
            bindItemView(view, items.getOrNull(index) ?: return@forEachIndexed, view.hasFocus())
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // On non-TV devices the list fills the panel's height instead of using the fixed 892 or
        // 980. This runs on every measure, so it overrides what setCollapsed set.
        if (!AppUtils.isTvDevice(context)) {
            (scrollView.layoutParams as? LayoutParams)?.height = LayoutParams.MATCH_PARENT
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Focus entering the sidebar goes to the selected row, or to the first row when nothing is
     * selected. Nothing in the list returns false, so the search continues elsewhere.
     */
    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        val target = findItemView(null) ?: itemViews.lastOrNull() ?: return false
        return target.requestFocus(direction, previouslyFocusedRect)
    }

    override fun dispatchDraw(canvas: Canvas) {
        val save = canvas.save()
        canvas.clipPath(clipPath)
        super.dispatchDraw(canvas)
        canvas.restoreToCount(save)
    }

    /**
     * Rebuilds the clip path to the new bounds with 24 corners, matching the panel background's
     * radius.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        clipPath.reset()
        clipRect.set(0f, 0f, w.toFloat(), h.toFloat())
        PathShapes.addRoundRectCompat(clipPath, clipRect, 24f, 24f)
    }

}
