/*
 * Builds the weather-and-clock card for a home-screen slot and fills a FrameLayout with the chosen
 * arrangement. applyLayout is the single entry point. It reads a DesktopSlotItem's four show
 * toggles and its layout and color ids, falling back to the global weather config for the ids. It
 * then picks a background drawable and dispatches to a builder. Slots 660 px wide or narrower take
 * a compact path that packs the settings into a CardContext and composes rows from small helpers
 * such as createTextView, createClockView, combineViews and the row builders. Wider slots use the
 * build*Layout methods, whose sizes pass through scaleForScreen. The only shared mutable state is
 * focusScaleCache, which setFocusedState uses to remember each frame's original scale across
 * calls.
 */
package app.home.recommend

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.desktop.DesktopSlotItem
import app.platform.DisplayApiHelper
import app.platform.ImageApiHelper
import app.platform.MediaCodecFilter
import app.ui.misc.ElevationHelper
import com.sydavex.launcher.ui.common.FlipDigitCardView
import com.sydavex.launcher.ui.common.LiveClockTextView
import com.sydavex.launcher.ui.common.LiveLunarTextView
import com.sydavex.launcher.ui.common.WeatherLottieView
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder
import weather.WeatherSnapshot
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.WeakHashMap

/**
 * Stateless apart from focusScaleCache. Every builder only adds children to the layout it is
 * given, and applyLayout clears the parent only on its early-exit paths. Text sizes here are set
 * with COMPLEX_UNIT_PX, and layout dimensions are plain pixel ints, where -1 and -2 are
 * MATCH_PARENT and WRAP_CONTENT.
 */
object CardLayoutBuilder {
    /**
     * Describes one selectable card arrangement. The id is the key that applyLayout and the
     * is*Layout checks compare against; name and desc are display text only.
     */
    data class LayoutOption(
        val id: String,
        val name: String,
        val desc: String,
    )

    /**
     * One background color choice. previewColor is a single swatch color, while the drawable
     * actually drawn for an id comes from createBackground or the policies in applyLayout, which
     * may use a two-color gradient instead.
     */
    class ColorOption(
        val previewColor: Int,
        val id: String,
        val name: String,
    ) {
        /**
         * Equal only when the id, the name and the preview color all match. An object of another
         * class is never equal, even if its fields are identical.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ColorOption) return false
            if (id != other.id) return false
            if (name != other.name) return false
            return previewColor == other.previewColor
        }

        /**
         * Mixes the same three fields that equals compares, as (id hash * 31 + name hash) * 31 +
         * previewColor, so equal options always hash alike. Int overflow simply wraps around.
         */
        override fun hashCode(): Int = (id.hashCode() * 31 + name.hashCode()) * 31 + previewColor

        override fun toString(): String = "ColorOption(id=$id, name=$name, previewColor=$previewColor)"
    }

    /**
     * Carries everything the compact builders need: the target frame, the shared clock reference,
     * the weather data, the resolved city and the four visibility flags. showTime carries the
     * item's clock toggle. showWeather and showCity are already false here when the weather data
     * is invalid.
     */
    class CardContext(
        val parent: FrameLayout,
        val clock: NowMillisReference,
        val weather: WeatherSnapshot,
        val city: String,
        val showWeather: Boolean,
        val showTime: Boolean,
        val showDate: Boolean,
        val showCity: Boolean,
    )

    /**
     * Catalogue of card arrangements, in display order. applyLayout also recognises the ids
     * analog_dial, chinese_calendar and cyber_hud, which do not appear in this list. An id
     * applyLayout does not match falls through to the fallback or default builder.
     */
    private val layoutOptions =
        listOf(
            LayoutOption(
                "classic_weather_left",
                "经典·左天气右时间",
                "对称布局，大号动态气象与优雅时钟",
            ),
            LayoutOption(
                "time_first_left",
                "醒目·左时间右天气",
                "突出大屏时间显示，适合大字需求",
            ),
            LayoutOption(
                "ios_duotone",
                "iOS·灵动双色大字",
                "现代双色数字排版，独立气象浮岛",
            ),
            LayoutOption(
                "flip_clock",
                "拟物·机械翻页钟",
                "复古拟物翻牌质感，细腻折痕光影",
            ),
            LayoutOption(
                "light_card",
                "清透·白底简约卡片",
                "白色渐变底、深色大字时间，天气信息右对齐",
            ),
            LayoutOption(
                "split_capsule",
                "原子·分体双胶囊",
                "左右双星对称胶囊舱，通透呼吸感",
            ),
            LayoutOption(
                "plain_float",
                "悬浮·无框大字天气",
                "无底色直接浮在墙纸上，大号温度与时间，带农历",
            ),
            LayoutOption(
                "glass_card",
                "磨砂·玻璃质感卡片",
                "半透明磨砂底，日期在上、大号时间在下，天气右对齐",
            ),
            LayoutOption(
                "light_card_frosted",
                "磨砂·简约内嵌卡片",
                "半透明磨砂底，时间在上、日期在下，天气图标收于框内",
            ),
        )

    /**
     * Catalogue of background choices. Each id matches a case in createBackground, except
     * frosted_glass and frameless, which applyLayout handles before createBackground is reached.
     * The frosted swatch is translucent white (alpha 120), and the frameless swatch is fully
     * transparent.
     */
    private val colorOptions =
        listOf(
            ColorOption(Color.rgb(61, 153, 230), "sky_blue", "天空晴蓝"),
            ColorOption(Color.rgb(255, 107, 107), "sunset_glow", "落日暖橙"),
            ColorOption(Color.rgb(248, 87, 166), "sunrise_pink", "晨曦朝霞"),
            ColorOption(Color.rgb(17, 153, 142), "forest_mist", "薄雾森林"),
            ColorOption(Color.rgb(26, 34, 56), "dark_space", "深邃星空"),
            ColorOption(Color.rgb(31, 35, 42), "gold_black", "黑金曜石"),
            ColorOption(Color.rgb(18, 18, 18), "pure_dark", "极简暗夜"),
            ColorOption(Color.rgb(44, 62, 80), "ink_cyan", "东方黛青"),
            ColorOption(Color.rgb(78, 84, 200), "aurora_purple", "极光幻境"),
            ColorOption(Color.argb(120, 255, 255, 255), "frosted_glass", "晶透毛玻璃"),
            ColorOption(Color.TRANSPARENT, "frameless", "纯净无框"),
            ColorOption(Color.rgb(196, 224, 229), "glacier_ice", "苍穹冰川"),
            ColorOption(Color.rgb(136, 19, 55), "chinese_red", "朱砂墨红"),
            ColorOption(Color.rgb(16, 185, 129), "cyber_neon", "赛博极客绿"),
        )

    /**
     * Secondary text color for weekdays, city names and conditions: white at alpha 225 of 255,
     * about 88% opaque.
     */
    @JvmField
    val subtitleColor = Color.argb(225, 255, 255, 255)

    // Scale each card had before focus styling was applied, so it can be restored
    @JvmField
    val focusScaleCache = WeakHashMap<FocusOutlineFrame, Float>()

    /**
     * Uses the same rule as applyLayout for picking the layout id. The item's own id wins unless
     * it is null or blank; otherwise the global config's id is used.
     */
    fun resolveLayoutId(
        host: HomeRecommendationBinder,
        item: DesktopSlotItem?,
    ): String {
        // Without an item there is nothing to override, so the global layout id is returned
        // directly.
        item ?: return host.preferences.globalWeatherConfig.layoutId
        // A blank id such as "  " counts as unset, so it never reaches the layout switch.
        return item.weatherLayoutId?.takeIf { it.isNotBlank() } ?: host.preferences.globalWeatherConfig.layoutId
    }

    /**
     * Replaces the drawable's colors with a two-stop gradient running from the top-left corner to
     * the bottom-right. The orientation is set first so the color array is applied with the
     * diagonal direction.
     */
    fun setDiagonalColors(
        drawable: GradientDrawable,
        c1: Int,
        c2: Int,
    ) {
        drawable.orientation = GradientDrawable.Orientation.TL_BR
        drawable.colors = intArrayOf(c1, c2)
    }

    // Pads the view so that its text occupies the same vertical space as text of the target size
    fun adjustPaddingForFont(
        view: TextView,
        targetSp: Float,
    ) {
        // Paint.textSize is in pixels, so targetSp is used as a pixel size, like the
        // COMPLEX_UNIT_PX sizes elsewhere here. Only the typeface is copied from the view, so the
        // target metrics come from the same font at the new size.
        val tempPaint =
            Paint().apply {
                typeface = view.typeface
                textSize = targetSp
            }
        val targetMetrics = tempPaint.fontMetricsInt
        val currentMetrics = view.paint.fontMetricsInt
        // Ascents are negative, and a bigger font has a more negative ascent. A current ascent of
        // -76 and a target of -91 give 15 px of top padding. A target smaller than the current
        // font gives a negative value, which is clamped to 0, so the padding never shrinks the
        // box.
        val adjustTop = (currentMetrics.ascent - targetMetrics.ascent).let { if (it < 0) 0 else it }
        // Descents are positive, so the extra room below is target minus current: for example 20 -
        // 17 = 3 px. A negative result is clamped to 0 in the same way.
        val adjustBottom = (targetMetrics.descent - currentMetrics.descent).let { if (it < 0) 0 else it }
        // Left and right padding are kept, but any earlier top or bottom padding is overwritten
        // rather than added to.
        view.setPadding(
            view.paddingLeft,
            adjustTop,
            view.paddingRight,
            adjustBottom,
        )
    }

    /**
     * Stacks one or two text views, each pushed to the end edge, inside the layout returned by
     * MediaCodecFilter.createLinearLayout. When secondView is null, the row holds only firstView.
     */
    fun buildRightAlignedRow(
        context: Context,
        firstView: TextView,
        secondView: TextView?,
    ): LinearLayout {
        val bottomRow = MediaCodecFilter.createLinearLayout(context, 1, Gravity.END)
        // A new LayoutParams is created for every child, because sharing one instance would let a
        // later margin change leak into the earlier view.
        bottomRow.addView(firstView, createRowParams().apply { gravity = Gravity.END })
        if (secondView != null) {
            // The second line sits 10 px below the first; only this child carries the gap.
            bottomRow.addView(secondView, createRowParams().apply {
                topMargin = 10; gravity = Gravity.END })
        }
        return bottomRow
    }

    /**
     * Shrinks a size for small slots (sizeKey 1 to 270) by the ratio 254/290, about 0.876. Any
     * other sizeKey, including 0 and negatives, returns v unchanged and unrounded.
     */
    fun scaleForScreen(
        sizeKey: Int,
        v: Float,
    ): Float {
        if (!isSmallScreen(sizeKey)) return v
        // Example: 98f becomes round(85.83) = 86f, 30f becomes 26f, 112f becomes 98f and 150f
        // becomes 131f. kotlin.math.round sends exact halves to the even neighbour.
        return kotlin.math.round(v * 254f / 290f)
    }

    /**
     * Returns the Chinese weekday name for an epoch-millisecond time. The lunar views built below
     * use it as their weekday supplier.
     */
    internal fun weekdayName(millis: Long): String {
        // The time zone is fixed to Asia/Shanghai and does not follow the device setting, so near
        // midnight the weekday can differ from local time elsewhere.
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"), Locale.CHINA)
        calendar.timeInMillis = millis
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes this
        // Sunday-first array: Monday (2) maps to entry 1.
        return arrayOf("星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六")[calendar.get(Calendar.DAY_OF_WEEK) - 1]
    }

