/*
 * Offers three theme-mode rows whose check marks mirror the stored settings theme mode. A chosen
 * mode is applied by saving it, setting a menu theme where needed and then invoking the callback.
 * syncCheckedState runs at construction and again after each applyTheme, so the marks follow the
 * stored value.
 */
package com.sydavex.launcher.ui.settings

import android.content.Context
import app.home.recommend.ClickRouter
import app.launcher.DesktopConfigStore
import app.network.CandidateRefFunction
import app.platform.MediaCodecFilter
import app.settings.ThemeModeClickListener

class ThemeAppearancePanel(
    context: Context,
    val preferences: DesktopConfigStore,
    private val themeChangeCallback: CandidateRefFunction,
) : SettingsContentPanel(context, "外观风格", "侧边栏主题与显示模式") {

    val lightRow = MediaCodecFilter.createSettingsRow(context, "浅色风格").apply {
        setOnClickListener(ThemeModeClickListener(this@ThemeAppearancePanel, 0))
    }

    val darkRow = MediaCodecFilter.createSettingsRow(context, "黑色风格").apply {
        setOnClickListener(ClickRouter(16, this@ThemeAppearancePanel))
    }

    val autoRow = MediaCodecFilter.createSettingsRow(context, "自动切换").apply {
        setOnClickListener(ThemeModeClickListener(this@ThemeAppearancePanel, 1))
    }

    init {
        addRow(lightRow)
        addRow(darkRow)
        addRow(autoRow)
        syncCheckedState()
    }

    override fun applyTheme() {
        super.applyTheme()
        syncCheckedState()
    }

    fun applyMode(mode: String) {
        preferences.setSettingsThemeMode(mode, true)
        // Only "auto" leaves the menu theme unchanged. "dark" maps to midnight_dark, and any other
        // mode, such as "light", maps to classic_light.
        if (!mode.equals("auto")) {
            preferences.setMenuTheme(
                if (mode.equals("dark")) "midnight_dark" else "classic_light",
            )
        }
        themeChangeCallback.invoke()
    }

    private fun syncCheckedState() {
        // A known mode checks exactly one row, and an unrecognised stored value checks none.
        val mode = preferences.getSettingsThemeMode()
        lightRow.setChecked(mode.equals("light"))
        darkRow.setChecked(mode.equals("dark"))
        autoRow.setChecked(mode.equals("auto"))
    }
}
