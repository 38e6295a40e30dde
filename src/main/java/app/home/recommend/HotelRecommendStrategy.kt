/*
 * Sets up the hotel home layout. It chooses which configured slot supplies hotel data and places
 * the info card and the hero tile side by side. It wires D-pad focus between the two tiles, the
 * row above and the slot row below, and folds stored slot keys onto the two tile keys. Both
 * applyLayout and showHotelCards call pickHeroInfo, so the focus map and the card positions follow
 * the same hotelCardAlign value.
 */
package app.home.recommend

import android.view.View
import app.desktop.DesktopSlotItem
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder

// ══════════════════════════════════════════════════════════════
//  酒店推荐策略
// ══════════════════════════════════════════════════════════════

object HotelRecommendStrategy : HomeOpsBinding {
    override fun getRecommendKey(): String? = "home_hero"

    /**
     * A slot counts as a placeholder when it is null, when all five hotel fields are blank, or
     * when every filled field equals its built-in sample text. For example, a slot with only the
     * sample welcome title is a placeholder, but a slot with only a custom Wi-Fi password is not.
     */
    fun isPlaceholder(info: DesktopSlotItem?): Boolean {
        if (info == null) return true
        val wt = info.hotelWelcomeTitle
        val rs = info.hotelRoomSubtitle
        val ws = info.hotelWifiSsid
        val wp = info.hotelWifiPassword
        val fd = info.hotelFrontDeskPhone
        if (wt.isBlank() && rs.isBlank() && ws.isBlank() &&
            wp.isBlank() && fd.isBlank()) return true
        // 任一字段填了非默认内容即不算占位
        return !((!wt.isBlank() && wt != "欢迎下榻尊享客房")
                || (!rs.isBlank() && rs != "8088 贵宾房 · 祝您入住愉快")
                || (!ws.isBlank() && ws != "VIP-GUEST-5G")
                || (!wp.isBlank() && wp != "88888888")
                || (!fd.isBlank() && fd != "直拨 0#"))
    }

    fun pickHeroInfo(host: HomeRecommendationBinder): DesktopSlotItem? {
        val top = host.findSlotByKey("home_recommend_top")
        val hotel = host.findSlotByKey("hotel_info")
        val hero = host.findSlotByKey("home_hero")
        // Candidates are tried in the order top, hotel, hero, and the first non-placeholder wins.
        listOf(top, hotel, hero).firstOrNull { !isPlaceholder(it) }?.let { return it }
        // As a fallback, the first slot with any of four fields filled is used, even if those
        // fields hold sample text. A Wi-Fi password alone does not qualify here.
        listOf(top, hotel, hero).firstOrNull {
            it != null && (!it.hotelWelcomeTitle.isBlank() || !it.hotelRoomSubtitle.isBlank()
                || !it.hotelWifiSsid.isBlank() || !it.hotelFrontDeskPhone.isBlank())
        }?.let { return it }
        // As a last resort, the first non-null slot is returned, or null if none of the three
        // exists.
        return top ?: hotel ?: hero
    }

