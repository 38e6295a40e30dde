/*
 * Handles focus changes for four kinds of row, and the constructor used fixes which kind through
 * the branch code. Each constructor fills only the fields its branch reads and sets the rest to
 * null. On focus change, a screensaver tile scales up, gets a white stroke and is scrolled into
 * view. A weather city row is told whether it is focused and whether it is the selected city. A
 * settings sidebar item refreshes the sidebar, navigates to its destination and posts a row
 * runnable. A Wi-Fi row records its tag on the panel and, if its access point is connected,
 * scrolls the panel to the top.
 */
package app.background

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.View.OnFocusChangeListener
import android.widget.FrameLayout
import app.settings.SettingsMenuEntry
import app.settings.SidebarRowRunnable
import weather.ChinaCity
import app.wifi.connection.WifiAccessPoint
import com.sydavex.launcher.ui.home.WeatherCityPickerDialog
import com.sydavex.launcher.ui.home.WeatherCityPickerDialog.CityItem
import com.sydavex.launcher.ui.settings.SettingsSidebar
import com.sydavex.launcher.ui.settings.WifiSettingsPanel
import com.sydavex.launcher.ui.tools.ScreensaverScreen

/**
 * 焦点变化监听器。branch: 0=屏保缩略图, 1=天气城市行, 2=设置侧栏项, 3=Wi-Fi 列表项。
 */
class FocusSwitchListener : OnFocusChangeListener {
    // WeatherCityItem
    private val row: CityItem?
    private val city: ChinaCity?
    private val wd: WeatherCityPickerDialog?
    // ScreensaverTile
    private val tile: FrameLayout?
    private val preview: View?

    // SettingsItem
    private val sb: SettingsSidebar?

    // WifiPanelItem
    private val panel: WifiSettingsPanel?
    private val ps: String?
    private val ap: WifiAccessPoint?

    private val screen: ScreensaverScreen?
    private val entry: SettingsMenuEntry?

    private val branch: Int


    /**
     * Builds branch 0, the screensaver thumbnail: tile is scaled and preview's background gets the
     * stroke.
     */
    constructor(
        tile: FrameLayout,
        preview: View,
        outerFile: ScreensaverScreen
    ) {
        screen = outerFile
        branch = 0
        this.tile = tile
        this.preview = preview
        entry = null
        sb = null
        city = null
        wd = null
        row = null
        panel = null
        ps = null
        ap = null
    }

    /**
     * Builds branch 1, the weather city row in the city picker dialog.
     */
    constructor(row: CityItem, city: ChinaCity, wd: WeatherCityPickerDialog) {
        this.row = row
        this.city = city
        this.wd = wd
        branch = 1
        this.tile = null
        preview = null
        entry = null
        sb = null
        screen = null
        panel = null
        ps = null
        ap = null
    }

    /**
     * Builds branch 2: tile is the sidebar row that the posted SidebarRowRunnable works on.
     */
    constructor(sb: SettingsSidebar, entry: SettingsMenuEntry, tile: FrameLayout) {
        this.sb = sb
        this.entry = entry
        this.tile = tile
        branch = 2
        preview = null
        row = null
        city = null
        wd = null
        this.screen = null
        panel = null
        ps = null
        ap = null
    }

    /**
     * Builds branch 3: ps is the tag stored on the panel when this Wi-Fi row gains focus.
     */
    constructor(panel: WifiSettingsPanel, ps: String, ap: WifiAccessPoint) {
        this.panel = panel
        this.ps = ps
        this.ap = ap
        branch = 3
        tile = null
        preview = null
        row = null
        city = null
        wd = null
        entry = null
        sb = null
        this.screen = null
    }

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        when (branch) {
            0 -> {
                val selected = hasFocus
                // Scale is set on both gain and loss, so losing focus always returns the tile to
                // 1.
                tile?.scaleX = (if (selected) 1.05f else 1f)
                tile?.scaleY = (if (selected) 1.05f else 1f)
                val cardBackground = preview?.background
                // Only a GradientDrawable background gets the stroke; any other background is left
                // as it is.
                val cardBg = cardBackground as? GradientDrawable
                if (cardBg != null) {
                    if (selected) {
                        cardBg.setStroke(3, Color.WHITE)
                    } else {
                        cardBg.setStroke(0, Color.TRANSPARENT)
                    }
                }

                if (selected) {
                    // A width of 0 means the view has not been laid out yet, so the scroll is
                    // posted to run after layout.
                    if (v.width > 0) {
                        screen?.scrollToView(v)
                    } else {
                        v.post(Runnable { screen?.scrollToView(v) })
                    }
                }
            }

            1 -> {
                row?.applyState(hasFocus, city?.locationId == wd?.selectedCityCode)
            }

            2 -> {
                // The sidebar is refreshed on both gain and loss; navigation and the row runnable
                // run only on gain.
                sb?.refreshItemStates()
                if (hasFocus) {
                    // The !! calls rely on the branch 2 constructor having set entry, tile and sb.
                    sb?.navigation?.invoke(entry!!.destination)
                    tile!!.post(SidebarRowRunnable(sb!!, tile, 1))
                }
            }

            else -> {
                // The else arm also catches branch 3, since no other constructor is available.
                if (hasFocus) {
                    panel?.focusedRowTag = ps.orEmpty()
                    if (ap?.connected == true) {
                        panel?.scrollView?.scrollTo(0, 0)
                    }
                }
            }
        }
    }
}
