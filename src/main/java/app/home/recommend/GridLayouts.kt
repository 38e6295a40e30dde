/*
 * Layouts that lay their tiles out as one plain grid: the hex cards (home_hex_0..5 in two rows of
 * three) and the lingdong matrix (a live weather-clock card beside the home_slot_N app tiles);
 * also the focus carousel, which ActiveSessionInfo builds.
 */
package app.home.recommend

import android.view.View
import com.sydavex.launcher.domain.LauncherSlotIds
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

/**
 * The lingdong matrix: a weather-clock card on the left and, on its right, the app matrix of
 * home_slot_N tiles, five to a row, each bound to shortcut slot 300 + N as MinimalLayoutSpec binds
 * its dock cards. A tile shows for each of the desktop's home_slot_ entries and each slot of
 * LINGDONG_MATRIX_SLOTS that holds a stored app, up to the last of them.
 */
object HomeSlotRow : RecommendationLayout {
    override fun getRecommendKey(): String? = "home_weather_clock"

    override fun resolveStoredKey(storedKey: String): String =
        if (storedKey.startsWith("home_slot_")) storedKey else "home_weather_clock"

    private fun tileCount(host: HomeRecommendationBinder): Int =
        LauncherSlotIds.LINGDONG_MATRIX_SLOTS.lastOrNull {
            host.findSlotByKey("home_slot_${it - 300}") != null || host.preferences.getShortcutPackage(it, host.desktopState.activeTemplateId) != null
        }?.let { it - 299 } ?: 0

    override fun build(host: HomeRecommendationBinder) {
        val weather = host.loadWeatherInfo()
        host.createFocusTile("home_weather_clock", "WEATHER_CLOCK", 96, 144, 724, 556) {
            CardLayoutBuilder.applyLayout(this, host, host.findSlotByKey("home_weather_clock"), 724, 556, weather)
            setOnClickListener { host.activity.showWeatherCityPicker("home_weather_clock") }
        }
        for (n in 0 until tileCount(host)) {
            val key = "home_slot_$n"
            val card = MinimalLayoutSpec.buildCard(MinimalLayoutSpec, host, key, 300 + n, 862 + (n % 5) * 196, 136 + (n / 5) * 234)
            MinimalLayoutSpec.bindSlot(host, 300 + n, key, card, true)
        }
    }

    override fun bindFocus(host: HomeRecommendationBinder) {
        val count = tileCount(host)
        host.remapSlot(View.FOCUS_UP, "home_weather_clock", "home_top_0")
        host.bindSlotView("home_weather_clock", View.FOCUS_LEFT, true)
        host.bindSlotView("home_weather_clock", View.FOCUS_DOWN, true)
        if (count > 0) host.remapSlot(View.FOCUS_RIGHT, "home_weather_clock", "home_slot_0")
        for (n in 0 until count) {
            val key = "home_slot_$n"
            host.remapSlot(View.FOCUS_LEFT, key, if (n % 5 == 0) "home_weather_clock" else "home_slot_${n - 1}")
            if (n % 5 < 4 && n + 1 < count) host.remapSlot(View.FOCUS_RIGHT, key, "home_slot_${n + 1}") else host.bindSlotView(key, View.FOCUS_RIGHT, true)
            host.remapSlot(View.FOCUS_UP, key, if (n < 5) "home_top_0" else "home_slot_${n - 5}")
            if (n + 5 < count) host.remapSlot(View.FOCUS_DOWN, key, "home_slot_${n + 5}") else host.bindSlotView(key, View.FOCUS_DOWN, true)
        }
        host.addTopRowDefaults("home_weather_clock")
    }
}

/** The ambient weather themes: the classic hero with the weather-clock card (when the desktop defines it) above the two recommendations. */
internal object AmbientWeatherLayout : TopCardSection()
