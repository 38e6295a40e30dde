/*
 * Renders a full-screen screensaver clock in one of six visual styles, each with the time, a
 * Chinese-formatted date and an optional weather block. The init block reads the stored style and
 * hands it to applyStyle, which clears every child and view reference and builds that style's view
 * tree, keeping handles to the views it will later fill. updateTime is the per-tick entry point:
 * it formats the given instant with fixed-zone formatters, reads the weather preferences, and
 * writes only into the fields of the active style. The style string and the six groups of nullable
 * view fields are the shared state, so updateTime must run after applyStyle before anything shows.
 */
package com.sydavex.launcher.ui.screensaver

import app.platform.AppHelpers
import app.home.recommend.CardLayoutBuilder
import app.launcher.DesktopConfigStore
import app.common.AppUtils

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.ui.common.FlipDigitCardView
import com.sydavex.launcher.ui.common.WeatherLottieView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * A FrameLayout that is not focusable or clickable, so touches and key focus never stop at the
 * clock; preferences supplies both the stored style and the weather values read on every tick.
 */
class ScreensaverClockWidget(
    activity: LauncherActivity,
    val preferences: DesktopConfigStore,
    val digitSource: (() -> Any?)?
) : FrameLayout(activity) {

    /**
     * Chooses the when branch that updateTime writes into; applyStyle sets it together with the
     * matching views, and setting it directly would point updateTime at fields that are still
     * null.
     */
    var style: String = "frosted_glass"

    /**
     * Frosted-style handles, non-null only while that style is built; frostedWeatherRow wraps the
     * spacer, icon and temperature so a single visibility change hides them together.
     */
    var frostedTime: TextView? = null
    var frostedDate: TextView? = null
    var frostedWeatherRow: LinearLayout? = null
    var frostedWeatherIcon: WeatherLottieView? = null
    var frostedTemperature: TextView? = null

    /**
     * Fluid-style handles, laid out like frosted, with one weather row hidden or shown as a unit.
     */
    var fluidTime: TextView? = null
    var fluidDate: TextView? = null
    var fluidWeatherRow: LinearLayout? = null
    var fluidWeatherIcon: WeatherLottieView? = null
    var fluidTemperature: TextView? = null

    /**
     * Sonoma-style handles; here the separator, icon and temperature are separate children of the
     * date pill and each is toggled on its own.
     */
    var sonomaTime: TextView? = null
    var sonomaDate: TextView? = null
    var sonomaSeparator: TextView? = null
    var sonomaWeatherIcon: WeatherLottieView? = null
    var sonomaTemperature: TextView? = null

    /**
     * Minimal-style handles, built and toggled the same way as the sonoma group.
     */
    var minimalTime: TextView? = null
    var minimalDateView: TextView? = null
    var minimalSeparator: TextView? = null
    var minimalWeatherIcon: WeatherLottieView? = null
    var minimalTemperature: TextView? = null

    /**
     * Vintage-style handles; the two flip cards take two-digit strings rather than a whole time
     * text.
     */
    var hourCard: FlipDigitCardView? = null
    var minuteCard: FlipDigitCardView? = null
    var vintageDate: TextView? = null
    var vintageSeparator: TextView? = null
    var vintageWeatherIcon: WeatherLottieView? = null
    var vintageTemperature: TextView? = null

    /**
     * Cyber-style handles; cyberGlowTime and cyberTime sit on top of each other and always get the
     * same text.
     */
    var cyberTime: TextView? = null
    var cyberGlowTime: TextView? = null
    var cyberDate: TextView? = null
    var cyberSeparator: TextView? = null
    var cyberWeatherIcon: WeatherLottieView? = null
    var cyberTemperature: TextView? = null

    /**
     * The last instant given to updateTime, starting at construction time; the flip cards read it
     * through their fallback source when digitSource is null.
     */
    var lastUpdateMillis: Long = System.currentTimeMillis()

    /**
     * Each formatter is pinned to Asia/Shanghai with Locale.CHINA, so the clock ignores the device
     * zone and language. SimpleDateFormat instances are not safe for concurrent use, so these
     * shared ones must only be used from the thread that calls updateTime.
     */
    val timeFormat = SimpleDateFormat("HH:mm", Locale.CHINA).apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }
    val hourFormat = SimpleDateFormat("HH", Locale.CHINA).apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }
    val minuteFormat = SimpleDateFormat("mm", Locale.CHINA).apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }
    val secondFormat = SimpleDateFormat("ss", Locale.CHINA).apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }
    /**
     * The E field gives the weekday in Chinese, which formatWeekday then normalizes to the 星期
     * form.
     */
    val dateFormat = SimpleDateFormat("M月d日 E", Locale.CHINA).apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }
    val fullDateFormat = SimpleDateFormat("yyyy年M月d日 E", Locale.CHINA).apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }
    /**
     * Same pattern as dateFormat but a separate instance, so the vintage date can change format
     * without touching the other styles.
     */
    val vintageDateFormat = SimpleDateFormat("M月d日 E", Locale.CHINA).apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }

    /**
     * Property initializers and init blocks run in declaration order. Every view field above is
     * set to null before this block runs, so a field moved below init would have its null
     * initializer erase what applyStyle just built.
     */
    init {
        isFocusable = false
        isClickable = false
        clipChildren = false
        clipToPadding = false
        // A missing or null preference falls back to frosted_glass, and an unknown stored value is
        // replaced before it reaches applyStyle.
        val storedStyle = preferences.launcherPrefs.getString("screensaver_clock_style", "frosted_glass") ?: "frosted_glass"
        applyStyle(if (storedStyle in supportedStyles) storedStyle else "frosted_glass")
    }

    /**
     * Called with an epoch-millisecond instant. It formats every part once, then updates only the
     * active style's views; safe calls make views of other styles no-ops because applyStyle nulls
     * them.
     */
    fun updateTime(time: Long) {
        // Stored before any card is updated, so a flip card that reads lastUpdateMillis through
        // its fallback source sees this tick's time and not the previous one.
        lastUpdateMillis = time
        val date = Date(time)
        // Weather shows only when the preference is on (default true) and AppUtils.isWeatherValid
        // accepts the stored temperature and condition; otherwise every style hides its weather
        // parts on this tick.
        val showWeather = preferences.launcherPrefs.getBoolean("screensaver_show_weather", true) &&
            AppUtils.isWeatherValid(preferences.weatherTemp, preferences.weatherCondition)
        val hhmm = timeFormat.format(date)
        val hh = hourFormat.format(date)
        val mm = minuteFormat.format(date)
        val ss = secondFormat.format(date)
        // The date and temperature strings are built on every tick, even for styles that use
        // another date format or hide the weather.
        val dateText = formatWeekday(dateFormat, date)
        val temperature = CardLayoutBuilder.formatTemperature(preferences.weatherTemp)
        val weatherCode = preferences.weatherConditionCode
        val weatherCondition = preferences.weatherCondition

        // No else branch: a style with no case here leaves its views untouched, so a new entry in
        // supportedStyles needs a branch here as well as in applyStyle.
        when (style) {
            "cyber_neon" -> {
                // Appends seconds to HH:mm, so 21:07 plus 33 seconds becomes 21:07:33; the glow
                // layer is set first and the crisp layer second, and both get the same string so
                // the stacked glyphs line up.
                val clockText = "$hhmm:$ss"
                cyberGlowTime?.text = clockText
                cyberTime?.text = clockText
                // Uses the format that includes the year, wrapped in square brackets with a space
                // on each side.
                cyberDate?.text = "[ ${formatWeekday(fullDateFormat, date)} ]"
                if (showWeather) {
                    cyberSeparator?.visibility = View.VISIBLE
                    cyberWeatherIcon?.visibility = View.VISIBLE
                    cyberWeatherIcon?.applyCondition(weatherCode, weatherCondition)
                    cyberTemperature?.visibility = View.VISIBLE
                    cyberTemperature?.text = temperature
                } else {
                    cyberSeparator?.visibility = View.GONE
                    cyberWeatherIcon?.visibility = View.GONE
                    cyberTemperature?.visibility = View.GONE
                }
            }
            "apple_sonoma_duotone" -> {
                // HH and mm are always two digits, so the string is always five characters, which
                // makes the fixed span offsets below valid.
                val spannable = SpannableString("$hh:$mm")
                val faintColor = Color.argb(175, 255, 255, 255) // 68%
                // Indices 0 to 2 cover the hour and 2 to 5 cover the colon and minutes; for 09:41,
                // 09 is drawn at alpha 175 and :41 in full white.
                spannable.setSpan(ForegroundColorSpan(faintColor), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannable.setSpan(ForegroundColorSpan(Color.WHITE), 2, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                sonomaTime?.text = spannable
                sonomaDate?.text = dateText

                if (showWeather) {
                    sonomaSeparator?.visibility = View.VISIBLE
                    sonomaWeatherIcon?.visibility = View.VISIBLE
                    sonomaWeatherIcon?.applyCondition(weatherCode, weatherCondition)
                    sonomaTemperature?.visibility = View.VISIBLE
                    sonomaTemperature?.text = temperature
                } else {
                    sonomaSeparator?.visibility = View.GONE
                    sonomaWeatherIcon?.visibility = View.GONE
                    sonomaTemperature?.visibility = View.GONE
                }
            }
            "minimal_flip" -> {
                minimalTime?.text = hhmm
                minimalDateView?.text = dateText

                if (showWeather) {
                    minimalSeparator?.visibility = View.VISIBLE
                    minimalWeatherIcon?.visibility = View.VISIBLE
                    minimalWeatherIcon?.applyCondition(weatherCode, weatherCondition)
                    minimalTemperature?.visibility = View.VISIBLE
                    minimalTemperature?.text = temperature
                } else {
                    minimalSeparator?.visibility = View.GONE
                    minimalWeatherIcon?.visibility = View.GONE
                    minimalTemperature?.visibility = View.GONE
                }
            }
            "frosted_glass" -> {
                frostedTime?.text = hhmm
                frostedDate?.text = dateText
                // Only the outer row is toggled here; the icon and temperature inside it never
                // change visibility, so showing the row again brings back all three children.
                if (showWeather) {
                    frostedWeatherRow?.visibility = View.VISIBLE
                    frostedWeatherIcon?.applyCondition(weatherCode, weatherCondition)
                    frostedTemperature?.text = temperature
                } else {
                    frostedWeatherRow?.visibility = View.GONE
                }
            }
            "apple_fluid_blur" -> {
                fluidTime?.text = hhmm
                fluidDate?.text = dateText
                if (showWeather) {
                    fluidWeatherRow?.visibility = View.VISIBLE
                    fluidWeatherIcon?.applyCondition(weatherCode, weatherCondition)
                    fluidTemperature?.text = temperature
                } else {
                    fluidWeatherRow?.visibility = View.GONE
                }
            }
            "vintage_flip_board" -> {
                // The cards get the two-digit hour and minute separately; the colon between them
                // is made of static dot views built in applyStyle.
                hourCard?.setTime(hh)
                minuteCard?.setTime(mm)
                // The vintage date uses its own formatter instance but still goes through
                // formatWeekday.
                vintageDate?.text = formatWeekday(vintageDateFormat, date)

                if (showWeather) {
                    vintageSeparator?.visibility = View.VISIBLE
                    vintageWeatherIcon?.visibility = View.VISIBLE
                    vintageWeatherIcon?.applyCondition(weatherCode, weatherCondition)
                    vintageTemperature?.visibility = View.VISIBLE
                    vintageTemperature?.text = temperature
                } else {
                    vintageSeparator?.visibility = View.GONE
                    vintageWeatherIcon?.visibility = View.GONE
                    vintageTemperature?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Rebuilds the view tree for a style. An unknown name falls back to frosted_glass, which the
     * else branch below builds. The new views hold no time text until the next updateTime call,
     * and their weather parts stay visible until that call hides them.
     */
    fun applyStyle(s: String) {
        // Validated again here because callers other than init can pass any string.
        val nextStyle = if (s in supportedStyles) s else "frosted_glass"
        style = nextStyle
        // Drops the previous style's tree before anything new is added, so only one container is
        // ever a direct child of this widget.
        removeAllViews()

        // Every handle of every style is cleared, not just the old style's. This stops updateTime
        // from writing into detached views and lets those views be released.
        frostedTime = null
        frostedDate = null
        frostedWeatherRow = null
        frostedWeatherIcon = null
        frostedTemperature = null

        fluidTime = null
        fluidDate = null
        fluidWeatherRow = null
        fluidWeatherIcon = null
        fluidTemperature = null

        sonomaTime = null
        sonomaDate = null
        sonomaSeparator = null
        sonomaWeatherIcon = null
        sonomaTemperature = null

        minimalTime = null
        minimalDateView = null
        minimalSeparator = null
        minimalWeatherIcon = null
        minimalTemperature = null

        hourCard = null
        minuteCard = null
        vintageDate = null
        vintageSeparator = null
        vintageWeatherIcon = null
        vintageTemperature = null

        cyberTime = null
        cyberGlowTime = null
        cyberDate = null
        cyberSeparator = null
        cyberWeatherIcon = null
        cyberTemperature = null

        // Each branch builds a container, fills the matching fields, and adds the container
        // centered with WRAP_CONTENT, so the clock sizes to its content in the middle of this
        // widget.
        when (nextStyle) {
            "apple_fluid_blur" -> {
                // A vertical card with a 17% white rounded background; clipping is off so children
                // may draw past the padding.
                val container = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL
                    clipChildren = false
                    clipToPadding = false
                    // Padding, margins, sizes and corner radii in this method are raw pixels; with
                    // COMPLEX_UNIT_PX text sizes too, nothing scales with screen density or the
                    // user's font scale.
                    setPadding(24, 18, 24, 26)
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = 26f
                        setColor(Color.argb(45, 255, 255, 255)) // 17% translucent white surface
                    }
                }

                val fluidTimeView = TextView(context).apply {
                    setTextColor(Color.WHITE)
                    // The time text is 76 px bold sans-serif, without font padding so the card's
                    // padding sets the spacing.
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, 76f)
                    typeface = Typeface.create("sans-serif", Typeface.BOLD)
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                }
                fluidTime = fluidTimeView
                container.addView(fluidTimeView, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { gravity = Gravity.CENTER_HORIZONTAL })

                // Despite the name, this local is the fluid style's info row: the date comes
                // first, then the weather row that updateTime hides as a unit.
                val frostedRow = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER
                }.also {
                    container.addView(it, LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        gravity = Gravity.CENTER_HORIZONTAL
                        topMargin = 12
                    })
                }

                val fluidDateView = TextView(context).apply {
                    setTextColor(Color.argb(235, 255, 255, 255))
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, 27f)
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                }
                fluidDate = fluidDateView
                frostedRow.addView(fluidDateView, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { gravity = Gravity.CENTER_VERTICAL })

                // The weather row is attached through also before the !! below, so that assertion
                // always holds.
                fluidWeatherRow = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                }.also {
                    frostedRow.addView(it, LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { gravity = Gravity.CENTER_VERTICAL })
                }
                // A local copy is needed because Kotlin cannot smart-cast a mutable property to
                // non-null inside the lambdas that follow.
                val fluidRowRef = fluidWeatherRow!!

                // A 2×22 px view with no background and 8 px margins on each side, which leaves an
                // 18 px gap between the date and the weather icon.
                fluidRowRef.addView(View(context), LinearLayout.LayoutParams(2, 22).apply {
                    leftMargin = 8
                    rightMargin = 8
                    gravity = Gravity.CENTER_VERTICAL
                })

                // The icon is added to the row inside apply, so it is attached before the field
                // holds it; 34×34 px with an 8 px gap before the temperature.
                fluidWeatherIcon = WeatherLottieView(context).apply {
                    fluidRowRef.addView(this, LinearLayout.LayoutParams(
                        34, 34
                    ).apply {
                        rightMargin = 8
                        gravity = Gravity.CENTER_VERTICAL
                    })
                }

                fluidTemperature = TextView(context).apply {
                    setTextColor(Color.WHITE)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, 27f)
                    typeface = Typeface.create("sans-serif", Typeface.BOLD)
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                    fluidRowRef.addView(this, LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { gravity = Gravity.CENTER_VERTICAL })
                }
                // The card is added only after it is fully built, so it is laid out once with all
                // its children.
                addView(container, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            }
            "apple_sonoma_duotone" -> {
                val sonomaContainer = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL
                }

                // No text colour is set here because updateTime colours both parts with spans; the
                // 112 px light face is tightened by negative letter spacing.
                sonomaTime = TextView(context).apply {
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, 112f)
                    typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                    setShadowLayer(4f, 0f, 3f, Color.argb(120, 0, 0, 0))
                    // setLetterSpacing exists only from API 21, so older devices draw the default
                    // spacing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        letterSpacing = -0.04f // -0.04em
                    }
                }
                sonomaContainer.addView(sonomaTime, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { gravity = Gravity.CENTER_HORIZONTAL })

                // A rounded pill (alpha 40 white) holding date, dot separator, icon and
                // temperature in one line; its top margin comes from params below.
                val sonomaRow = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER
                    setPadding(22, 12, 22, 12)
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = 24f
                        setColor(Color.argb(40, 255, 255, 255))
                    }
                }

                // These params are applied when the pill is added at the end of the branch, 16 px
                // below the time.
                val params = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = 16
                    gravity = Gravity.CENTER_HORIZONTAL
                }

                sonomaDate = TextView(context).apply {
                    setTextColor(Color.WHITE)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, 28f)
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                }
                // Added with default LinearLayout params (wrap content); only the icon gets
                // explicit size and vertical centering.
                sonomaRow.addView(sonomaDate)

                sonomaSeparator = TextView(context).apply {
                    text = " · "
                    setTextColor(Color.argb(100, 255, 255, 255)) // 40%
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, 28f)
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                }
                sonomaRow.addView(sonomaSeparator)

                // 42×42 px icon with 8 px between it and the temperature text.
                sonomaWeatherIcon = WeatherLottieView(context).apply {
                    sonomaRow.addView(this, LinearLayout.LayoutParams(42, 42).apply {
                        rightMargin = 8
                        gravity = Gravity.CENTER_VERTICAL
                    })
                }

                sonomaTemperature = TextView(context).apply {
                    setTextColor(Color.WHITE)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, 28f)
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                    sonomaRow.addView(this)
                }
                sonomaContainer.addView(sonomaRow, params)
                addView(sonomaContainer, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            }
            "minimal_flip" -> {
                val minimalContainer = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL
                }

                // Monospace bold at 105 px, so digits keep a fixed width and the line does not
                // shift as the minutes change.
                minimalTime = TextView(context).apply {
                    setTextColor(Color.WHITE)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, 105f)
                    typeface = Typeface.create("monospace", Typeface.BOLD)
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                    setShadowLayer(4f, 0f, 3f, Color.argb(120, 0, 0, 0))
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Positive spacing spreads the monospace digits; API 21 and above only, as
                        // in the sonoma branch.
                        letterSpacing = 0.05f
                    }
                }
                minimalContainer.addView(minimalTime, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { gravity = Gravity.CENTER_HORIZONTAL })

                // The same pill layout as sonoma, with slightly larger padding, alpha and text
                // size (29 px).
                val minimalRow = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER
                    setPadding(22, 13, 22, 13)
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = 24f
                        setColor(Color.argb(45, 255, 255, 255))
                    }
                }

                val params = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = 17
                    gravity = Gravity.CENTER_HORIZONTAL
                }

                minimalDateView = TextView(context).apply {
                    setTextColor(Color.WHITE)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, 29f)
                    typeface = Typeface.create("sans-serif", Typeface.BOLD)
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                }
                minimalRow.addView(minimalDateView)

                minimalSeparator = TextView(context).apply {
                    text = " · "
                    setTextColor(Color.argb(125, 255, 255, 255))
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, 29f)
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                }
                minimalRow.addView(minimalSeparator)

                minimalWeatherIcon = WeatherLottieView(context).apply {
                    minimalRow.addView(this, LinearLayout.LayoutParams(42, 42).apply {
                        rightMargin = 8
                        gravity = Gravity.CENTER_VERTICAL
                    })
                }

                minimalTemperature = TextView(context).apply {
                    setTextColor(Color.WHITE)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, 29f)
                    typeface = Typeface.create("sans-serif", Typeface.BOLD)
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                    minimalRow.addView(this)
                }
                minimalContainer.addView(minimalRow, params)
                addView(minimalContainer, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            }
            "vintage_flip_board" -> {
                val vintageContainer = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL
                    clipChildren = false
                    clipToPadding = false
                }

                // Clipping is off on this row and the vertical container, so the flip cards may
                // draw outside their 164×174 px bounds.
                val flipRow = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER
                    clipChildren = false
                    clipToPadding = false
                }

                // Without an injected source the cards read the last rendered time
                hourCard = FlipDigitCardView(context, "HH", digitSource ?: { lastUpdateMillis }, 164, 174, 104f, 16f, false)
                // The card's LayoutParams match the 164 and 174 passed to its constructor, so the
                // measured slot and the card's own size agree.
                flipRow.addView(hourCard, LinearLayout.LayoutParams(164, 174))

                // Builds the colon from two 10 px circles in a vertical column, alpha 215 light
                // grey, with a transparent spacer between them.
                val colonDots = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER

                    val dotSize = 10
                    val dotMargin = 7
                    val dotColor = Color.argb(215, 242, 242, 242)

                    addView(View(context).apply {
                        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(dotColor) }
                    }, LinearLayout.LayoutParams(dotSize, dotSize))

                    // The spacer is dotMargin × 2 = 14 px tall, so the column is 10 + 14 + 10 = 34
                    // px and is centred against the cards by CENTER_VERTICAL.
                    addView(View(context), LinearLayout.LayoutParams(dotSize, dotMargin * 2))

                    addView(View(context).apply {
                        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(dotColor) }
                    }, LinearLayout.LayoutParams(dotSize, dotSize))
                }

                flipRow.addView(colonDots, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { leftMargin = 15; rightMargin = 15; gravity = Gravity.CENTER_VERTICAL })

                // Same fallback source as the hour card; the "mm" argument is the only constructor
                // difference between the two cards.
                minuteCard = FlipDigitCardView(context, "mm", digitSource ?: { lastUpdateMillis }, 164, 174, 104f, 16f, false)
                flipRow.addView(minuteCard, LinearLayout.LayoutParams(164, 174))

                // The fixed width 368 equals 164 + (15 + 10 + 15) + 164, the two cards plus the
                // dot column and its margins, so the row fits exactly.
                vintageContainer.addView(flipRow, LinearLayout.LayoutParams(368, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                })

                val vintageInfoRow = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER
                    setPadding(16, 12, 16, 12)
                    // Minimum width 368 keeps the info strip at least as wide as the flip row
                    // above it; a longer date or temperature can still widen it.
                    minimumWidth = 368
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = 16f
                        setColor(Color.argb(175, 20, 20, 22))
                    }
                }

                vintageContainer.addView(vintageInfoRow, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = 16
                    gravity = Gravity.CENTER_HORIZONTAL
                })

                vintageDate = TextView(context).apply {
                    setTextColor(Color.argb(235, 255, 255, 255))
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, 25f)
                    typeface = Typeface.create("sans-serif", Typeface.BOLD)
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                    // Single line keeps the date from wrapping inside the strip, so long text
                    // widens the strip instead of making it taller.
                    setSingleLine(true)
                    maxLines = 1
                }
                vintageInfoRow.addView(vintageDate)

                vintageSeparator = TextView(context).apply {
                    text = " · "
                    setTextColor(Color.argb(100, 255, 255, 255))
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, 25f)
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                }
                vintageInfoRow.addView(vintageSeparator)

                vintageWeatherIcon = WeatherLottieView(context).apply {
                    vintageInfoRow.addView(this, LinearLayout.LayoutParams(36, 36).apply {
                        rightMargin = 8
                        gravity = Gravity.CENTER_VERTICAL
                    })
                }

                vintageTemperature = TextView(context).apply {
                    setTextColor(Color.argb(235, 255, 255, 255))
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, 25f)
                    typeface = Typeface.create("sans-serif", Typeface.BOLD)
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                    setSingleLine(true)
                    maxLines = 1
                    vintageInfoRow.addView(this)
                }
                addView(vintageContainer, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            }
            "cyber_neon" -> {
                // A dark navy rounded panel at alpha 175; clipping is off so the wide glow shadow
                // can spread past its padding.
                val cyberContainer = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL
                    setPadding(22, 16, 22, 24)
                    clipChildren = false
                    clipToPadding = false
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = 16f
                        setColor(Color.argb(175, 3, 7, 18))
                    }
                }

                // A FrameLayout stacks its children, so the glow and crisp text occupy the same
                // centred spot; the child added first is drawn underneath.
                val timeWrapper = FrameLayout(context).apply {
                    clipChildren = false
                    clipToPadding = false
                }
                // Faint cyan fill with a wide cyan shadow, drawn under the crisp layer to give a
                // halo; it must keep the same typeface and size as cyberTime so the glyphs
                // overlap.
                cyberGlowTime = TextView(context).apply {
                    setTypeface(android.graphics.Typeface.create("monospace", android.graphics.Typeface.BOLD))
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, 72f)
                    setTextColor(Color.argb(80, 6, 182, 212)) // Very low alpha for the blurred part
                    setShadowLayer(25f, 0f, 0f, Color.argb(160, 6, 182, 212)) // Wide cyan glow
                }
                timeWrapper.addView(cyberGlowTime, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER
                ))
                // The crisp near-white layer with a tight blue shadow, added after the glow so it
                // draws on top.
                cyberTime = TextView(context).apply {
                    setTypeface(android.graphics.Typeface.create("monospace", android.graphics.Typeface.BOLD))
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, 72f)
                    setTextColor(Color.parseColor("#F0FDFF"))
                    setShadowLayer(6f, 0f, 0f, Color.argb(230, 56, 189, 248))
                }
                timeWrapper.addView(cyberTime, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER
                ))
                cyberContainer.addView(timeWrapper, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { gravity = Gravity.CENTER_HORIZONTAL })

                // 12 px top padding separates the date line from the time; the row holds date,
                // separator, icon and temperature in that order, matching the toggles in
                // updateTime.
                val neonRow = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER
                    setPadding(0, 12, 0, 0)
                }

                cyberDate = TextView(context).apply {
                    setTextColor(Color.parseColor("#A5F3FC"))
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, 25f)
                    setTypeface(android.graphics.Typeface.create("monospace", android.graphics.Typeface.NORMAL))
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                    setShadowLayer(5f, 0f, 0f, Color.argb(120, 6, 182, 212))
                }
                neonRow.addView(cyberDate)

                cyberSeparator = TextView(context).apply {
                    text = " · "
                    setTextColor(Color.parseColor("#06B6D4"))
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, 25f)
                    setTypeface(android.graphics.Typeface.create("monospace", android.graphics.Typeface.NORMAL))
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                    setShadowLayer(5f, 0f, 0f, Color.argb(120, 6, 182, 212))
                }
                neonRow.addView(cyberSeparator)

                cyberWeatherIcon = WeatherLottieView(context).apply {
                    neonRow.addView(this, LinearLayout.LayoutParams(38, 38).apply {
                        rightMargin = 8
                        gravity = Gravity.CENTER_VERTICAL
                    })
                }

                cyberTemperature = TextView(context).apply {
                    setTextColor(Color.parseColor("#A5F3FC"))
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, 25f)
                    setTypeface(android.graphics.Typeface.create("monospace", android.graphics.Typeface.NORMAL))
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                    setShadowLayer(5f, 0f, 0f, Color.argb(120, 6, 182, 212))
                }
                neonRow.addView(cyberTemperature)

                cyberContainer.addView(neonRow, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { gravity = Gravity.CENTER_HORIZONTAL })

                addView(cyberContainer, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            }
            else -> {
                // Frosted glass, also reached for any unrecognised style: a black card at alpha 96
                // with the same 76/27 px text sizes as the fluid branch but a 24 px radius.
                val frostedContainer = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL
                    clipChildren = false
                    clipToPadding = false
                    setPadding(24, 18, 24, 26)
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = 24f
                        setColor(Color.argb(96, 0, 0, 0))
                    }
                }

                frostedTime = TextView(context).apply {
                    setTextColor(Color.WHITE)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, 76f)
                    typeface = Typeface.create("sans-serif", Typeface.BOLD)
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                }
                frostedContainer.addView(frostedTime, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { gravity = Gravity.CENTER_HORIZONTAL })

                val infoRow = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER
                }
                frostedContainer.addView(infoRow, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = 12 })

                frostedDate = TextView(context).apply {
                    setTextColor(Color.argb(215, 255, 255, 255)) // 85% opacity
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, 27f)
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                }
                infoRow.addView(frostedDate, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { gravity = Gravity.CENTER_VERTICAL })

                // The frosted weather row is hidden as one unit by updateTime, so the spacer, icon
                // and temperature below must all be its children.
                frostedWeatherRow = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                }
                infoRow.addView(frostedWeatherRow, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { gravity = Gravity.CENTER_VERTICAL })

                // The field was assigned just above and is non-null; the local avoids the
                // smart-cast limit on mutable properties inside the lambdas below.
                val weatherRow = frostedWeatherRow!!

                // A blank 2×22 px spacer with 8 px margins, leaving an 18 px gap before the icon,
                // as in the fluid style.
                weatherRow.addView(View(context), LinearLayout.LayoutParams(2, 22).apply {
                    leftMargin = 8
                    rightMargin = 8
                    gravity = Gravity.CENTER_VERTICAL
                })

                frostedWeatherIcon = WeatherLottieView(context).apply {
                    weatherRow.addView(this, LinearLayout.LayoutParams(34, 34).apply {
                        rightMargin = 8
                        gravity = Gravity.CENTER_VERTICAL
                    })
                }

                frostedTemperature = TextView(context).apply {
                    setTextColor(Color.WHITE)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, 27f)
                    typeface = Typeface.create("sans-serif", Typeface.BOLD)
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                    weatherRow.addView(this, LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { gravity = Gravity.CENTER_VERTICAL })
                }

                // Centred in this FrameLayout like every other style's container, so switching
                // styles keeps the clock in the same place.
                addView(frostedContainer, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            }
        }
    }

    companion object {
        /**
         * The only list of accepted style names, checked in init and applyStyle; a name added here
         * also needs a branch in both when blocks, or applyStyle will build frosted views while
         * updateTime writes nothing.
         */
        val supportedStyles = setOf(
            "frosted_glass",
            "apple_fluid_blur",
            "apple_sonoma_duotone",
            "minimal_flip",
            "vintage_flip_board",
            "cyber_neon"
        )

        // Normalizes Chinese weekday names in a formatted date
        fun formatWeekday(format: SimpleDateFormat, date: Date): String {
            // The raw text comes from the given formatter. Sunday written as 星期天 or 周天 becomes 星期日
            // or 周日, and then every 周 followed by a weekday character and not preceded by 星期 is
            // rewritten through the $1 group. A raw weekday 周天 therefore becomes 周日 and then 星期日,
            // while a value already in the 星期 form only gets the Sunday change.
            val raw = format.format(date)
            // Use 日 instead of 天 for Sunday
            val cleaned = raw.replace("星期天", "星期日")
                             .replace("周天", "周日")

            // Standardize prefix "周" to "星期" if not already preceded by "星期"
            return AppHelpers.regexReplace("(?<!星期)周([日一二三四五六])", cleaned, "星期$1")
        }
    }
}
