/*
 * Shows current weather on a wallpaper backdrop: a condition animation, temperature, description,
 * region, a feels-like and humidity line, and a focusable refresh button. On construction it
 * paints whatever the WeatherStore already holds, then calls the refresh callback. While the view
 * is attached, updateListener sits in the store's listener list so later updates can reach the
 * screen; it is removed on detach. showWeather turns one snapshot into label text, replacing
 * placeholder or out-of-range values with dashes or waiting messages.
 */
package com.sydavex.launcher.ui.tools

import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.background.FocusFrameRunnable
import app.background.ThemeScreenAction
import app.home.recommend.ClickRouter
import app.platform.MediaCodecFilter
import app.ui.misc.WallpaperLoader
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.ui.common.WeatherLottieView
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import weather.WeatherSnapshot
import weather.WeatherStore

/**
 * 天气界面：显示温度、动画、位置和天气详情。
 */
class WeatherScreen(
    activity: LauncherActivity,
    val provider: WeatherStore,
    val refreshAction: () -> Unit
) : FrameLayout(activity) {

    val lottieView = WeatherLottieView(activity)
    /**
     * These property initializers call createLabel before init runs; that works because context is
     * already set by the FrameLayout constructor.
     */
    val temperatureView = createLabel("", Color.WHITE, 92f).apply { typeface = Typeface.DEFAULT_BOLD }
    val descriptionView = createLabel("", Color.rgb(232, 238, 248), 40f)
    val locationView = createLabel("", Color.argb(220, 255, 255, 255), 32f)
    val detailView = createLabel("", Color.argb(200, 220, 228, 240), 28f)
    val extraView = createLabel("", Color.argb(170, 200, 210, 224), 24f)

    /**
     * Kept as one instance so the object added on attach is the same one removed on detach.
     */
    val updateListener = ThemeScreenAction(2, this)

    init { val margin = 92
        WallpaperLoader.applyWallpaperToView(this, this)

        val title = createLabel("天气", Color.WHITE, 48f).apply {
            typeface = Typeface.DEFAULT_BOLD
            setShadowLayer(4f, 0f, 2f, Color.argb(140, 0, 0, 0))
        }
        addView(title, LayoutParams(800, 74).apply { leftMargin = 96; topMargin = 48 })

        val hint = createLabel("确认键刷新 · 返回键回桌面", Color.rgb(184, 190, 204), 26f).apply {
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
        }
        addView(hint, LayoutParams(800, 60).apply { leftMargin = 1024; topMargin = 46 })

        // With margin 92, the left column sits at 160 px and the temperature and description
        // column at 380 px.
        addView(lottieView, LayoutParams(180, 180).apply { leftMargin = margin + 68; topMargin = 220 })
        addView(temperatureView, LayoutParams(520, 110).apply { leftMargin = margin + 288; topMargin = 230 })
        addView(descriptionView, LayoutParams(720, 56).apply { leftMargin = margin + 288; topMargin = 348 })
        addView(locationView, LayoutParams(1200, 48).apply { leftMargin = margin + 68; topMargin = 470 })
        addView(detailView, LayoutParams(1400, 48).apply { leftMargin = margin + 68; topMargin = 530 })
        addView(extraView, LayoutParams(1400, 42).apply { leftMargin = margin + 68; topMargin = 590 })

        val refreshBtn = FocusOutlineFrame(activity).apply {
            cornerRadiusPx = 24f; animateScale = 1.06f
            focusBgColor = Color.rgb(24, 117, 240); focusBorderColor = Color.TRANSPARENT
            val label = createLabel("刷新天气", Color.WHITE, 32f).apply { gravity = Gravity.CENTER }
            addView(label, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            setOnClickListener(ClickRouter(2, this@WeatherScreen))
        }
        addView(refreshBtn, LayoutParams(280, 72).apply { leftMargin = margin + 68; topMargin = 680 })
        // Posted so the focus runnable runs after the button is added, not during construction.
        refreshBtn.post(FocusFrameRunnable(refreshBtn, 0))

        // Cached data is shown first, so the labels are filled before the refresh callback is
        // invoked.
        showWeather(provider.loadWeather()); refreshAction.invoke()
    }

    fun createLabel(text: String, color: Int, size: Float): TextView {
        return TextView(context).apply {
            MediaCodecFilter.styleText(this, text, color, 0, size)
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            includeFontPadding = false
        }
    }

    /** 显示天气数据 */
    fun showWeather(weather: WeatherSnapshot) {
        lottieView.applyCondition(weather.conditionCode, weather.condition)
        // Pending when the condition is the placeholder text or the temperature starts with
        // dashes. For example, temperature "--" shows "--℃" and the fetching message whatever the
        // condition says.
        val isPendingUpdate = weather.condition == "天气待更新" || weather.temperature.startsWith("--")

        temperatureView.text = if (isPendingUpdate) "--℃" else weather.temperature
        descriptionView.text = if (isPendingUpdate) "正在获取天气…" else weather.condition

        val region = weather.region
        locationView.text = if (region.isBlank()) "定位中" else region

        val h = weather.humidity
        // Only 0 to 100 inclusive counts as a reading: 55 gives "湿度 55%", while -1 or 101 gives
        // "湿度 --".
        val humidity = if (h in 0..100) "湿度 ${h}%" else "湿度 --"
        val feel = weather.feelsLike
        val feelText = if (feel.startsWith("--")) "体感 --" else "体感 $feel"
        detailView.text = "$feelText    $humidity"
        // The extra line is hidden on every update, so it never shows once showWeather has run.
        extraView.visibility = View.GONE
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); provider.observers.add(updateListener) }
    override fun onDetachedFromWindow() { provider.observers.remove(updateListener); super.onDetachedFromWindow() }
    companion object { const val INITIAL_VALUE = 0 }
}