    /**
     * Builds a horizontal row of weather animation and bold temperature, vertically centred. The
     * compact builders use it as the start half of a weather row or capsule.
     */
    fun buildWeatherIconRow(cardContext: CardContext): LinearLayout {
        val viewContext = cardContext.parent.context
        val iconContainer =
            LinearLayout(viewContext).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
        val weather = cardContext.weather
        val iconView = WeatherLottieView(viewContext).apply { applyCondition(weather.conditionCode, weather.condition) }
        // The icon is a fixed 80 x 80 px with a 12-px gap before the temperature. It is not scaled
        // by sizeKey, because the compact path never receives one.
        iconContainer.addView(iconView, LinearLayout.LayoutParams(80, 80).apply { rightMargin = 12 })
        // The temperature goes through formatTemperature, so a blank reading shows as the
        // placeholder "--°C" rather than empty text.
        iconContainer.addView(
            createTextView(
                viewContext,
                formatTemperature(weather.temperature),
                72f,
                bold = true,
            ),
            createRowParams(),
        )
        return iconContainer
    }

    /**
     * Creates a single-line text view in pixels. The default color -1 is 0xFFFFFFFF, opaque white.
     * Bold text uses the bold sans-serif face; otherwise the medium face is used at normal weight.
     */
    fun createTextView(
        context: Context,
        value: String,
        size: Float,
        color: Int = -1,
        bold: Boolean = false,
    ): TextView =
        TextView(context).apply {
            text = value
            setTextColor(color)
            // The size is applied in raw pixels, so callers pass pixel values such as 28f or 98f
            // rather than sp.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
            typeface =
                if (bold) {
                    Typeface.create("sans-serif", Typeface.BOLD)
                } else {
                    Typeface.create("sans-serif-medium", Typeface.NORMAL)
                }
            // Turning off font padding makes the view's height follow the font's ascent and
            // descent only. adjustPaddingForFont and the fixed heights in the light card rely on
            // that.
            setIncludeFontPadding(false)
            // One line with an end ellipsis: long city or condition text is cut as "abc…" instead
            // of wrapping and changing the row height.
            maxLines = 1
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END
        }

    /**
     * Wraps LiveClockTextView with the card's shared clock and the same face rules as
     * createTextView. The gravity is fixed to start and vertically centred.
     */
    fun createClockView(
        cardContext: CardContext,
        pattern: String,
        size: Float,
        color: Int = -1,
        bold: Boolean = false,
    ): LiveClockTextView =
        LiveClockTextView(cardContext.parent.context, pattern, size, color, cardContext.clock, Gravity.START or Gravity.CENTER_VERTICAL).apply {
            typeface = if (bold) Typeface.create("sans-serif", Typeface.BOLD) else Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setIncludeFontPadding(false)
        }

    /**
     * Both dimensions are WRAP_CONTENT. A fresh instance is returned on every call so callers can
     * set margins on it freely.
     */
    fun createRowParams(): LinearLayout.LayoutParams = LinearLayout.LayoutParams(-2, -2)

    /**
     * Normalises a temperature string to "<value>°C". "25℃", "25°", "25C" and " 25 " all become
     * "25°C", and blank input gives "--°C".
     */
    fun formatTemperature(raw: String): String {
        if (raw.isBlank()) return "--°C"
        // Every "℃", "°C", "°" and capital "C" is removed from anywhere in the string, not just
        // the end, and then the result is trimmed.
        val cleanTemp =
            raw
                .replace("℃", "")
                .replace("°C", "")
                .replace("°", "")
                .replace("C", "")
                .trim()
        // If nothing is left after stripping (for example the input "°C"), the original text is
        // returned unchanged, without a unit appended.
        return if (cleanTemp.isNotBlank()) "$cleanTemp°C" else raw
    }

