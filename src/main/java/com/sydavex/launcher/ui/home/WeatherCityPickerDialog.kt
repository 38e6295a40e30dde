/*
 * Dialog for picking the home weather city from a two-column province/city list taken from
 * ChinaCityCatalog. onCreate resolves the current city through a chain of fallbacks, which sets
 * the starting province and selectedCityCode. It builds the province column once and then calls
 * rebuildCityColumn, which refills the city column for provinceIndex. provinceIndex, cityIndex and
 * selectedCityCode are the shared state read by the highlight and scroll methods. Picking a city
 * sends its id, display name and province to onCitySelected and dismisses. The layout is drawn in
 * a fixed 1920x1080 space and scaled by TvScreenScaler.
 */
package com.sydavex.launcher.ui.home

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.background.ActionClickListener
import app.background.FocusSwitchListener
import app.boost.overlay.WeatherCityKeyListener
import app.dialog.DialogBackKeyListener
import app.dialog.ItemFocusListener
import app.filebrowser.ClickHandler
import app.filebrowser.DismissHandler
import app.home.recommend.SlotKeyListener
import app.launcher.DesktopConfigStore
import app.platform.MediaCodecFilter
import app.platform.MiscApiHelper
import app.ui.misc.DialogStyles
import app.ui.misc.ElevationHelper
import app.ui.misc.MarqueeHelper
import app.ui.misc.ScreensaverDialog
import app.ui.misc.ThemeColors
import app.ui.misc.DialogChrome
import app.wallpaper.FileOpener2
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.ui.TvScreenScaler
import com.sydavex.launcher.ui.common.MarqueeTextView
import com.sydavex.launcher.ui.common.RoundedDialogPanel
import weather.ChinaCityCatalog
import weather.Province

/**
 * 作用：提供首页天气城市选择界面。
 */
