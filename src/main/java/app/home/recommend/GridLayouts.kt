/*
 * Layouts that lay their tiles out as one plain grid: the hex cards (home_hex_0..5 in two rows of
 * three) and the weather matrix row (a live weather-clock card beside a 2×2 block of
 * recommendations); also the focus carousel, which ActiveSessionInfo builds.
 */
package app.home.recommend

import android.view.View
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder

/** Tiles given as (key, x, y, width, height); D-pad links follow their positions. */
abstract class GridLayout(private val zone: String, private val tiles: List<List<Any>>) : RecommendationLayout {
    private val keys get() = tiles.map { it[0] as String }

    override fun getRecommendKey(): String? = keys.first()

    override fun resolveStoredKey(storedKey: String): String {
        if (storedKey in keys) return storedKey
        val groups = listOf(RecommendSlotRegistry.heroKeys, RecommendSlotRegistry.topKeys, RecommendSlotRegistry.leftKeys)
        val group = groups.indexOfFirst { storedKey in it }
        return keys.getOrElse(group) { keys.first() }
    }

    override fun build(host: HomeRecommendationBinder) {
        for (t in tiles) host.createTileWithDefaults(t[0] as String, zone, t[1] as Int, t[2] as Int, t[3] as Int, t[4] as Int)
    }

    override fun bindFocus(host: HomeRecommendationBinder) {
        fun cx(t: List<Any>) = (t[1] as Int) + (t[3] as Int) / 2
        fun cy(t: List<Any>) = (t[2] as Int) + (t[4] as Int) / 2
        for (t in tiles) {
            val key = t[0] as String
            val right = tiles.filter { (it[1] as Int) >= (t[1] as Int) + (t[3] as Int) }.minByOrNull { kotlin.math.abs(cy(it) - cy(t)) * 4 + (it[1] as Int) }
            val left = tiles.filter { (it[1] as Int) + (it[3] as Int) <= (t[1] as Int) }.minByOrNull { kotlin.math.abs(cy(it) - cy(t)) * 4 - (it[1] as Int) }
            val down = tiles.filter { (it[2] as Int) >= (t[2] as Int) + (t[4] as Int) }.minByOrNull { kotlin.math.abs(cx(it) - cx(t)) }
            val up = tiles.filter { (it[2] as Int) + (it[4] as Int) <= (t[2] as Int) }.minByOrNull { kotlin.math.abs(cx(it) - cx(t)) }
            if (right != null) host.remapSlot(View.FOCUS_RIGHT, key, right[0] as String) else host.bindSlotView(key, View.FOCUS_RIGHT, true)
            if (left != null) host.remapSlot(View.FOCUS_LEFT, key, left[0] as String) else host.bindSlotView(key, View.FOCUS_LEFT, true)
            if (up != null) host.remapSlot(View.FOCUS_UP, key, up[0] as String) else host.remapSlot(View.FOCUS_UP, key, "home_top_0")
            if (down != null) host.remapSlot(View.FOCUS_DOWN, key, down[0] as String) else host.remapSlot(View.FOCUS_DOWN, key, "home_slot_0")
        }
        val bottomRow = tiles.filter { t -> tiles.none { (it[2] as Int) >= (t[2] as Int) + (t[4] as Int) } }
        for (i in 0 until 7) {
            val slotX = 96 + i * 247
            bottomRow.minByOrNull { kotlin.math.abs((it[1] as Int) + (it[3] as Int) / 2 - slotX) }?.let { host.remapSlot(View.FOCUS_UP, "home_slot_$i", it[0] as String) }
        }
        host.remapSlot(View.FOCUS_UP, host.resolveAllAppsKey(), bottomRow.last()[0] as String)
        host.addTopRowDefaults(tiles.filter { (it[2] as Int) == (tiles.first()[2] as Int) }.last()[0] as String, keys.first())
    }
}

object HexLayoutConfig : GridLayout(
    "HEX_CARDS",
    (0 until 6).map { i -> listOf("home_hex_$i", 96 + (i % 3) * 584, 144 + (i / 3) * 290, 560, 266) },
)

/** The focus carousel: three cards of the home_focus_N modules that slide under one focus ring. */
object FocusCarouselLayout : RecommendationLayout {
    override fun getRecommendKey(): String? = "home_focus_0"

    override fun resolveStoredKey(storedKey: String): String =
        if (storedKey.startsWith("home_top_") || storedKey.startsWith("home_slot_") || storedKey == "home_all_apps") storedKey else "home_focus_0"

    override fun build(host: HomeRecommendationBinder) = ActiveSessionInfo.build(host)

    override fun bindFocus(host: HomeRecommendationBinder) = ActiveSessionInfo.bindFocus(host)
}

object KidsHomeTheme : GridLayout(
    "KIDS_TOY",
    listOf(
        listOf("home_hero", 96, 144, 956, 556), listOf("home_recommend_top_left", 1100, 144, 338, 254),
        listOf("home_recommend_top_right", 1486, 144, 338, 254), listOf("home_recommend_left", 1100, 446, 338, 254),
        listOf("home_recommend_right", 1486, 446, 338, 254),
    ),
)

/** The weather matrix: a weather-clock card on the left and four recommendations on the right. */
object HomeSlotRow : GridLayout(
    "WEATHER_MATRIX",
    listOf(
        listOf("home_recommend_top_left", 844, 144, 478, 254), listOf("home_recommend_top_right", 1346, 144, 478, 254),
        listOf("home_recommend_left", 844, 446, 478, 254), listOf("home_recommend_right", 1346, 446, 478, 254),
    ),
) {
    override fun getRecommendKey(): String? = "home_weather_clock"

    override fun build(host: HomeRecommendationBinder) {
        val weather = host.loadWeatherInfo()
        host.createFocusTile("home_weather_clock", "WEATHER_CLOCK", 96, 144, 724, 556) {
            CardLayoutBuilder.applyLayout(this, host, host.findSlotByKey("home_weather_clock"), 724, 556, weather)
            setOnClickListener { host.activity.showWeatherCityPicker("home_weather_clock") }
        }
        super.build(host)
    }

    override fun bindFocus(host: HomeRecommendationBinder) {
        super.bindFocus(host)
        host.remapSlot(View.FOCUS_RIGHT, "home_weather_clock", "home_recommend_top_left")
        host.remapSlot(View.FOCUS_LEFT, "home_recommend_top_left", "home_weather_clock")
        host.remapSlot(View.FOCUS_LEFT, "home_recommend_left", "home_weather_clock")
        host.remapSlot(View.FOCUS_UP, "home_weather_clock", "home_top_0")
        host.remapSlot(View.FOCUS_DOWN, "home_weather_clock", "home_slot_0")
        host.bindSlotView("home_weather_clock", View.FOCUS_LEFT, true)
        for (i in 0 until 3) host.remapSlot(View.FOCUS_UP, "home_slot_$i", "home_weather_clock")
    }
}

/** The ambient weather themes: the classic hero with the weather-clock card (when the desktop defines it) above the two recommendations. */
internal object AmbientWeatherLayout : TopCardSection()