    /**
     * Walks the whole view tree depth-first and gives every TextView a soft dark shadow: radius 5,
     * offset 1 px down, black at alpha 110. Views that are neither text nor groups are left as
     * they are.
     */
    fun applyTextShadow(v: View) {
        if (v is TextView) {
            v.setShadowLayer(5f, 0f, 1f, Color.argb(110, 0, 0, 0))
        }
        // This check is separate from the TextView check rather than an else, so a view that were
        // both would get both treatments.
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) {
                applyTextShadow(v.getChildAt(i))
            }
        }
    }

    /**
     * Toggles a frame between two looks. Focused means unclipped content, a transparent border and
     * a scale of at least 1.08; unfocused means clipped content, a white border and the original
     * scale. Both states end with all shadows cleared.
     */
    fun setFocusedState(
        card: FocusOutlineFrame,
        focused: Boolean,
    ) {
        // The first call for a frame records its current animateScale, and every later call reuses
        // that stored value. Repeated focused=true calls therefore never compound: a base of 1.0
        // gives 1.08 each time. The WeakHashMap lets the entry go once the frame is unreachable.
        val baseScale = focusScaleCache.getOrPut(card) { card.animateScale }
        card.clipContentToRadius = !focused
        card.focusBorderColor = if (focused) Color.TRANSPARENT else Color.WHITE
        // maxOf keeps a frame whose base scale is already above 1.08 (say 1.1) at its own size
        // instead of shrinking it.
        card.animateScale = if (focused) maxOf(baseScale, 1.08f) else baseScale
        // Shadow reset runs after the scale change in both states, so neither state keeps an
        // elevation shadow.
        resetFocusShadow(card)
    }

    /**
     * Zeroes every shadow and elevation property the frame exposes, both resting and focused. It
     * then clears platform-level shadows where the OS version supports them.
     */
    fun resetFocusShadow(card: FocusOutlineFrame) {
        card.shadowColor = Color.TRANSPARENT
        card.shadowRadius = 0f
        card.shadowDx = 0f
        card.shadowDy = 0f
        card.focusShadowColor = Color.TRANSPARENT
        card.focusShadowRadius = 0f
        card.focusShadowDx = 0f
        card.focusShadowDy = 0f
        card.focusShadowDrawable = null
        card.focusedTranslationZ = 0f
        card.focusedElevation = 0f
        // API 21 is the first level with view elevation and translationZ, so these calls are
        // skipped on older devices.
        if (Build.VERSION.SDK_INT >= 21) {
            ElevationHelper.resetFocusFrameTranslationZ(card)
            ElevationHelper.resetFrameElevation(card)
        }
        // Outline ambient and spot shadow colors exist only from API 28, hence the separate,
        // stricter gate.
        if (Build.VERSION.SDK_INT >= 28) {
            ImageApiHelper.clearOutlineAmbientShadow(card)
            DisplayApiHelper.clearOutlineSpotShadow(card)
        }
    }

    /**
     * Maps a color id to a new card background with 20-px rounded corners. Most ids become a
     * top-left to bottom-right gradient, and any unknown id gets the sky_blue gradient. A new
     * drawable is returned on each call, so callers never share state between cards.
     */
    fun createBackground(colorId: String): GradientDrawable {
        // pure_dark is a flat black at alpha 26 (about 10%), which only slightly darkens the
        // wallpaper.
        if (colorId == "pure_dark") {
            return GradientDrawable().apply {
                setColor(Color.argb(26, 0, 0, 0))
                cornerRadius = 20f
            }
        }
        // frameless and borderless give a fully transparent, square-cornered drawable with no
        // stroke.
        if (colorId == "frameless" || colorId == "borderless") {
            return GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                cornerRadius = 0f
                setStroke(0, 0)
            }
        }
        val drawable =
            GradientDrawable().apply {
                cornerRadius = 20f
                setStroke(0, 0)
            }
        // Each case sets two stops on the shared drawable. chinese_red and cyber_neon run from the
        // lighter to the darker color, while the others mostly brighten toward the bottom-right.
        when (colorId) {
            "sunrise_pink" -> setDiagonalColors(drawable, Color.rgb(248, 87, 166), Color.rgb(255, 88, 88))
            "sunset_glow" -> setDiagonalColors(drawable, Color.rgb(255, 107, 107), Color.rgb(255, 160, 122))
            "sky_blue" -> setDiagonalColors(drawable, Color.rgb(61, 153, 230), Color.rgb(102, 190, 231))
            "dark_space" -> setDiagonalColors(drawable, Color.rgb(26, 34, 56), Color.rgb(42, 59, 92))
            "glacier_ice" -> setDiagonalColors(drawable, Color.rgb(76, 161, 175), Color.rgb(196, 224, 229))
            "gold_black" -> setDiagonalColors(drawable, Color.rgb(31, 35, 42), Color.rgb(51, 56, 66))
            "forest_mist" -> setDiagonalColors(drawable, Color.rgb(17, 153, 142), Color.rgb(56, 239, 125))
            "aurora_purple" -> setDiagonalColors(drawable, Color.rgb(78, 84, 200), Color.rgb(143, 148, 251))
            "chinese_red" -> setDiagonalColors(drawable, Color.rgb(136, 19, 55), Color.rgb(76, 5, 25))
            "cyber_neon" -> setDiagonalColors(drawable, Color.rgb(5, 46, 22), Color.rgb(6, 78, 59))
            "ink_cyan" -> setDiagonalColors(drawable, Color.rgb(44, 62, 80), Color.rgb(76, 161, 175))
            "clean_white", "white" ->
                return GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    intArrayOf(Color.WHITE, Color.WHITE, Color.argb(150, 255, 255, 255)),
                ).apply { cornerRadius = 20f }
            "frosted_glass" ->
                return GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    intArrayOf(Color.argb(97, 255, 255, 255), Color.argb(56, 255, 255, 255)),
                ).apply { cornerRadius = 20f }
            else -> setDiagonalColors(drawable, Color.rgb(61, 153, 230), Color.rgb(102, 190, 231))
        }
        // Reached for every gradient case and for the else branch. The white and frosted cases
        // return their own drawable early, so the shared one is discarded for them.
        return drawable
    }

    /**
     * True when any of the item's four show toggles is set. A null item counts as having none.
     */
    fun hasAnyEventFlag(item: DesktopSlotItem?): Boolean {
        if (item == null) return false
        return item.weatherShowWeather || item.weatherShowClock || item.weatherShowDate || item.weatherShowLocation
    }

    /**
     * Inclusive range: 270 is small and 271 is not. A sizeKey of 0 or below is never small, so
     * scaleForScreen leaves sizes unchanged for it.
     */
    fun isSmallScreen(sizeKey: Int): Boolean = sizeKey in 1..270

    /**
     * Builds the left-column/right-column card. Time, date and a lunar line sit at the start;
     * temperature and city sit at the end; a weather animation is placed either inside the card or
     * overhanging its top-right corner. isTransparentPolicy switches the text to dark colors for
     * use on the white background.
     */
    fun buildLightCardLayout(
        layout: FrameLayout,
        clock: NowMillisReference,
        sizeKey: Int,
        weather: WeatherSnapshot,
        city: String,
        showWeather: Boolean,
        showClock: Boolean,
        showDate: Boolean,
        showCity: Boolean,
        isTransparentPolicy: Boolean,
        iconInCard: Boolean,
    ) {
        val viewContext = layout.context
        // Near-black text (15,17,21) and dark grey secondary text are used on the white gradient;
        // otherwise white and 92%-opaque white.
        val textColor = if (isTransparentPolicy) Color.rgb(15, 17, 21) else Color.WHITE
        val subTextColor = if (isTransparentPolicy) Color.rgb(38, 42, 50) else Color.argb(235, 255, 255, 255)
        val style1 = Typeface.create("sans-serif", Typeface.BOLD)
        val style2 = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        // Base sizes of 98 px for the time and 30 px for the date become 86 and 26 on small
        // screens.
        val timeSizeSp = scaleForScreen(sizeKey, 98f)
        val dateSizeSp = scaleForScreen(sizeKey, 30f)
        val vSpacing = if (isSmallScreen(sizeKey)) 8 else 12
        val timePaint =
            Paint().apply {
                typeface = style1
                textSize = timeSizeSp
            }
        // The time font's ascent-to-descent span is measured once here so the same height can be
        // shared by the clock view and the right-column spacer.
        val fm = timePaint.fontMetricsInt
        // Ascent is negative, so descent minus ascent is the full glyph height: ascent -91 and
        // descent 24 give 115 px.
        val timeUniformHeight = fm.descent - fm.ascent
        // Asymmetric side padding: 40 px at the start and 36 px at the end.
        val mainLayout =
            FrameLayout(viewContext).apply {
                setPadding(40, 0, 36, 0)
            }

        if (showClock || showDate) {
            val leftColumn = MediaCodecFilter.createLinearLayout(viewContext, 1, Gravity.START)
            if (showClock) {
                val timeText = LiveClockTextView(viewContext, "HH:mm", timeSizeSp, textColor, clock, Gravity.START or Gravity.CENTER_VERTICAL)
                timeText.typeface = style1
                timeText.setIncludeFontPadding(false)
                // Pinning the clock to timeUniformHeight, instead of wrap_content, keeps the
                // column's geometry identical to the spacer opposite it.
                leftColumn.addView(timeText, LinearLayout.LayoutParams(-2, timeUniformHeight))
            }
            if (showDate) {
                val dateText = LiveClockTextView(viewContext, "yyyy/MM/dd", dateSizeSp, textColor, clock, Gravity.START or Gravity.CENTER_VERTICAL)
                dateText.typeface = style2
                dateText.setIncludeFontPadding(false)
                leftColumn.addView(
                    dateText,
                    LinearLayout.LayoutParams(-2, -2).apply {
                        // The date has no top gap when it is the first line of the column.
                        topMargin = if (showClock) vSpacing else 0
                    },
                )
                // The lambda is handed to the lunar view and calls weekdayName with the clock's
                // current display time, so the weekday follows the same clock as the date.
                val lunarText =
                    LiveLunarTextView(viewContext, dateSizeSp, subTextColor, clock, {
                        weekdayName(clock())
                    }).apply {
                        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
                        setIncludeFontPadding(false)
                        isSingleLine = true
                        maxLines = 1
                        // Capped at 260 px and ellipsized so a long lunar string cannot run into
                        // the right column.
                        maxWidth = 260
                        ellipsize = TextUtils.TruncateAt.END
                    }
                leftColumn.addView(
                    lunarText,
                    LinearLayout.LayoutParams(-2, -2).apply {
                        topMargin = vSpacing
                    },
                )
            }
            mainLayout.addView(
                leftColumn,
                FrameLayout.LayoutParams(-2, -2).apply {
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                },
            )
        }

        // The right column mirrors the left. Because its first child is as tall as the clock, the
        // temperature lines up with the date and the city with the lunar line.
        if (showWeather) {
            val rightColumn = MediaCodecFilter.createLinearLayout(viewContext, 1, Gravity.END)
            // An invisible 1-px-wide view with the time's height, used only to push the
            // temperature down to the date's line.
            rightColumn.addView(View(viewContext), LinearLayout.LayoutParams(1, timeUniformHeight))
            val tempText =
                TextView(viewContext).apply {
                    text = formatTemperature(weather.temperature)
                    setTextColor(textColor)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, dateSizeSp)
                    typeface = style2
                    setIncludeFontPadding(false)
                    gravity = Gravity.END
                }
            rightColumn.addView(tempText, LinearLayout.LayoutParams(-2, -2).apply { topMargin = vSpacing })

            val locationText = TextView(viewContext)
            // When the city is hidden the view is still created, just with empty text.
            MediaCodecFilter.styleText(
                locationText,
                if (showCity) city else "",
                subTextColor,
                0,
                dateSizeSp,
            )
            locationText.apply {
                typeface = Typeface.create("sans-serif", Typeface.NORMAL)
                setIncludeFontPadding(false)
                gravity = Gravity.END
                isSingleLine = true
                maxLines = 1
                // The city is capped at 180 px and ellipsized at the end.
                maxWidth = 180
                ellipsize = TextUtils.TruncateAt.END
            }
            rightColumn.addView(locationText, LinearLayout.LayoutParams(-2, -2).apply { topMargin = vSpacing })
            mainLayout.addView(rightColumn, FrameLayout.LayoutParams(-2, -2).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL })
        }
        // The content layer is attached first, so any icon added to this layout afterwards draws
        // above it.
        layout.addView(mainLayout, FrameLayout.LayoutParams(-1, -1))

        if (showWeather) {
            val condition = weather.condition
            val code = weather.conditionCode
            // The two placements differ in both parent and size: inside mainLayout the icon is 88
            // to 112 px; on the outer layout it is 150 px and pulled outward.
            if (iconInCard) {
                // sizeKey 300 gives (300*0.4).toInt() = 120, clamped to 112. sizeKey 250 uses 96f,
                // which scales to 84. A sizeKey of 0 or below keeps 96.
                val iconDim = scaleForScreen(sizeKey, if (sizeKey > 270) (sizeKey * 0.4f).toInt().coerceIn(88, 112).toFloat() else 96f).toInt()
                val weatherIcon = WeatherLottieView(viewContext).apply { applyCondition(code, condition) }
                mainLayout.addView(
                    weatherIcon,
                    FrameLayout.LayoutParams(iconDim, iconDim).apply {
                        gravity = Gravity.TOP or Gravity.END
                        // The icon sits 8 px below the top on small screens and 14 px otherwise.
                        topMargin = if (isSmallScreen(sizeKey)) 8 else 14
                    },
                )
            } else {
                // With child clipping and padding clipping off on this layout, the negatively
                // offset icon is not cut at its edges.
                layout.clipChildren = false
                layout.clipToPadding = false
                val weatherIcon = WeatherLottieView(viewContext).apply { applyCondition(code, condition) }
                layout.addView(
                    weatherIcon,
                    FrameLayout.LayoutParams(
                        scaleForScreen(sizeKey, 150f).toInt(),
                        scaleForScreen(sizeKey, 150f).toInt(),
                    ).apply {
                        gravity = Gravity.TOP or Gravity.END
                        // Negative margins of 44 px (39 on small screens) push the 150-px icon
                        // (131 on small screens) up and out past the top-right corner.
                        topMargin = -scaleForScreen(sizeKey, 44f).toInt()
                        rightMargin = -scaleForScreen(sizeKey, 44f).toInt()
                    },
                )
            }
        }
    }

    /**
     * Builds a four-corner card: date and lunar line top-left, weather animation top-right, large
     * time bottom-left, and temperature with optional city bottom-right. Every text is white or
     * near-white.
     */
    fun buildGlassCardLayout(
        layout: FrameLayout,
        clock: NowMillisReference,
        sizeKey: Int,
        weather: WeatherSnapshot,
        city: String,
        showWeather: Boolean,
        showClock: Boolean,
        showDate: Boolean,
        showCity: Boolean,
    ) {
        val viewContext = layout.context
        val dateStyle = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        val normalStyle = Typeface.create("sans-serif", Typeface.NORMAL)
        val textColor = Color.argb(235, 255, 255, 255)
        val isSmall = isSmallScreen(sizeKey)
        val vSpacing = if (isSmall) 8 else 12

        val mainLayout =
            FrameLayout(viewContext).apply {
                // Vertical padding is tighter on small screens: 16/14 instead of 26/22 px.
                setPadding(36, if (isSmall) 16 else 26, 36, if (isSmall) 14 else 22)
            }

        // The lunar line always accompanies the date, so hiding the date hides both.
        if (showDate) {
            val topLeft =
                LinearLayout(viewContext).apply {
                    orientation = LinearLayout.VERTICAL
                }
            val dateText =
                LiveClockTextView(
                    viewContext,
                    "yyyy/MM/dd",
                    scaleForScreen(sizeKey, 30f),
                    Color.WHITE,
                    clock,
                    Gravity.START or Gravity.CENTER_VERTICAL,
                ).apply {
                    typeface = dateStyle
                    setIncludeFontPadding(false)
                }
            topLeft.addView(dateText, LinearLayout.LayoutParams(-2, -2))

            // The lunar line is 28 px (25 on small screens), slightly smaller than the 30-px date
            // above it.
            val lunarText =
                LiveLunarTextView(viewContext, scaleForScreen(sizeKey, 28f), textColor, clock, {
                    weekdayName(clock())
                }).apply {
                    typeface = normalStyle
                    setIncludeFontPadding(false)
                }
            topLeft.addView(
                lunarText,
                LinearLayout.LayoutParams(-2, -2).apply {
                    topMargin = vSpacing
                },
            )

            mainLayout.addView(
                topLeft,
                FrameLayout.LayoutParams(-2, -2).apply {
                    gravity = Gravity.START or Gravity.TOP
                },
            )
        }

        // The icon is added before the time, and the bottom-right block is added after it, so
        // overlap order follows these add calls.
        if (showWeather) {
            // sizeKey 280 gives (280*0.42).toInt() = 117, within 96..124, and 400 clamps to 124.
            // At or below 270 the base is 112, which scales to 98 on small screens; sizeKey 0
            // keeps 112.
            val weatherIconSize =
                scaleForScreen(
                    sizeKey,
                    if (sizeKey > 270) {
                        (sizeKey * 0.42f).toInt().coerceIn(96, 124).toFloat()
                    } else {
                        112f
                    },
                ).toInt()
            val condition = weather.condition
            val code = weather.conditionCode
            mainLayout.addView(
                WeatherLottieView(viewContext).apply { applyCondition(code, condition) },
                FrameLayout.LayoutParams(weatherIconSize, weatherIconSize).apply {
                    gravity = Gravity.END or Gravity.TOP
                    // On larger screens the icon is nudged 12 px up and 8 px right into the
                    // padding; small screens keep it flush.
                    topMargin = if (isSmall) 0 else -12
                    rightMargin = if (isSmall) 0 else -8
                },
            )
        }

        // The time uses the medium face rather than bold, like the date.
        if (showClock) {
            val timeText =
                LiveClockTextView(
                    viewContext,
                    "HH:mm",
                    scaleForScreen(sizeKey, 98f),
                    Color.WHITE,
                    clock,
                    Gravity.START or Gravity.CENTER_VERTICAL,
                ).apply {
                    typeface = dateStyle
                    setIncludeFontPadding(false)
                }
            mainLayout.addView(
                timeText,
                FrameLayout.LayoutParams(-2, -2).apply {
                    gravity = Gravity.START or Gravity.BOTTOM
                    // The -10 px margin lets the large digits sit slightly into the bottom
                    // padding, so the card looks more tightly packed.
                    bottomMargin = -10
                },
            )
        }

        // Shown only with weather. The city line appears under the temperature only when it is
        // both enabled and non-blank.
        if (showWeather) {
            val bottomRight = MediaCodecFilter.createLinearLayout(viewContext, 1, Gravity.END)
            val tempText =
                TextView(viewContext).apply {
                    text = formatTemperature(weather.temperature)
                    setTextColor(Color.WHITE)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleForScreen(sizeKey, 30f))
                    typeface = dateStyle
                    setIncludeFontPadding(false)
                }
            bottomRight.addView(tempText, LinearLayout.LayoutParams(-2, -2))
            if (showCity && city.isNotBlank()) {
                val locationText =
                    TextView(viewContext).apply {
                        text = city
                        setTextColor(textColor)
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleForScreen(sizeKey, 28f))
                        typeface = normalStyle
                        setIncludeFontPadding(false)
                        maxLines = 1
                    }
                bottomRight.addView(
                    locationText,
                    LinearLayout.LayoutParams(-2, -2).apply {
                        topMargin = vSpacing
                    },
                )
            }
            mainLayout.addView(bottomRight, FrameLayout.LayoutParams(-2, -2).apply { gravity = Gravity.END or Gravity.BOTTOM })
        }
        // The content fills the whole parent, so the four corner gravities refer to the card's own
        // edges minus padding.
        layout.addView(mainLayout, FrameLayout.LayoutParams(-1, -1))
    }

    /**
     * Builds a wide two-part card. On one side are the hour in white and the minutes dimmed, with
     * a pill-shaped date badge below; on the other is a frosted box with the animation, a large
     * temperature, and condition and city text.
     */
    fun buildDuotoneLayout(
        layout: FrameLayout,
        clock: NowMillisReference,
        sizeKey: Int,
        weather: WeatherSnapshot,
        city: String,
        showWeather: Boolean,
        showClock: Boolean,
        showDate: Boolean,
        showCity: Boolean,
    ) {
        val viewContext = layout.context
        // Side-by-side mode is used only when both halves exist. A lone half is centered and sized
        // to its content.
        val isHorizontal = showWeather && (showClock || showDate)
        val mainLayout =
            LinearLayout(viewContext).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = if (isHorizontal) Gravity.CENTER_VERTICAL else Gravity.CENTER
                setPadding(32, 16, 32, 16)
            }
        val tempStr = formatTemperature(weather.temperature)
        val condition = weather.condition
        val code = weather.conditionCode
        // The condition text is computed once from the code and condition and reused for condText.
        val condStr = kotlin.collections.C_2.e(code, condition)
        if (showClock || showDate) {
            val timeDateBox = MediaCodecFilter.createLinearLayout(viewContext, 1, Gravity.CENTER)
            if (showClock) {
                val clockRow = MediaCodecFilter.createLinearLayout(viewContext, 0, Gravity.CENTER_VERTICAL)
                val clockSize = scaleForScreen(sizeKey, 98f)
                // Hours and minutes are separate views so the two parts can carry different
                // colors.
                val hour = LiveClockTextView(viewContext, "HH", clockSize, Color.WHITE, clock, Gravity.START or Gravity.CENTER_VERTICAL)
                hour.typeface = Typeface.create("sans-serif", Typeface.BOLD)
                hour.setIncludeFontPadding(false)
                // Minutes are white at alpha 135, about 53%, which gives the two-tone effect.
                val minute =
                    LiveClockTextView(
                        viewContext,
                        "mm",
                        clockSize,
                        Color.argb(135, 255, 255, 255),
                        clock,
                        Gravity.START or Gravity.CENTER_VERTICAL,
                    ).apply {
                        typeface = Typeface.create("sans-serif", Typeface.BOLD)
                        setIncludeFontPadding(false)
                        // A 12-px start padding separates the minutes from the hours.
                        setPadding(12, 0, 0, 0)
                    }
                clockRow.addView(hour)
                clockRow.addView(minute)
                timeDateBox.addView(clockRow, LinearLayout.LayoutParams(-2, -2))
            }
            if (showDate) {
                val dateRow = MediaCodecFilter.createLinearLayout(viewContext, 0, Gravity.CENTER_VERTICAL)
                // A rounded translucent pill (white at alpha 46, 14-px corners) with its own
                // padding wraps the date text.
                val dateBadge =
                    FrameLayout(viewContext).apply {
                        background =
                            GradientDrawable().apply {
                                setColor(Color.argb(46, 255, 255, 255))
                                cornerRadius = 14f
                            }
                        setPadding(14, 5, 14, 5)
                    }
                // The pattern yields a month-day date followed by the weekday name, separated by a
                // middle dot.
                val dateText =
                    LiveClockTextView(viewContext, "M月d日 · E", scaleForScreen(sizeKey, 26f), Color.WHITE, clock, Gravity.START or Gravity.CENTER_VERTICAL).apply {
                        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                        setIncludeFontPadding(false)
                    }
                dateBadge.addView(dateText)
                dateRow.addView(dateBadge)
                timeDateBox.addView(dateRow, LinearLayout.LayoutParams(-2, -2).apply { topMargin = 12 })
            }
            // When horizontal, the time side takes weight 1.35 of the space left after the
            // fixed-width glass box. Otherwise it wraps its content and is centered.
            mainLayout.addView(timeDateBox, if (isHorizontal) LinearLayout.LayoutParams(0, -2, 1.35f) else LinearLayout.LayoutParams(-2, -2).apply { gravity = Gravity.CENTER })
        }

        // The glass box has a fixed 310-px width, so the time side absorbs any change in card
        // width.
        if (showWeather) {
            val glassBox =
                MediaCodecFilter.createLinearLayout(viewContext, 1, Gravity.CENTER_VERTICAL).apply {
                    background =
                        GradientDrawable().apply {
                            orientation = GradientDrawable.Orientation.TL_BR
                            // A translucent white gradient, from alpha 55 at the top-left to 20 at
                            // the bottom-right, gives the frosted look.
                            colors = intArrayOf(Color.argb(55, 255, 255, 255), Color.argb(20, 255, 255, 255))
                            cornerRadius = 24f
                        }
                    setPadding(20, 16, 20, 16)
                }
            val tempRow = MediaCodecFilter.createLinearLayout(viewContext, 0, Gravity.CENTER_VERTICAL)
            val weatherIcon = WeatherLottieView(viewContext).apply { applyCondition(code, condition) }
            // The icon is fixed at 68 px and is not scaled by sizeKey, unlike the text beside it.
            tempRow.addView(weatherIcon, LinearLayout.LayoutParams(68, 68))

            val bigTempText =
                TextView(viewContext).apply {
                    text = tempStr
                    setTextColor(Color.WHITE)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleForScreen(sizeKey, 82f))
                    typeface = Typeface.create("sans-serif", Typeface.BOLD)
                    setIncludeFontPadding(false)
                    gravity = Gravity.END
                }
            // A zero width with weight 1 lets the temperature fill the rest of the row, and its
            // end gravity pins the digits to the right edge.
            tempRow.addView(bigTempText, LinearLayout.LayoutParams(0, -2, 1f))
            glassBox.addView(tempRow)

            val cityRow = LinearLayout(viewContext).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
            val condText =
                TextView(viewContext).apply {
                    text = condStr
                    setTextColor(Color.WHITE)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleForScreen(sizeKey, 26f))
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    setIncludeFontPadding(false)
                }
            // The condition takes all free width, leaving the city at its natural width on the end
            // side.
            cityRow.addView(condText, LinearLayout.LayoutParams(0, -2, 1f))

            val locText =
                TextView(viewContext).apply {
                    // A hidden or blank city still leaves an empty view in the row.
                    text = if (showCity && city.isNotBlank()) city else ""
                    setTextColor(Color.argb(220, 255, 255, 255))
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleForScreen(sizeKey, 26f))
                    typeface = Typeface.create("sans-serif", Typeface.NORMAL)
                    setIncludeFontPadding(false)
                    gravity = Gravity.END
                    isSingleLine = true
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                }
            cityRow.addView(locText)

            glassBox.addView(cityRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = 12 })
            mainLayout.addView(glassBox, LinearLayout.LayoutParams(310, -2).apply { gravity = Gravity.CENTER })
        }
        // Both halves are laid out inside a LinearLayout that fills the parent.
        layout.addView(mainLayout, FrameLayout.LayoutParams(-1, -1))
    }

    /**
     * Builds the frameless layout used for chinese_calendar and plain_float. On the start side are
     * the temperature (number and raised unit), city, date and lunar line; on the other side are a
     * large animation over the time. Widths above 660 px spread the two sides apart; narrower
     * slots keep them together.
     */
    fun buildChineseCalendarLayout(
        layout: FrameLayout,
        clock: NowMillisReference,
        screenWidth: Int,
        sizeKey: Int,
        weather: WeatherSnapshot,
        city: String,
        showWeather: Boolean,
        showClock: Boolean,
        showDate: Boolean,
        showCity: Boolean,
    ) {
        val viewContext = layout.context
        Typeface.create("sans-serif", Typeface.BOLD)
        val dateStyle = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        val normalStyle = Typeface.create("sans-serif", Typeface.NORMAL)
        val textColor = Color.argb(235, 255, 255, 255)

        // isNorm and isWide are exact complements split at 660 px, the same threshold applyLayout
        // uses for the compact path.
        val isNorm = screenWidth <= 660
        val isWide = screenWidth > 660
        val isSmall = isSmallScreen(sizeKey)

        // Narrow slots use fixed sizes (16-px padding, 28-px text, 132-px icon) and ignore
        // sizeKey. Wide slots scale from 36, 30 and 132 px.
        val hPad = if (isNorm) 16 else 36
        val contentTextSize = if (isNorm) 28f else scaleForScreen(sizeKey, 30f)
        // Spacing is 8 px on small screens, 12 on narrow ones and 14 otherwise; the small-screen
        // check wins.
        val vSpacing = if (isSmall) 8 else if (isNorm) 12 else 14
        val weatherIconSize = if (isNorm) 132 else scaleForScreen(sizeKey, 132f).toInt()

        val mainLayout =
            MediaCodecFilter.createLinearLayout(viewContext, 0, Gravity.CENTER_VERTICAL).apply {
                setPadding(hPad, 0, hPad, 0)
            }

        // Filled only by the weather and date blocks; its child count later decides whether it is
        // attached and how the sides are spaced.
        val leftSide = MediaCodecFilter.createLinearLayout(viewContext, 1, Gravity.START)
        if (showWeather) {
            val tempRow = MediaCodecFilter.createLinearLayout(viewContext, 0, Gravity.BOTTOM)
            // formatTemperature ends its normal output with °C, so removing that suffix leaves the
            // number: "25℃" becomes "25°C" and then "25", and a blank reading becomes "--". Input
            // that strips to nothing, such as "°C", is returned unchanged and then becomes "".
            val justNum = formatTemperature(weather.temperature).removeSuffix("°C")
            val numTv =
                TextView(viewContext).apply {
                    text = justNum
                    setTextColor(Color.WHITE)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleForScreen(sizeKey, 98f))
                    typeface = dateStyle
                    setIncludeFontPadding(false)
                }
            tempRow.addView(numTv)

            // The unit is drawn at 36 px beside the 98-px number.
            val unitTv =
                TextView(viewContext).apply {
                    text = "°C"
                    setTextColor(Color.WHITE)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleForScreen(sizeKey, 36f))
                    typeface = normalStyle
                    setIncludeFontPadding(false)
                }
            tempRow.addView(
                unitTv,
                LinearLayout.LayoutParams(-2, -2).apply {
                    gravity = Gravity.TOP
                    // Top gravity plus a 14-px margin raises the unit toward the top of the
                    // digits, so it reads like a superscript.
                    topMargin = 14
                    leftMargin = 4
                },
            )

            // The city sits on the same bottom-aligned row as the temperature.
            if (showCity && city.isNotBlank()) {
                val locText =
                    TextView(viewContext).apply {
                        text = city
                        setTextColor(textColor)
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, contentTextSize)
                        typeface = normalStyle
                        setIncludeFontPadding(false)
                        maxLines = 1
                    }
                tempRow.addView(
                    locText,
                    LinearLayout.LayoutParams(-2, -2).apply {
                        leftMargin = 12
                        // Lifts the city 16 px off the row's bottom so it aligns nearer the
                        // digits' baseline than their descent.
                        bottomMargin = 16
                    },
                )
            }

            leftSide.addView(tempRow, LinearLayout.LayoutParams(-2, -2))
        }
        if (showDate) {
            val dateText =
                LiveClockTextView(viewContext, "yyyy/MM/dd", contentTextSize, Color.WHITE, clock, Gravity.START or Gravity.CENTER_VERTICAL).apply {
                    typeface = dateStyle
                    setIncludeFontPadding(false)
                }
            leftSide.addView(
                dateText,
                LinearLayout.LayoutParams(-2, -2).apply {
                    // With no temperature row above, the date starts flush at the top of the
                    // column.
                    topMargin = if (showWeather) vSpacing else 0
                },
            )
            val lunarText =
                LiveLunarTextView(viewContext, contentTextSize, textColor, clock, {
                    weekdayName(clock())
                }).apply {
                    typeface = normalStyle
                    setIncludeFontPadding(false)
                }
            leftSide.addView(
                lunarText,
                LinearLayout.LayoutParams(-2, -2).apply {
                    topMargin = vSpacing
                },
            )
        }
        // An empty start side is never attached, so a card with only time and icon has no stray
        // empty column.
        if (leftSide.childCount > 0) {
            mainLayout.addView(leftSide)
        }
        // On wide slots a weighted, zero-size spacer takes all leftover width and pushes the right
        // side to the far edge.
        if (isWide && leftSide.childCount > 0) {
            mainLayout.addView(View(viewContext), LinearLayout.LayoutParams(0, 0, 1f))
        }

        // The animation is stacked above the time on this side, and both are end-aligned.
        val rightSide = MediaCodecFilter.createLinearLayout(viewContext, 1, Gravity.END)
        if (showWeather) {
            val weatherIcon = WeatherLottieView(viewContext).apply { applyCondition(weather.conditionCode, weather.condition) }
            rightSide.addView(weatherIcon, LinearLayout.LayoutParams(weatherIconSize, weatherIconSize))
        }
        if (showClock) {
            val timeText =
                LiveClockTextView(
                    viewContext,
                    "HH:mm",
                    scaleForScreen(sizeKey, 98f),
                    Color.WHITE,
                    clock,
                    Gravity.START or Gravity.CENTER_VERTICAL,
                ).apply {
                    typeface = dateStyle
                    setIncludeFontPadding(false)
                }
            rightSide.addView(
                timeText,
                LinearLayout.LayoutParams(-2, -2).apply {
                    // A -12 px bottom margin tightens the time against the card's lower edge.
                    bottomMargin = -12
                },
            )
        }
        if (rightSide.childCount > 0) {
            mainLayout.addView(
                rightSide,
                LinearLayout.LayoutParams(-2, -2).apply {
                    // Without the spacer (narrow slots), a fixed gap of 14 px separates the sides;
                    // other non-wide widths use 40 px. No gap is used when the right side stands
                    // alone.
                    leftMargin = if (leftSide.childCount > 0 && !isWide) (if (isNorm) 14 else 40) else 0
                },
            )
        }

        // Shadows are applied before attaching, and they reach every text view in the tree, since
        // this layout has no background of its own behind the text.
        applyTextShadow(mainLayout)
        // Wide slots fill the parent so the spacer has room to work; narrow slots wrap their
        // content and sit at the start, centered vertically.
        layout.addView(
            mainLayout,
            FrameLayout.LayoutParams(if (isWide) -1 else -2, if (isWide) -1 else -2).apply {
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
            },
        )
    }

    /**
     * Builds the end half of the compact weather row: the condition text, with the city below it
     * when shown and non-blank. It returns null when weather is hidden, which combineViews treats
     * as no end view.
     */
    fun buildTemperatureRow(cardContext: CardContext): LinearLayout? {
        var bottomRow: LinearLayout? = null
        if (cardContext.showWeather) {
            val viewContext = cardContext.parent.context
            val weather = cardContext.weather
            // Both texts use 28 px, and the condition takes the default white.
            val cond = createTextView(viewContext, kotlin.collections.C_2.e(weather.conditionCode, weather.condition), 28f)
            val cityTxt = if (cardContext.showCity) cardContext.city else ""
            // A blank city is dropped entirely instead of producing an empty second line.
            val finalCity = cityTxt.takeIf { it.isNotBlank() }
            val cityTv =
                if (finalCity != null) {
                    createTextView(viewContext, finalCity, 28f, subtitleColor).apply {
                        // The city is limited to 200 px, and createTextView's end ellipsis trims
                        // anything longer.
                        maxWidth = 200
                    }
                } else {
                    null
                }
            bottomRow = buildRightAlignedRow(viewContext, cond, cityTv)
        }
        return bottomRow
    }

    /**
     * Builds the end half of the compact time row: a month-day clock line above a weekday clock
     * line in the secondary color. It returns null when the date is hidden.
     */
    fun buildDateRow(cardContext: CardContext): LinearLayout? {
        var statusRow: LinearLayout? = null
        if (cardContext.showDate) {
            val showTime = createClockView(cardContext, "M月d日", 28f)
            val showDay = createClockView(cardContext, "E", 28f, color = subtitleColor)
            statusRow = buildRightAlignedRow(cardContext.parent.context, showTime, showDay)
        }
        return statusRow
    }

    /**
     * Wraps the combined start and end views in a rounded capsule: dark (alpha 175) for the time
     * capsule and light translucent white (alpha 75) for the weather capsule. It keeps 24 px of
     * side padding.
     */
    fun createCapsuleCell(
        cardContext: CardContext,
        isDarkBase: Boolean,
        startView: View?,
        endView: LinearLayout?,
    ): View {
        val viewContext = cardContext.parent.context
        // When both halves are null, combineViews returns an empty plain View, so the capsule
        // still appears as a bare background.
        val v = combineViews(viewContext, startView, endView)
        val capsuleBg =
            GradientDrawable().apply {
                setColor(if (isDarkBase) Color.argb(175, 18, 20, 26) else Color.argb(75, 255, 255, 255))
                cornerRadius = 22f
            }
        v.background = capsuleBg
        // setPadding replaces any padding the combined view already had.
        v.setPadding(24, 0, 24, 0)
        return v
    }

    /**
     * Joins two optional views into one row. With one view, it is pinned to its own edge inside a
     * FrameLayout; with both, the start view and the end view are separated by a weighted spacer.
     * endView is placed at the end edge even when it is alone.
     */
    fun combineViews(
        context: Context,
        startView: View?,
        endView: View?,
    ): View =
        when {
            // With both halves absent, an empty View is returned so callers can still add a row
            // without null checks.
            startView == null && endView == null -> View(context)
            startView == null ->
                FrameLayout(context).apply {
                    addView(
                        endView,
                        FrameLayout.LayoutParams(-2, -2).apply {
                            gravity = Gravity.END or Gravity.CENTER_VERTICAL
                        },
                    )
                }
            endView == null ->
                FrameLayout(context).apply {
                    addView(
                        startView,
                        FrameLayout.LayoutParams(-2, -2).apply {
                            gravity = Gravity.START or Gravity.CENTER_VERTICAL
                        },
                    )
                }
            else ->
                MediaCodecFilter.createLinearLayout(context, 0, Gravity.CENTER_VERTICAL).apply {
                    addView(startView, LinearLayout.LayoutParams(-2, -2))
                    // Inside this apply, addView is not a View method, so the call resolves to the
                    // enclosing LinearLayout. The spacer is added between the two halves, and the
                    // end view is added after it.
                    View(context).apply {
                        minimumWidth = 10
                        // The spacer has zero width and weight 1, so it absorbs all free width and
                        // pushes endView to the far edge.
                        addView(this, LinearLayout.LayoutParams(0, 1, 1f))
                    }
                    addView(endView, LinearLayout.LayoutParams(-2, -2))
                }
        }

    /**
     * Generic compact layout with up to two equal-height rows: a time row (clock with a date
     * column) and a weather row (icon and temperature with condition and city). timeFirst decides
     * which row is on top.
     */
    fun buildFallbackLayout(
        cardContext: CardContext,
        timeFirst: Boolean,
    ) {
        val rows = mutableListOf<View>()
        val showTime = cardContext.showTime
        var weatherRow: View? = null
        val parent = cardContext.parent
        // No time row exists when both time and date are hidden; a row with only the date pins the
        // date column to the end edge.
        val timeRow: View? =
            if (!showTime && !cardContext.showDate) {
                null
            } else {
                combineViews(
                    parent.context,
                    if (showTime) createClockView(cardContext, "HH:mm", 98f, bold = true) else null,
                    buildDateRow(cardContext),
                )
            }
        // The weather row is built only when weather is shown. Its end half is null-safe through
        // combineViews.
        if (cardContext.showWeather) {
            weatherRow = combineViews(parent.context, buildWeatherIconRow(cardContext), buildTemperatureRow(cardContext))
        }
        // Each row is added only if it exists, so with one row the column holds just that row.
        if (timeFirst) {
            if (timeRow != null) rows.add(timeRow)
            if (weatherRow != null) rows.add(weatherRow)
        } else {
            if (weatherRow != null) rows.add(weatherRow)
            if (timeRow != null) rows.add(timeRow)
        }
        val column =
            LinearLayout(parent.context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(32, 20, 32, 20)
            }
        for (row in rows) {
            // Every row gets height 0 and weight 1, so two rows split the height evenly and a
            // single row fills it.
            column.addView(row, LinearLayout.LayoutParams(-1, 0, 1f))
        }
        parent.addView(column, FrameLayout.LayoutParams(-1, -1))
    }

    /**
     * Default wide layout for ids without a dedicated wide builder, including
     * classic_weather_left. Weather (icon, large temperature, condition and city) is on the start
     * side, and time and date are on the end side. time_first_left builds the same pieces in the
     * opposite order.
     */
    fun buildDefaultLayout(
        layout: FrameLayout,
        clock: NowMillisReference,
        sizeKey: Int,
        weather: WeatherSnapshot,
        city: String,
        showWeather: Boolean,
        showClock: Boolean,
        showDate: Boolean,
        showCity: Boolean,
    ) {
        val viewContext = layout.context
        val hasTimeOrDate = showClock || showDate
        // Side-by-side only when both halves exist. Otherwise the single half is given the full
        // width and centered.
        val isHorizontal = showWeather && hasTimeOrDate
        val mainLayout =
            LinearLayout(viewContext).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = if (isHorizontal) Gravity.CENTER_VERTICAL else Gravity.CENTER
                setPadding(26, 16, 26, 16)
            }
        val tempStr = formatTemperature(weather.temperature)
        val condition = weather.condition
        val code = weather.conditionCode
        val condStr = kotlin.collections.C_2.e(code, condition)
        // The city is appended as " · city" to the condition text, or nothing when it is hidden or
        // blank.
        val locStr = if (showCity && city.isNotBlank()) " · $city" else ""
        if (showWeather) {
            val leftBox = MediaCodecFilter.createLinearLayout(viewContext, 0, Gravity.CENTER)
            // The icon is 112 px, or 98 on small screens, with a 16-px end margin before the
            // temperature text.
            val weatherIconSize = scaleForScreen(sizeKey, 112f).toInt()
            val weatherIcon = WeatherLottieView(viewContext).apply { applyCondition(code, condition) }
            leftBox.addView(weatherIcon, LinearLayout.LayoutParams(weatherIconSize, weatherIconSize).apply { marginEnd = 16 })

            val weatherTextBox =
                LinearLayout(viewContext).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER
                }
            val tempText =
                TextView(viewContext).apply {
                    text = tempStr
                    setTextColor(Color.WHITE)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleForScreen(sizeKey, 82f))
                    typeface = Typeface.create("sans-serif", Typeface.BOLD)
                    setIncludeFontPadding(false)
                }
            // The 82-px temperature is padded to the height of the 98-px clock opposite it, so the
            // two halves line up; this is done only when both are present side by side.
            if (isHorizontal && showClock) {
                adjustPaddingForFont(tempText, scaleForScreen(sizeKey, 98f))
            }
            weatherTextBox.addView(tempText)
            val condText =
                TextView(viewContext).apply {
                    text = condStr + locStr
                    setTextColor(Color.argb(225, 255, 255, 255))
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleForScreen(sizeKey, 30f))
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    setIncludeFontPadding(false)
                    isSingleLine = true
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    // An 8-px top padding separates the condition line from the temperature.
                    setPadding(0, 8, 0, 0)
                }
            weatherTextBox.addView(condText)
            leftBox.addView(weatherTextBox)
            // Each half takes weight 1 when horizontal, so the two halves share the leftover width
            // equally around the spacer.
            mainLayout.addView(leftBox, if (isHorizontal) LinearLayout.LayoutParams(0, -2, 1f) else LinearLayout.LayoutParams(-1, -2))
        }
        if (isHorizontal) {
            // A fixed 42-px by 1-px spacer keeps the two halves apart.
            mainLayout.addView(View(viewContext), LinearLayout.LayoutParams(42, 1))
        }
        // The time and date column is centered within its half.
        if (hasTimeOrDate) {
            val rightBox = MediaCodecFilter.createLinearLayout(viewContext, 1, Gravity.CENTER)
            if (showClock) {
                val timeText =
                    LiveClockTextView(
                        viewContext,
                        "HH:mm",
                        scaleForScreen(sizeKey, 98f),
                        Color.WHITE,
                        clock,
                        Gravity.CENTER,
                    ).apply {
                        typeface = Typeface.create("sans-serif", Typeface.BOLD)
                        setIncludeFontPadding(false)
                    }
                rightBox.addView(timeText)
            }
            if (showDate) {
                val dateText =
                    LiveClockTextView(viewContext, "M月d日 E", scaleForScreen(sizeKey, 30f), Color.argb(215, 255, 255, 255), clock, Gravity.CENTER).apply {
                        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                        setIncludeFontPadding(false)
                        setPadding(0, 8, 0, 0)
                    }
                rightBox.addView(dateText)
            }
            // The right half uses the same weight rule as the left, so a lone half spans the whole
            // width.
            mainLayout.addView(rightBox, if (isHorizontal) LinearLayout.LayoutParams(0, -2, 1f) else LinearLayout.LayoutParams(-1, -2))
        }
        layout.addView(mainLayout, FrameLayout.LayoutParams(-1, -1))
    }

    /**
     * Layout ids that get the frosted-glass background when no explicit color is chosen, and that
     * skip the compact path.
     */
    fun isGlassLayout(layoutId: String): Boolean = layoutId == "glass_card" || layoutId == "light_card_frosted" || layoutId == "cyber_hud"

    /**
     * Layout ids that get the white background when no explicit color is chosen; they also skip
     * the compact path and set the focused frame style.
     */
    fun isLightLayout(layoutId: String): Boolean = layoutId == "light_card" || layoutId == "analog_dial"

    /**
     * Entry point that rebuilds a slot's card. It clears the parent and returns if there is
     * nothing to show. Otherwise it resolves the ids and flags, styles the surrounding focus
     * frame, sets a background and dispatches by width and layout id. Each branch adds its views
     * and returns; the fallback and default builders run last.
     */
    fun applyLayout(
        parent: FrameLayout,
        host: HomeRecommendationBinder,
        item: DesktopSlotItem?,
        screenWidth: Int,
        sizeKey: Int,
        weather: WeatherSnapshot,
    ) {
        // With no item, the background and all children are removed and nothing is built.
        if (item == null) {
            parent.background = null
            parent.removeAllViews()
            return
        }

        // An item with all four toggles off is treated like a missing item.
        if (!hasAnyEventFlag(item)) {
            parent.background = null
            parent.removeAllViews()
            return
        }
        val preferences = host.preferences
        val globalConfig = preferences.globalWeatherConfig
        // The item's ids win when they are non-blank; otherwise the global config's ids are used
        // (the same rule as resolveLayoutId, applied to both ids).
        val layoutId = item.weatherLayoutId?.takeIf { it.isNotBlank() } ?: globalConfig.layoutId
        val colorId = item.weatherColorId?.takeIf { it.isNotBlank() } ?: globalConfig.colorId
        // Invalid weather data hides the weather and the city, but leaves time and date untouched.
        val weatherValid = weather.isValid
        val showWeather = item.weatherShowWeather && weatherValid
        val showCity = item.weatherShowLocation && weatherValid
        val showTime = item.weatherShowClock
        val showDate = item.weatherShowDate

        // For example, an item that shows only weather with invalid data ends up with nothing
        // visible and is cleared here.
        if (!showWeather && !showTime && !showDate && !showCity) {
            parent.background = null
            parent.removeAllViews()
            return
        }
        // City priority is the weather region, then the item's own city, then the saved location
        // name; each must be non-blank to be picked.
        val cityStr =
            weather.region?.takeIf { it.isNotBlank() }
                ?: item.weatherCity?.takeIf { it.isNotBlank() }
                ?: preferences.weatherLocationName?.takeIf { it.isNotBlank() }
        // One clock reference per call is shared by every clock, date, flip and lunar view built
        // below.
        val clock = NowMillisReference(host)
        if (!showWeather && !showTime && !showDate && !showCity) {
            parent.background = null
            parent.removeAllViews()
            return
        }
        // If every source was blank, this falls back to the region as it is, which may be blank.
        val city = cityStr?.takeIf { it.isNotBlank() } ?: weather.region
        // The focus frame is either the parent itself or the parent's direct parent; deeper
        // ancestors are not searched.
        val focusedFrame =
            parent as? FocusOutlineFrame ?: (parent.parent as? FocusOutlineFrame)
        if (focusedFrame != null) {
            // Light layouts get the focused style (scale at least 1.08, transparent border, no
            // clipping) and all others get the unfocused style.
            setFocusedState(focusedFrame, isLightLayout(layoutId))
        }
        // White background when the color is clean_white or white, or when a light layout has a
        // blank, light_card or sky_blue color. So light_card with sky_blue turns white, while
        // glass_card with sky_blue keeps the blue gradient.
        val isTransparentPolicy = colorId == "clean_white" || colorId == "white" || (isLightLayout(layoutId) && (colorId.isBlank() || colorId == "light_card" || colorId == "sky_blue"))
        // Frosted background when the color is frosted_glass, or when a glass layout has a blank,
        // glass_card or light_card_frosted color.
        val isGlassPolicy = colorId == "frosted_glass" || (isGlassLayout(layoutId) && (colorId.isBlank() || colorId == "glass_card" || colorId == "light_card_frosted"))
        // No background for frameless or borderless, or for plain_float or chinese_calendar with a
        // blank or plain_float color. plain_float with sky_blue falls through and does get the
        // blue gradient.
        if (colorId == "frameless" || colorId == "borderless" || ((layoutId == "plain_float" || layoutId == "chinese_calendar") && (colorId.isBlank() || colorId == "plain_float"))) {
            parent.background = null
        } else {
            // The white check comes before the frosted check, so clean_white on a glass layout is
            // white. Both drawables match createBackground's white and frosted results.
            if (isTransparentPolicy) {
                val g =
                    GradientDrawable(
                        GradientDrawable.Orientation.LEFT_RIGHT,
                        intArrayOf(Color.WHITE, Color.WHITE, Color.argb(150, 255, 255, 255)),
                    ).apply { cornerRadius = 20f }
                parent.background = g
            } else if (isGlassPolicy) {
                val g =
                    GradientDrawable(
                        GradientDrawable.Orientation.TL_BR,
                        intArrayOf(Color.argb(97, 255, 255, 255), Color.argb(56, 255, 255, 255)),
                    ).apply { cornerRadius = 20f }
                parent.background = g
            } else {
                // Every other case, including unknown ids, uses createBackground, whose fallback
                // is the sky_blue gradient.
                parent.background = createBackground(colorId)
            }
        }
        val conditionCode = weather.conditionCode
        val condition = weather.condition
        val temperature = weather.temperature
        val viewContext = parent.context
        // The compact path needs a width of 660 px or less and a layout id outside the light,
        // glass, plain_float and chinese_calendar families; those families always use their wide
        // builders, whatever the width.
        if (screenWidth <= 660 && !isLightLayout(layoutId) && !isGlassLayout(layoutId) && layoutId != "plain_float" && layoutId != "chinese_calendar") {
            // CardContext is created only on this path, and the compact builders read everything
            // from it.
            val cardContext = CardContext(parent, clock, weather, city, showWeather, showTime, showDate, showCity)
            // Compact ids with their own branch return inside it. Any other id, including
            // classic_weather_left, falls out of this when and gets the weather-first fallback.
            // time_first_left uses the same fallback with the time row first.
            when (layoutId) {
                "ios_duotone" -> {
                    // ================= iOS · 灵动双色大字 =================
                    val timeCol =
                        if (showTime) {
                            // Compact sizes are fixed pixels that ignore sizeKey: 98-px hour and
                            // minute, with the minutes dimmed to alpha 135 and set 10 px apart.
                            LinearLayout(viewContext).apply {
                                orientation = LinearLayout.HORIZONTAL
                                addView(
                                    createClockView(cardContext, "HH", 98f, bold = true),
                                    createRowParams(),
                                )
                                val minuteText =
                                    createClockView(
                                        cardContext,
                                        "mm",
                                        98f,
                                        Color.argb(135, 255, 255, 255),
                                        true,
                                    )
                                addView(
                                    minuteText,
                                    createRowParams().apply {
                                        leftMargin = 10
                                    },
                                )
                            }
                        } else {
                            null
                        }

                    // A rounded pill (alpha 46 white) holding a 56-px animation above a 40-px bold
                    // temperature.
                    val weatherCol =
                        if (showWeather) {
                            LinearLayout(viewContext).apply {
                                orientation = LinearLayout.VERTICAL
                                gravity = Gravity.CENTER
                                background =
                                    GradientDrawable().apply {
                                        setColor(Color.argb(46, 255, 255, 255))
                                        cornerRadius = 22f
                                    }
                                setPadding(18, 10, 18, 12)
                                val icon = WeatherLottieView(viewContext).apply { applyCondition(conditionCode, condition) }
                                addView(icon, LinearLayout.LayoutParams(56, 56))
                                addView(
                                    createTextView(viewContext, formatTemperature(temperature), 40f, bold = true),
                                    createRowParams(),
                                )
                            }
                        } else {
                            null
                        }

                    // A date pill built from the same pattern as the wide duotone badge, with a
                    // 26-px clock.
                    val dateCol =
                        if (showDate) {
                            FrameLayout(viewContext).apply {
                                background =
                                    GradientDrawable().apply {
                                        setColor(Color.argb(46, 255, 255, 255))
                                        cornerRadius = 14f
                                    }
                                setPadding(16, 7, 16, 7)
                                addView(
                                    createClockView(cardContext, "M月d日 · E", 26f),
                                )
                            }
                        } else {
                            null
                        }

                    // Condition and city are joined with " · " after blank entries are removed, so
                    // a hidden city leaves no trailing separator.
                    val condColText =
                        if (showWeather) {
                            createTextView(
                                viewContext,
                                listOf(kotlin.collections.C_2.e(conditionCode, condition), if (showCity) city else "")
                                    .filter { it.isNotBlank() }
                                    .joinToString(" · "),
                                28f,
                                subtitleColor,
                            )
                        } else {
                            null
                        }

                    // Up to two rows; a row is added only if one of its halves exists.
                    val items = mutableListOf<View>()
                    if (timeCol != null || weatherCol != null) items.add(combineViews(viewContext, timeCol, weatherCol))
                    if (dateCol != null || condColText != null) items.add(combineViews(viewContext, dateCol, condColText))

                    parent.addView(
                        LinearLayout(viewContext).apply {
                            orientation = LinearLayout.VERTICAL
                            setPadding(32, 22, 32, 22)
                            // The first row gets weight 1.9 against 1 for the second. With both
                            // rows, the first takes 1.9 / 2.9, about 66% of the height; a single
                            // row fills the whole height.
                            items.forEachIndexed { index, v ->
                                val weight = if (index == 0) 1.9f else 1f
                                addView(v, LinearLayout.LayoutParams(-1, 0, weight))
                            }
                        },
                        FrameLayout.LayoutParams(-1, -1),
                    )
                    return
                }

                "time_first_left" -> {
                    // ================= 醒目 · 左时间右天气 =================
                    buildFallbackLayout(cardContext, true)
                    return
                }

                "flip_clock" -> {
                    // ================= 拟物 · 机械翻页钟 =================
                    val timeDateRow =
                        LinearLayout(viewContext).apply {
                            // The column centers its content vertically, with 32 px of side
                            // padding.
                            orientation = LinearLayout.VERTICAL
                            gravity = Gravity.CENTER_VERTICAL
                            setPadding(32, 0, 32, 0)
                            if (showTime) {
                                // Compact flip cards are a fixed 170 x 150 px with 100-px digits,
                                // and are not scaled by sizeKey.
                                val cardWidth = 170
                                val cardHeight = 150
                                val timeRow =
                                    LinearLayout(viewContext).apply {
                                        orientation = LinearLayout.HORIZONTAL
                                        gravity = Gravity.CENTER
                                        // The hour and minute flip cards get the same arguments
                                        // apart from their pattern, so they render alike.
                                        addView(FlipDigitCardView(viewContext, "HH", clock, cardWidth, cardHeight, 100f, 14f, true), LinearLayout.LayoutParams(cardWidth, cardHeight))
                                        addView(
                                            createTextView(viewContext, ":", 56f, Color.argb(180, 255, 255, 255), true),
                                            createRowParams().apply {
                                                leftMargin = 14
                                                rightMargin = 14
                                                bottomMargin = 8
                                            },
                                        )
                                        addView(FlipDigitCardView(viewContext, "mm", clock, cardWidth, cardHeight, 100f, 14f, true), LinearLayout.LayoutParams(cardWidth, cardHeight))
                                    }
                                addView(timeRow, LinearLayout.LayoutParams(-1, -2))
                            }

                            // The date is a single month-day-weekday line at 28 px.
                            val dateRow = if (showDate) createClockView(cardContext, "M月d日 E", 28f) else null
                            val weatherRow =
                                if (showWeather) {
                                    LinearLayout(viewContext).apply {
                                        orientation = LinearLayout.HORIZONTAL
                                        gravity = Gravity.CENTER_VERTICAL
                                        addView(WeatherLottieView(viewContext).apply { applyCondition(conditionCode, condition) }, LinearLayout.LayoutParams(36, 36).apply { rightMargin = 8 })
                                        // Temperature and city are joined with " · " after blanks
                                        // are removed; a blank reading still shows "--°C" from
                                        // formatTemperature.
                                        val txtStr = listOf(formatTemperature(temperature), if (showCity) city else "").filter { it.isNotBlank() }.joinToString(" · ")
                                        addView(createTextView(viewContext, txtStr, 28f), createRowParams())
                                    }
                                } else {
                                    null
                                }

                            if (dateRow != null || weatherRow != null) {
                                // The 32-px gap appears only when flip cards sit above. Date and
                                // weather share one row, with weather at the end edge.
                                addView(combineViews(viewContext, dateRow, weatherRow), LinearLayout.LayoutParams(-1, -2).apply { topMargin = if (showTime) 32 else 0 })
                            }
                        }
                    parent.addView(timeDateRow, FrameLayout.LayoutParams(-1, -1))
                    return
                }

                "split_capsule" -> {
                    // ================= 原子 · 分体双胶囊 =================
                    val capsules =
                        LinearLayout(viewContext).apply {
                            orientation = LinearLayout.VERTICAL
                            setPadding(16, 16, 16, 16)
                            // Counts the capsules already added, so only a second capsule gets the
                            // 12-px gap above it.
                            var addedCount = 0
                            if (showTime || showDate) {
                                // The time capsule is dark and holds an 86-px bold clock plus the
                                // date column.
                                val capsuleDark =
                                    createCapsuleCell(
                                        cardContext,
                                        true,
                                        if (showTime) createClockView(cardContext, "HH:mm", 86f, bold = true) else null,
                                        buildDateRow(cardContext),
                                    )
                                addView(
                                    capsuleDark,
                                    LinearLayout.LayoutParams(-1, 0, 1f),
                                )
                                addedCount++
                            }
                            if (showWeather) {
                                val capsuleLight = createCapsuleCell(cardContext, false, buildWeatherIconRow(cardContext), buildTemperatureRow(cardContext))
                                val itemParams =
                                    LinearLayout.LayoutParams(-1, 0, 1f).apply {
                                        // Both capsules have weight 1, so they split the height
                                        // equally, or a single capsule fills it.
                                        topMargin = if (addedCount > 0) 12 else 0
                                    }
                                addView(capsuleLight, itemParams)
                            }
                        }
                    parent.addView(capsules, FrameLayout.LayoutParams(-1, -1))
                    return
                }
            }
            // Reached for compact ids without a branch: the weather row is placed above the time
            // row.
            buildFallbackLayout(cardContext, false)
        } else {
            // Wide path, which also covers the light, glass, plain_float and chinese_calendar
            // families at any width. Ids not matched below get buildDefaultLayout.
            when (layoutId) {
                "ios_duotone" -> {
                    // The wide duotone card delegates completely; the compact duotone branch above
                    // is separate code.
                    buildDuotoneLayout(parent, clock, sizeKey, weather, city, showWeather, showTime, showDate, showCity)
                    return
                }

                "light_card_frosted" -> {
                    // light_card_frosted shares the light card builder but keeps the icon inside
                    // the card. Its background comes from the glass policy unless a color is set.
                    buildLightCardLayout(
                        parent,
                        clock,
                        sizeKey,
                        weather,
                        city,
                        showWeather,
                        showTime,
                        showDate,
                        showCity,
                        isTransparentPolicy,
                        true,
                    )
                    return
                }

                "glass_card" -> {
                    buildGlassCardLayout(parent, clock, sizeKey, weather, city, showWeather, showTime, showDate, showCity)
                    return
                }

                "light_card" -> {
                    // light_card uses the overhanging icon; the white text colors apply only when
                    // isTransparentPolicy is true.
                    buildLightCardLayout(parent, clock, sizeKey, weather, city, showWeather, showTime, showDate, showCity, isTransparentPolicy, false)
                    return
                }

                "analog_dial" -> {
                    // analog_dial is handled exactly like light_card.
                    buildLightCardLayout(parent, clock, sizeKey, weather, city, showWeather, showTime, showDate, showCity, isTransparentPolicy, false)
                    return
                }

                "chinese_calendar", "plain_float" -> {
                    // Both ids share one builder, which receives screenWidth to choose between
                    // narrow and wide spacing.
                    buildChineseCalendarLayout(
                        parent,
                        clock,
                        screenWidth,
                        sizeKey,
                        weather,
                        city,
                        showWeather,
                        showTime,
                        showDate,
                        showCity,
                    )
                    return
                }

                "time_first_left" -> {
                    // Mirrors buildDefaultLayout with the halves swapped: time and date on the
                    // start side, weather on the end side.
                    val hasTimeOrDate = showTime || showDate
                    val isHorizontal = showWeather && hasTimeOrDate
                    val row =
                        LinearLayout(viewContext).apply {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = if (isHorizontal) Gravity.CENTER_VERTICAL else Gravity.CENTER
                            setPadding(26, 16, 26, 16)
                        }
                    val tempStr = formatTemperature(temperature)
                    val condStr = kotlin.collections.C_2.e(conditionCode, condition)
                    // The city is appended as " · city" only when it is shown and non-blank.
                    val locStr = if (showCity && city.isNotBlank()) " · $city" else ""
                    if (hasTimeOrDate) {
                        val timeDateBox = MediaCodecFilter.createLinearLayout(viewContext, 1, Gravity.CENTER)
                        if (showTime) {
                            val timeText =
                                LiveClockTextView(
                                    viewContext,
                                    "HH:mm",
                                    scaleForScreen(sizeKey, 98f),
                                    Color.WHITE,
                                    clock,
                                    Gravity.CENTER,
                                ).apply {
                                    typeface = Typeface.create("sans-serif", Typeface.BOLD)
                                    setIncludeFontPadding(false)
                                }
                            timeDateBox.addView(timeText)
                        }
                        if (showDate) {
                            val dateText =
                                LiveClockTextView(
                                    viewContext,
                                    "M月d日 E",
                                    scaleForScreen(sizeKey, 30f),
                                    Color.argb(215, 255, 255, 255),
                                    clock,
                                    Gravity.CENTER,
                                ).apply {
                                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                                    setIncludeFontPadding(false)
                                    setPadding(0, 8, 0, 0)
                                }
                            timeDateBox.addView(dateText)
                        }
                        // Weight 1 when horizontal gives both halves equal shares around the fixed
                        // spacer.
                        row.addView(timeDateBox, if (isHorizontal) LinearLayout.LayoutParams(0, -2, 1f) else LinearLayout.LayoutParams(-1, -2))
                    }
                    if (isHorizontal) {
                        // The same 42-px gap as the default layout.
                        row.addView(View(viewContext), LinearLayout.LayoutParams(42, 1))
                    }
                    if (showWeather) {
                        val weatherBox = MediaCodecFilter.createLinearLayout(viewContext, 0, Gravity.CENTER)
                        val weatherIconSize = scaleForScreen(sizeKey, 112f).toInt()
                        val weatherIcon = WeatherLottieView(viewContext).apply { applyCondition(conditionCode, condition) }
                        weatherBox.addView(weatherIcon, LinearLayout.LayoutParams(weatherIconSize, weatherIconSize).apply { marginEnd = 16 })
                        val weatherTextBox =
                            LinearLayout(viewContext).apply {
                                orientation = LinearLayout.VERTICAL
                                gravity = Gravity.CENTER
                            }
                        val tempText =
                            TextView(viewContext).apply {
                                text = tempStr
                                setTextColor(Color.WHITE)
                                setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleForScreen(sizeKey, 82f))
                                typeface = Typeface.create("sans-serif", Typeface.BOLD)
                                setIncludeFontPadding(false)
                            }
                        // The 82-px temperature is padded to the 98-px clock's height only when
                        // the clock sits beside it.
                        if (isHorizontal && showTime) {
                            adjustPaddingForFont(tempText, scaleForScreen(sizeKey, 98f))
                        }
                        weatherTextBox.addView(tempText)
                        val condText =
                            TextView(viewContext).apply {
                                text = condStr + locStr
                                setTextColor(Color.argb(225, 255, 255, 255))
                                setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleForScreen(sizeKey, 30f))
                                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                                setIncludeFontPadding(false)
                                isSingleLine = true
                                maxLines = 1
                                ellipsize = TextUtils.TruncateAt.END
                                setPadding(0, 8, 0, 0)
                            }
                        weatherTextBox.addView(condText)
                        weatherBox.addView(weatherTextBox)
                        row.addView(weatherBox, if (isHorizontal) LinearLayout.LayoutParams(0, -2, 1f) else LinearLayout.LayoutParams(-1, -2))
                    }
                    parent.addView(row, FrameLayout.LayoutParams(-1, -1))
                    return
                }

                "flip_clock" -> {
                    // Wide flip layout: flip cards sized from sizeKey on the start side, and
                    // weather with a vertically aligned icon and temperature on the end side.
                    val hasTimeOrDate = showTime || showDate
                    val isHorizontal = showWeather && hasTimeOrDate
                    // sizeKey 250 gives 146. Anything at or below 224 hits the 120 floor, and
                    // anything at 280 or above hits the 176 ceiling.
                    val cardHeight = (sizeKey - 104).coerceIn(120, 176)
                    val row =
                        LinearLayout(viewContext).apply {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = if (isHorizontal) Gravity.CENTER_VERTICAL else Gravity.CENTER
                            setPadding(36, 8, 24, 8)
                        }
                    val tempStr = formatTemperature(temperature)
                    val condStr = kotlin.collections.C_2.e(conditionCode, condition)
                    val locStr = if (showCity && city.isNotBlank()) " · $city" else ""
                    if (hasTimeOrDate) {
                        val timeDateBox = MediaCodecFilter.createLinearLayout(viewContext, 1, Gravity.CENTER)
                        if (showTime) {
                            val timeRow = MediaCodecFilter.createLinearLayout(viewContext, 0, Gravity.CENTER)
                            // Width and digit size keep the 162:176 and 114:176 proportions.
                            // Height 146 gives width 146*162/176 = 134 after integer division and
                            // digits of about 94.6 px; height 176 gives 162 and 114.
                            val cardWidth = cardHeight * 162 / 176
                            val digitSize = cardHeight * 114f / 176f
                            val hourCard = FlipDigitCardView(viewContext, "HH", clock, cardWidth, cardHeight, digitSize, 14f, true)
                            val minuteCard = FlipDigitCardView(viewContext, "mm", clock, cardWidth, cardHeight, digitSize, 14f, true)
                            val colon =
                                TextView(viewContext).apply {
                                    text = ":"
                                    setTextColor(Color.argb(180, 255, 255, 255))
                                    setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleForScreen(sizeKey, 60f))
                                    typeface = Typeface.DEFAULT_BOLD
                                    gravity = Gravity.CENTER
                                    setIncludeFontPadding(false)
                                    setPadding(4, 0, 4, 8)
                                }
                            timeRow.addView(hourCard, LinearLayout.LayoutParams(cardWidth, cardHeight))
                            timeRow.addView(colon, LinearLayout.LayoutParams(-2, -2))
                            timeRow.addView(minuteCard, LinearLayout.LayoutParams(cardWidth, cardHeight))
                            timeDateBox.addView(timeRow, LinearLayout.LayoutParams(-2, -2))
                        }
                        if (showDate) {
                            val dateText =
                                LiveClockTextView(
                                    viewContext,
                                    "M月d日 E",
                                    scaleForScreen(sizeKey, 30f),
                                    Color.argb(215, 255, 255, 255),
                                    clock,
                                    Gravity.CENTER,
                                ).apply {
                                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                                    setIncludeFontPadding(false)
                                    setPadding(0, 16, 0, 0)
                                }
                            timeDateBox.addView(dateText)
                        }
                        // Unlike the other wide layouts, the time block wraps its content, and
                        // only the weather side is weighted, taking the remaining width.
                        row.addView(timeDateBox, if (isHorizontal) LinearLayout.LayoutParams(-2, -2) else LinearLayout.LayoutParams(-1, -2))
                    }
                    if (isHorizontal) {
                        // A narrower 24-px gap, since the flip cards are already wide.
                        row.addView(View(viewContext), LinearLayout.LayoutParams(24, 1))
                    }
                    if (showWeather) {
                        val weatherBox = LinearLayout(viewContext).apply { orientation = LinearLayout.HORIZONTAL; gravity = if (isHorizontal) Gravity.START or Gravity.CENTER_VERTICAL else Gravity.CENTER }
                        val weatherIcon = WeatherLottieView(viewContext).apply { applyCondition(conditionCode, condition) }
                        weatherBox.addView(
                            weatherIcon,
                            LinearLayout
                                .LayoutParams(96, 96)
                                .apply {
                                    marginEnd = 12
                                    // Centers the 96-px icon against the flip cards by hand:
                                    // height 146 gives (146-96)/2 = 25 px of top margin.
                                    if (isHorizontal && showTime) {
                                        gravity = Gravity.TOP
                                        topMargin = (cardHeight - 96) / 2
                                        if (topMargin < 0) topMargin = 0
                                    }
                                },
                        )
                        val weatherTextBox =
                            LinearLayout(viewContext).apply {
                                orientation = LinearLayout.VERTICAL
                                gravity = Gravity.CENTER
                            }
                        val tempText =
                            TextView(viewContext).apply {
                                text = tempStr
                                setTextColor(Color.WHITE)
                                setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleForScreen(sizeKey, 82f))
                                typeface = Typeface.create("sans-serif", Typeface.BOLD)
                                setIncludeFontPadding(false)
                                if (isHorizontal && showTime) {
                                    // A minimum height equal to the card height, with the text
                                    // vertically centered, makes the temperature line up with the
                                    // flip cards.
                                    minHeight = cardHeight
                                    gravity = Gravity.CENTER_VERTICAL
                                }
                            }
                        weatherTextBox.addView(tempText)
                        val condText =
                            TextView(viewContext).apply {
                                text = condStr + locStr
                                setTextColor(Color.argb(225, 255, 255, 255))
                                setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleForScreen(sizeKey, 28f))
                                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                                setIncludeFontPadding(false)
                                isSingleLine = true
                                maxLines = 1
                                ellipsize = TextUtils.TruncateAt.END
                                // The condition gets 18 px of top padding beside the flip cards
                                // and 6 px otherwise.
                                setPadding(0, if (isHorizontal && showTime) 18 else 6, 0, 0)
                            }
                        weatherTextBox.addView(condText)
                        weatherBox.addView(weatherTextBox)
                        row.addView(weatherBox, if (isHorizontal) LinearLayout.LayoutParams(0, -2, 1f) else LinearLayout.LayoutParams(-1, -2))
                    }
                    parent.addView(row, FrameLayout.LayoutParams(-1, -1))
                    return
                }

                "split_capsule" -> {
                    // Wide capsule layout: a dark capsule with the time and date, and a light
                    // capsule with the temperature, icon, condition and city, side by side at full
                    // height.
                    val hasTimeOrDate = showTime || showDate
                    val isHorizontal = showWeather && hasTimeOrDate
                    val row =
                        LinearLayout(viewContext).apply {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = if (isHorizontal) Gravity.CENTER_VERTICAL else Gravity.CENTER
                            // Vertical padding is 8 px on small screens and 12 px otherwise.
                            setPadding(18, if (isSmallScreen(sizeKey)) 8 else 12, 18, if (isSmallScreen(sizeKey)) 8 else 12)
                        }
                    val tempStr = formatTemperature(temperature)
                    val condStr = kotlin.collections.C_2.e(conditionCode, condition)
                    // With the city shown but blank, a fixed city label is appended instead of the
                    // real one; with the city hidden, nothing is appended.
                    val appendCity =
                        if (!showCity) {
                            ""
                        } else if (city.isBlank()) {
                            " · 北京"
                        } else {
                            " · $city"
                        }
                    if (hasTimeOrDate) {
                        // The dark capsule (alpha 175 near-black, 24-px corners) holds the 98-px
                        // clock and the date line.
                        val timeCapsule =
                            MediaCodecFilter.createLinearLayout(viewContext, 1, Gravity.CENTER).apply {
                                background =
                                    GradientDrawable().apply {
                                        setColor(Color.argb(175, 18, 20, 26))
                                        cornerRadius = 24f
                                    }
                                setPadding(26, 18, 26, 18)
                            }
                        if (showTime) {
                            timeCapsule.addView(
                                LiveClockTextView(viewContext, "HH:mm", scaleForScreen(sizeKey, 98f), Color.WHITE, clock, Gravity.START or Gravity.CENTER_VERTICAL).apply {
                                    typeface = Typeface.create("sans-serif", Typeface.BOLD)
                                    setIncludeFontPadding(false)
                                },
                            )
                        }
                        if (showDate) {
                            val dateWeekRow = MediaCodecFilter.createLinearLayout(viewContext, 0, Gravity.CENTER_VERTICAL)
                            val dateText =
                                LiveClockTextView(
                                    viewContext,
                                    "M月d日 E",
                                    scaleForScreen(sizeKey, 30f),
                                    Color.argb(225, 255, 255, 255),
                                    clock,
                                    Gravity.START or Gravity.CENTER_VERTICAL,
                                ).apply {
                                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                                    setIncludeFontPadding(false)
                                }
                            dateWeekRow.addView(dateText)
                            timeCapsule.addView(dateWeekRow, LinearLayout.LayoutParams(-2, -2).apply { topMargin = if (showTime) 14 else 0 })
                        }
                        // Side by side, each capsule takes weight 1 with 8 px facing margins. A
                        // lone capsule wraps its width and is centered, and it always fills the
                        // row's height.
                        val timeParams: LinearLayout.LayoutParams
                        if (isHorizontal) {
                            timeParams = LinearLayout.LayoutParams(0, -1, 1f)
                            timeParams.marginEnd = 8
                        } else {
                            timeParams = LinearLayout.LayoutParams(-2, -1)
                            timeParams.gravity = Gravity.CENTER
                        }
                        row.addView(timeCapsule, timeParams)
                    }
                    if (showWeather) {
                        val weatherCapsule =
                            MediaCodecFilter.createLinearLayout(viewContext, 1, Gravity.CENTER).apply {
                                background =
                                    GradientDrawable().apply {
                                        setColor(Color.argb(75, 255, 255, 255))
                                        cornerRadius = 24f
                                    }
                                setPadding(24, 18, 24, 18)
                            }
                        val tempRow = MediaCodecFilter.createLinearLayout(viewContext, 0, Gravity.CENTER_VERTICAL)
                        val bigTemp =
                            TextView(viewContext).apply {
                                text = tempStr
                                setTextColor(Color.WHITE)
                                setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleForScreen(sizeKey, 82f))
                                typeface = Typeface.create("sans-serif", Typeface.BOLD)
                                setIncludeFontPadding(false)
                                // The temperature is padded to the 98-px clock's height whenever
                                // the time is shown, even when the two capsules are not side by
                                // side.
                                if (showTime) {
                                    adjustPaddingForFont(this, scaleForScreen(sizeKey, 98f))
                                }
                            }
                        tempRow.addView(bigTemp)
                        // A 14-px gap separates the temperature from the icon that follows it.
                        tempRow.addView(View(viewContext), LinearLayout.LayoutParams(14, 0))

                        // The icon is 112 px, or 98 on small screens, and sits after the
                        // temperature, unlike the other wide layouts.
                        val weatherIconSize = scaleForScreen(sizeKey, 112f).toInt()
                        val icon = WeatherLottieView(viewContext).apply { applyCondition(conditionCode, condition) }
                        tempRow.addView(icon, LinearLayout.LayoutParams(weatherIconSize, weatherIconSize))
                        weatherCapsule.addView(tempRow, LinearLayout.LayoutParams(-2, -2))

                        val cityText =
                            TextView(viewContext).apply {
                                text = condStr + appendCity
                                setTextColor(Color.argb(235, 255, 255, 255))
                                setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleForScreen(sizeKey, 30f))
                                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                                setIncludeFontPadding(false)
                                isSingleLine = true
                                maxLines = 1
                                ellipsize = TextUtils.TruncateAt.END
                            }
                        weatherCapsule.addView(
                            cityText,
                            createRowParams().apply {
                                topMargin = 14
                            },
                        )
                        // Same rule as the time capsule, with the 8-px margin on the start side.
                        val cityParams: LinearLayout.LayoutParams
                        if (isHorizontal) {
                            cityParams = LinearLayout.LayoutParams(0, -1, 1f)
                            cityParams.marginStart = 8
                        } else {
                            cityParams = LinearLayout.LayoutParams(-2, -1)
                            cityParams.gravity = Gravity.CENTER
                        }
                        row.addView(weatherCapsule, cityParams)
                    }
                    parent.addView(row, FrameLayout.LayoutParams(-1, -1))
                    return
                }

                "cyber_hud" -> {
                    // cyber_hud reuses the glass card builder, and isGlassLayout already gives it
                    // the frosted background.
                    buildGlassCardLayout(parent, clock, sizeKey, weather, city, showWeather, showTime, showDate, showCity)
                    return
                }
            }
            // Every other wide id, including classic_weather_left and unknown ids, ends here with
            // weather on the start side and time on the end side.
            buildDefaultLayout(parent, clock, sizeKey, weather, city, showWeather, showTime, showDate, showCity)
        }
    }
}