class WeatherCityPickerDialog(
    activity: LauncherActivity,
    val preferences: DesktopConfigStore,
    val onCitySelected: (String, String, String) -> Unit,
    val listener: () -> Unit
) : ScreensaverDialog(activity) {

    /**
     * Paddings are pixels in the 1920x1080 design space. CITY_BOTTOM_PADDING is applied to
     * provinceColumn; the city column uses the literal 20.
     */
    companion object {
        private const val SIDE_PANE_BOTTOM_PADDING = 28
        private const val CITY_BOTTOM_PADDING = 20
        private const val COLUMN_PADDING = 12
        private const val HORIZONTAL_PADDING = 48
        private val BACKGROUND_COLOR = Color.rgb(20, 22, 28)
    }

    /**
     * Loaded once when the dialog is built. Every province index in this class points into this
     * list, which may be empty.
     */
    val provinces: List<Province> = ChinaCityCatalog.getCities(preferences, activity)

    val provinceColumn: LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
    }
    val cityColumn: LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
    }
    /**
     * provinceItems matches provinces index for index. cityItems matches the current province's
     * cities and is rebuilt by rebuildCityColumn.
     */
    val provinceItems = ArrayList<CityItem>()
    val cityItems = ArrayList<CityItem>()
    /**
     * Overwritten in onCreate with the resolved city id, or "" when nothing matches.
     */
    var selectedCityCode: String = preferences.weatherLocationId
    var provinceIndex: Int = 0
    /**
     * Only ever set to a province index: the province of the resolved or last clicked choice.
     * updateProvinceHighlights compares against it to mark the selected province.
     */
    var cityIndex: Int = 0
    /**
     * Assigned in onCreate. onStart and scrollToSelectedCity depend on onCreate having run first.
     */
    lateinit var provinceScroll: ScrollView
    lateinit var cityScroll: ScrollView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(1)
        DialogChrome.applyWindowStyle(window)

        val currentCityId = preferences.weatherLocationId
        // Resolution order: saved location id; then saved province plus saved location name; then
        // the last known region; finally the network province and region. The network step is
        // tried only when a public IP is recorded.
        var match = ChinaCityCatalog.findCityById(currentCityId, provinces)
        if (match == null) {
            val prefs = preferences.launcherPrefs
            val savedProvince = prefs.getString("weather_location_province", "") ?: ""
            match = ChinaCityCatalog.findByProvinceAndCity(savedProvince, preferences.weatherLocationName, provinces)
            if (match == null) {
                // Blank values and the placeholder "天气待更新" are skipped. "北京" counts only when
                // weather_last_sync_success is above 0.
                val lastKnownCity = preferences.weatherRegion
                    ?.takeIf { it.isNotBlank() }
                    ?.takeUnless { it == "天气待更新" }
                    ?.takeUnless { it == "北京" && prefs.getLong("weather_last_sync_success", 0L) <= 0L }
                match = ChinaCityCatalog.findByProvinceAndCity("", lastKnownCity ?: "", provinces)
            }
            if (match == null && preferences.getNetworkPublicIp().isNotBlank()) {
                match = ChinaCityCatalog.findByProvinceAndCity(preferences.getNetworkProvince(), preferences.getNetworkRegion(), provinces)
            }
        }

        // indexOf gives -1 when the province is not in the list; this is clamped to 0. With no
        // match, the first province is shown and selectedCityCode is "", so no city is marked
        // selected.
        val initialProvinceIndex = match?.let { provinces.indexOf(it.first).coerceAtLeast(0) } ?: 0
        provinceIndex = initialProvinceIndex
        cityIndex = initialProvinceIndex
        selectedCityCode = match?.second?.locationId ?: ""

        // The panel is also clickable, so taps on it are consumed there. Only taps outside the
        // panel reach this root listener.
        val root = FrameLayout(context).apply {
            clipChildren = false
            clipToPadding = false
            isClickable = true
            setOnClickListener(ActionClickListener(10, this@WeatherCityPickerDialog))
        }
        DialogChrome.setupDialogBackground(this, root)

        val panel = RoundedDialogPanel(context, RoundedDialogPanel.BORDER_COLOR, 20).apply {
            isClickable = true
            clipChildren = true
            clipToPadding = true
        }

        val title = DialogStyles.createTitleView(context, "位置信息")
        val columns = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(HORIZONTAL_PADDING, COLUMN_PADDING, HORIZONTAL_PADDING, SIDE_PANE_BOTTOM_PADDING)
            clipChildren = true
            clipToPadding = true
        }

        val provincePane = columnPane("省份", provinceColumn)
        provinceScroll = provincePane.second
        val cityPane = columnPane("城市", cityColumn)
        cityScroll = cityPane.second

        // The city column is rebuilt only when a different province is clicked. Highlights refresh
        // and focus moves to the selected or first city on every click.
        provinces.forEachIndexed { index, province ->
            val item = CityItem(context, province.name, false) {
                if (provinceIndex != index) {
                    provinceIndex = index
                    rebuildCityColumn()
                }
                updateProvinceHighlights()
                scrollToSelectedCity()
            }
            item.container.onFocusChangeListener = ItemFocusListener(this, index, item)
            item.container.setOnKeyListener(WeatherCityKeyListener(this, index, item))
            provinceItems.add(item)
            provinceColumn.addView(item.container, LinearLayout.LayoutParams(-1, 72).apply {
                bottomMargin = 6
            })
        }

        if (provinces.isEmpty()) {
            provinceColumn.addView(createLabel("城市列表暂不可用", DialogStyles.mutedTextColor, 23f).apply {
                gravity = 17
            }, LinearLayout.LayoutParams(-1, 160))
            cityColumn.addView(createLabel("请联网后稍后重试", DialogStyles.mutedTextColor, 23f).apply {
                gravity = 17
            }, LinearLayout.LayoutParams(-1, 160))
        }

        provinceColumn.apply {
            clipChildren = false
            clipToPadding = false
            setPadding(4, 4, 4, CITY_BOTTOM_PADDING)
        }
        // Both panes have zero width and weight 1, so they split the row equally.
        columns.addView(provincePane.first, LinearLayout.LayoutParams(0, -1, 1f).apply {
            rightMargin = 20
        })
        columns.addView(cityPane.first, LinearLayout.LayoutParams(0, -1, 1f).apply {
            leftMargin = 20
        })

        // The 88 top margin equals the title's height, so the columns start just below the title.
        panel.addView(columns, FrameLayout.LayoutParams(-1, -1).apply {
            topMargin = 88
        })
        panel.addView(title, FrameLayout.LayoutParams(-1, 88))

        root.addView(panel, FrameLayout.LayoutParams(1060, 680, 17))

        val scaler = TvScreenScaler(context)
        scaler.addView(root, ViewGroup.LayoutParams(1920, 1080))
        setContentView(scaler)

        setOnKeyListener(DialogBackKeyListener(this, 4))
        setOnDismissListener(DismissHandler(7, this))

        // Runs after the scroll panes exist and after selectedCityCode is resolved, so the matched
        // city starts highlighted.
        rebuildCityColumn()
        updateProvinceHighlights()
    }

    override fun onStart() {
        super.onStart()
        window?.setLayout(-1, -1)
        // Posted so it runs later on the UI thread, after onStart returns.
        provinceScroll.post(FileOpener2(19, this))
    }

    /**
     * Clears both the views and cityItems so they stay aligned with province.cities. If
     * provinceIndex is out of range, the column stays empty.
     */
    fun rebuildCityColumn() {
        cityColumn.removeAllViews()
        cityItems.clear()
        val province = provinces.getOrNull(provinceIndex) ?: return

        cityColumn.clipChildren = false
        cityColumn.clipToPadding = false
        cityColumn.setPadding(4, 4, 4, 20)

        province.cities.forEachIndexed { index, city ->
            val item = CityItem(context, city.shortName.ifBlank { city.name }, city.locationId == selectedCityCode) {
                selectedCityCode = city.locationId
                // Setting cityIndex to provinceIndex makes the province highlight follow the
                // committed city.
                cityIndex = provinceIndex
                // Reports the short name, or the full name when the short name is blank. The same
                // rule sets the item label.
                val cityName = city.shortName.ifBlank { city.name }
                onCitySelected(city.locationId, cityName, province.name)
                dismiss()
            }
            item.container.onFocusChangeListener = FocusSwitchListener(item, city, this)
            item.container.setOnKeyListener(SlotKeyListener(this, index, province, item, 1))
            cityItems.add(item)
            cityColumn.addView(item.container, LinearLayout.LayoutParams(-1, 72).apply {
                bottomMargin = 6
            })
        }
        updateCityHighlights()
    }

    /**
     * Focus comes from the live view. Selection marks the province at cityIndex, not the one being
     * browsed. Example: the choice is in province 2 and the user browses province 5. Item 2 keeps
     * the translucent fill and item 5 is plain once focus leaves it.
     */
    fun updateProvinceHighlights() {
        provinceItems.forEachIndexed { index, item ->
            item.applyState(item.container.hasFocus(), index == cityIndex)
        }
    }

    /**
     * The getOrNull guard skips any item without a matching city. After a rebuild, both lists have
     * the same size.
     */
    fun updateCityHighlights() {
        val province = provinces.getOrNull(provinceIndex) ?: return
        cityItems.forEachIndexed { index, item ->
            val city = province.cities.getOrNull(index)
            if (city != null) {
                item.applyState(item.container.hasFocus(), city.locationId == selectedCityCode)
            }
        }
    }

    /** Closing the picker, by a pick or by BACK, hands focus back through the listener. */
    fun onDismissRequested() = listener()

    /**
     * Falls back to the first city when the selected code is not in this province. Example: an
     * item with top 234 scrolls to 74; the first item, at top 4, clamps to 0. With no city items,
     * nothing scrolls and nothing gets focus.
     */
    fun scrollToSelectedCity() {
        val province = provinces.getOrNull(provinceIndex) ?: return
        val cityIndex = province.cities.indexOfFirst { it.locationId == selectedCityCode }.let {
            if (it >= 0) it else 0
        }
        cityItems.getOrNull(cityIndex)?.container?.let { target ->
            cityScroll.scrollTo(0, (target.top - 160).coerceAtLeast(0))
        }
        (cityItems.getOrNull(cityIndex) ?: cityItems.lastOrNull())?.container?.requestFocus()
    }

    /**
     * Returns the wrapper to place in the layout and the inner ScrollView for scrolling. A 44 px
     * header sits above a scroll area that takes the remaining height.
     */
    fun columnPane(title: String, content: LinearLayout): Pair<LinearLayout, ScrollView> {
        val wrapper = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = true
            clipToPadding = true
            gravity = 1
        }

        wrapper.addView(createLabel(title, DialogStyles.secondaryTextColor, 26f).apply {
            gravity = 17
        }, LinearLayout.LayoutParams(-1, 44).apply {
            bottomMargin = 12
        })

        // 上下方向的焦点只在本列内移动
        val scroll = object : ScrollView(context) {
            // For the two vertical directions, the candidate's parent chain is walked. The
            // candidate is kept only if this ScrollView is one of its ancestors; otherwise null is
            // returned and focus stays where it is.
            override fun focusSearch(v: View, i: Int): View? {
                if (i != 33 && i != 130) {
                    return super.focusSearch(v, i)
                }
                val focused = super.focusSearch(v, i)
                if (focused == null) return null
                var node: ViewParent? = focused.parent
                while (node != null) {
                    if (node === this) {
                        return focused
                    }
                    node = node.parent
                }
                return null
            }
        }.apply {
            isVerticalScrollBarEnabled = false
            isSmoothScrollingEnabled = false
            clipChildren = true
            clipToPadding = true
            overScrollMode = View.OVER_SCROLL_NEVER
            addView(content, FrameLayout.LayoutParams(-1, -2, 1))
        }

        wrapper.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        return Pair(wrapper, scroll)
    }

    fun createLabel(text: String, color: Int, textSize: Float): TextView {
        return TextView(context).apply {
            MediaCodecFilter.styleText(this, text, color, 0, textSize)
            includeFontPadding = false
        }
    }

    /**
     * One focusable list row. container is the view added to a column and given the listeners;
     * label holds the text.
     */
    class CityItem(
        context: Context,
        title: String,
        selected: Boolean,
        onClick: () -> Unit
    ) {
        val container: FrameLayout
        val label: MarqueeTextView = MarqueeTextView(context).apply {
            text = title
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 30f)
            setTextColor(DialogStyles.secondaryTextColor)
            gravity = 17
            includeFontPadding = false
            isSingleLine = true
            setPadding(18, 0, 18, 0)
        }

        init {
            container = FrameLayout(context).apply {
                isFocusable = true
                // Rows take focus only through keys or code, never from touch.
                isFocusableInTouchMode = false
                clipChildren = false
                clipToPadding = false
                if (Build.VERSION.SDK_INT >= 21) {
                    ElevationHelper.resetFrameElevation(this)
                    ElevationHelper.resetViewTranslationZ(this)
                    ElevationHelper.clearFrameOutlineProvider(this)
                }
                if (Build.VERSION.SDK_INT >= 26) {
                    MiscApiHelper.disableFocusHighlight(this)
                }
                addView(label, FrameLayout.LayoutParams(-1, -1, 17))
                setOnClickListener(ClickHandler(onClick, 3))
            }
            // Sets the initial look from the selected flag before the row has ever had focus.
            applyState(false, selected)
        }

        /**
         * Focus takes priority over selection: a primary-to-accent gradient when focused, a
         * translucent white fill when only selected, and no background otherwise. The same helper
         * calls as in init run again after each background change.
         */
        fun applyState(focused: Boolean, selected: Boolean) {
            val background = when {
                focused -> GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    intArrayOf(ThemeColors.colorPrimary, ThemeColors.colorAccent)
                ).apply { cornerRadius = 18f }
                selected -> GradientDrawable().apply {
                    setColor(Color.argb(80, 255, 255, 255))
                    cornerRadius = 18f
                }
                else -> null
            }
            container.background = background
            if (Build.VERSION.SDK_INT >= 21) {
                ElevationHelper.resetFrameElevation(container)
                ElevationHelper.resetViewTranslationZ(container)
                ElevationHelper.clearFrameOutlineProvider(container)
            }
            DialogStyles.styleItemText(label, focused, selected, -1)
            MarqueeHelper.setMarqueeText(label, focused, label.text)
        }
    }
}