    override fun bindFocus(host: HomeRecommendationBinder) {
        val heroInfo = pickHeroInfo(host)
        // Any value other than exactly "right", including a null heroInfo, selects the layout with
        // the info card on the left.
        if (heroInfo?.hotelCardAlign != "right") {
            host.remapSlot(View.FOCUS_UP, "home_recommend_top", "home_top_0")
            host.remapSlot(View.FOCUS_RIGHT, "home_recommend_top", "home_hero")
            host.remapSlot(View.FOCUS_DOWN, "home_recommend_top", "home_slot_0")
            host.bindSlotView("home_recommend_top", View.FOCUS_LEFT, true)
            host.remapSlot(View.FOCUS_UP, "home_hero", "home_top_0")
            host.remapSlot(View.FOCUS_LEFT, "home_hero", "home_recommend_top")
            host.remapSlot(View.FOCUS_DOWN, "home_hero", "home_slot_2")
            host.bindSlotView("home_hero", View.FOCUS_RIGHT, true)
            val allAppsKey = host.resolveAllAppsKey()
            // In this layout, bottom slots 0–1 move up to the info card and slots 2–5 move up to
            // the hero tile.
            for (i in 0 until 2) {
                host.remapSlot(View.FOCUS_UP, "home_slot_$i", "home_recommend_top")
            }
            for (i in 2 until 6) {
                host.remapSlot(View.FOCUS_UP, "home_slot_$i", "home_hero")
            }
            host.remapSlot(View.FOCUS_UP, allAppsKey, "home_hero")
            val ratio = 20
            host.addTopRowDefaults("home_hero", "home_recommend_top", null, allAppsKey)
        } else {
            host.remapSlot(View.FOCUS_UP, "home_hero", "home_top_0")
            host.remapSlot(View.FOCUS_RIGHT, "home_hero", "home_recommend_top")
            host.remapSlot(View.FOCUS_DOWN, "home_hero", "home_slot_0")
            host.bindSlotView("home_hero", View.FOCUS_LEFT, true)
            host.remapSlot(View.FOCUS_UP, "home_recommend_top", "home_top_0")
            host.remapSlot(View.FOCUS_LEFT, "home_recommend_top", "home_hero")
            host.remapSlot(View.FOCUS_DOWN, "home_recommend_top", "home_slot_5")
            host.bindSlotView("home_recommend_top", View.FOCUS_RIGHT, true)
            val allAppsKey = host.resolveAllAppsKey()
            // In the right layout, bottom slots 0–4 move up to the hero tile and slot 5 moves up
            // to the info card, matching its FOCUS_DOWN target.
            for (i in 0 until 5) {
                host.remapSlot(View.FOCUS_UP, "home_slot_$i", "home_hero")
            }
            host.remapSlot(View.FOCUS_UP,
                "home_slot_5", "home_recommend_top")
            host.remapSlot(View.FOCUS_UP, allAppsKey,
                "home_recommend_top")
            val ratio = 20
            host.addTopRowDefaults("home_recommend_top", "home_hero", null, allAppsKey)
        }
    }

    /**
     * Aliases fold onto the two tile keys. For example, "hotel_info" and "home_recommend_2" both
     * become "home_recommend_top", while "home_hero" and unrelated keys pass through unchanged.
     */
    override fun resolveStoredKey(storedKey: String): String = when (storedKey) {
        "home_hero" -> "home_hero"
        "home_recommend_top", "hotel_info" -> "home_recommend_top"
        else -> if (storedKey.startsWith("home_recommend_")) "home_recommend_top" else storedKey
    }

    override fun build(host: HomeRecommendationBinder) {
        val heroInfo = pickHeroInfo(host)
        val isRightAlign = heroInfo?.hotelCardAlign == "right"
        // The cards swap sides. On the left, the info card spans 96–528 and the hero 568–1824. On
        // the right, the hero spans 96–1352 and the info card 1392–1824, so there is a 40-unit gap
        // either way.
        val heroLeft = if (isRightAlign) 96 else 568
        host.card(
            slotKey = "home_recommend_top",
            slotLabel = "HOTEL_RECOMMENDATIONS",
            left = if (isRightAlign) 1392 else 96, top = 144, width = 432, height = 556,
            focusScale = 1.04f,
        ) {
            RecommendCards.buildCard(this, host, heroInfo)
            // A click opens what the same heroInfo that built the card points at.
            setOnClickListener { host.launchKey("home_recommend_top", heroInfo, null, heroInfo?.packageName.orEmpty(), heroInfo?.title.orEmpty()) }
        }
        host.createTileWithDefaults(
            "home_hero",
            "HOTEL_RECOMMENDATIONS",
            heroLeft, 144, 1256, 556,
            "精彩电视与客房影音",
            "超清大片点播 · 卫视高清直播",
            focusScale = 1.04f,
        )
    }

}
