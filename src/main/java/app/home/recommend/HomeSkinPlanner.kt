/*
 * Turns a JSON skin config and a list of desktop widgets into the home screen's tiles and its
 * directional focus links. The skin is parsed once, at construction, into CanvasSkin, and nested
 * card/text/focus objects win over flat root keys. visibleWidgets is first filtered with a default
 * slot lookup, then rebuilt by addAppMatrix from host slot lookups in zIndex order. tag,
 * layoutOps, mapStoredKey and findTopOffset all read visibleWidgets, so running addAppMatrix
 * before layoutOps changes which widgets get focus links. layoutOps pairs widgets, top-row keys,
 * shortcut slots and the all-apps key through the geometric search in findNeighbor.
 */
package app.home.recommend

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import app.desktop.DesktopSlotItem
import app.desktop.DesktopWidgetInstance
import app.range.MathUtils
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder
import org.json.JSONObject

/**
 * 首页皮肤布局规划器。
 */
class HomeSkinPlanner(
    skinConfigJson: String,
    val widgets: List<DesktopWidgetInstance>,
    private val slots: Map<String, DesktopSlotItem> = emptyMap(),
) : RecommendationLayout {
    /** The desktop's own slot for a key, before a host exists. */
    private fun findDefaultSlot(key: String): DesktopSlotItem? = slots[key]

    /**
     * Invalid JSON falls back to an empty object, so every field takes its default: no card color,
     * radius 20, white primary text, secondary ARGB(204, 255, 255, 255) and a null focus scale.
     */
    val skin: CanvasSkin = run {
        val root = runCatching { JSONObject(skinConfigJson) }.getOrDefault(JSONObject())
        val card = root.optJSONObject("card")
        val text = root.optJSONObject("text")
        val focus = root.optJSONObject("focus")
        // parseColor returns null for blank or unparsable text, so a bad nested background still
        // falls through to root cardColor, and cardColor stays null only when both fail.
        val cardColor = parseColor(card?.optString("background").orEmpty()) ?: parseColor(root.optString("cardColor"))
        val radius = MathUtils.clamp(
            when {
                // NaN marks a missing or non-numeric nested radius, so that case uses root
                // cardRadius (default 20). For example, card {"radius": 120} gives 120, which is
                // then handed to MathUtils.clamp with the bounds 0 and 96.
                card?.optDouble("radius", Double.NaN)?.let { !it.isNaN() } == true -> card?.optDouble("radius", Double.NaN)!!
                else -> root.optDouble("cardRadius", 20.0)
            }.toFloat(), 0f, 96f,
        )
        // Text colors resolve in three steps: nested text object, then root key, then a fixed
        // fallback, so they are never null.
        val primary = parseColor(text?.optString("primary").orEmpty()) ?: parseColor(root.optString("primaryTextColor")) ?: Color.WHITE
        val secondary =
            parseColor(text?.optString("secondary").orEmpty())
                ?: parseColor(root.optString("secondaryTextColor"))
                ?: Color.argb(204, 255, 255, 255)
        // focusScale stays null when neither focus.scale nor root focusScale is a number.
        // Otherwise the value is handed to MathUtils.clamp with the bounds 1.0 and 1.25, so for
        // example 1.4 is bounded to the top of that range.
        val focusScale =
            when {
                focus?.optDouble("scale", Double.NaN)
                    ?.let {
                        !it.isNaN()
                    } == true ->
                    focus?.optDouble("scale", Double.NaN)
                else -> root.optDouble("focusScale", Double.NaN).let { if (it.isNaN()) null else it }
            }?.toFloat()?.let { value -> MathUtils.clamp(value, 1.0f, 1.25f) }
        CanvasSkin(cardColor, radius, primary, secondary, focusScale = focusScale)
    }

    /**
     * Initial list excludes the top bar and the shortcut bar and checks weather clocks against
     * findDefaultSlot; addAppMatrix later replaces the whole list.
     */
    var visibleWidgets: ArrayList<DesktopWidgetInstance> = run {
        widgets.asSequence()
            .filter { it.widgetType != "topbar" && it.widgetType != "shortcut_bar" }
            .filter { isWeatherClockVisible(it, ::findDefaultSlot) }
            .toCollection(ArrayList())
    }

    /**
     * focusColor -1 is opaque white as an ARGB int. A null focusScale is passed on to the tile
     * builders unchanged, except for focus_carousel, which treats it as 1.0.
     */
    data class CanvasSkin(
        val cardColor: Int?,
        val cardRadius: Float,
        val primaryTextColor: Int,
        val secondaryTextColor: Int,
        val focusColor: Int = -1,
        val focusWidth: Float = 6f,
        val focusScale: Float?,
    )

    /**
     * Anchor key is the topmost, then leftmost, visible widget that is not a weather clock. If
     * every visible widget is a weather clock, the topmost-leftmost of those is used; with nothing
     * visible, it is "home_slot_0" when a shortcut bar exists, else null. For example, widgets at
     * (x=100, y=200) and (x=50, y=200) give the x=50 one.
     */
    val tag: String?
        get() = visibleWidgets.asSequence()
            .filter { it.widgetType != "weather_clock" }
            .sortedWith(compareBy<DesktopWidgetInstance> { it.y }.thenBy { it.x })
            .firstOrNull()
            ?.instanceId
            ?: visibleWidgets.minWithOrNull(compareBy<DesktopWidgetInstance> { it.y }.thenBy { it.x })?.instanceId
            ?: widgets.firstOrNull { it.widgetType == "shortcut_bar" }?.let { "home_slot_0" }

    override fun getRecommendKey(): String? = tag

    override fun bindFocus(host: HomeRecommendationBinder) {
        val recommendWidgets = visibleWidgets
        val shortcutBars = widgets.firstOrNull { it.widgetType == "shortcut_bar" }
        // Capacity is count (default 7) plus one when allowAdd is exactly Boolean true, handed to
        // MathUtils.clamp with bounds 0 and 7. For example, count 3 with allowAdd gives 4, count 7
        // with allowAdd gives 8 before the bounds, and no shortcut bar gives 0.
        val shortcutCapacity =
            shortcutBars?.let {
                val configMap = it.config
                val count = (configMap["count"] as? Number)?.toInt() ?: 7
                val capacity = count + ((configMap["allowAdd"] == true).int())
                MathUtils.clamp(capacity, 0, 7)
            }
                ?: 0

        // 提前建立所有底部/顶部的默认锚点
        host.addTopRowDefaults(
            null,
            null,
            bottomLeftKey = if (shortcutCapacity > 0) "home_slot_0" else null,
            bottomRightKey = if (shortcutCapacity > 0) host.resolveAllAppsKey() else null,
        )

        // With no visible widgets, every top key and the weather key go down to the bottom-row
        // zone key, and each shortcut slot and the all-apps key go up to home_top_0. The early
        // return skips all widget linking.
        if (recommendWidgets.isEmpty()) {
            if (shortcutCapacity > 0) {
                for (index in 0 until 8) {
                    host.remapSlotLazy("home_top_$index", View.FOCUS_DOWN) {
                        host.getZoneText("BOTTOM_ROW", "home_slot_0")
                    }
                }
                host.remapSlotLazy("home_top_weather", View.FOCUS_DOWN) {
                    host.getZoneText("BOTTOM_ROW", "home_slot_0")
                }
                for (index in 0 until shortcutCapacity) {
                    host.remapSlot(View.FOCUS_UP, "home_slot_$index", "home_top_0")
                }
                host.remapSlot(View.FOCUS_UP, host.resolveAllAppsKey(), "home_top_0")
            }
            return
        }

        // tag is non-null here because visibleWidgets is non-empty, so the first-widget fallback
        // is only a guard.
        val anchorKey = tag
            ?: recommendWidgets.first().instanceId

        // 顶部各占位向下统一落到首个推荐组件
        for (index in 0 until 8) {
            // All eight top-row keys and the weather key lead down to the same anchor widget,
            // whatever their horizontal position.
            host.remapSlot(View.FOCUS_DOWN, "home_top_$index", anchorKey)
        }
        host.remapSlot(View.FOCUS_DOWN, "home_top_weather", anchorKey)

        // 生成上下左右的联动链路
        for (widget in recommendWidgets) {
            // The fallback search is allowed here, so a widget with no aligned neighbor still
            // links to the nearest widget on that side.
            val upTarget = findNeighbor(widget, recommendWidgets, View.FOCUS_UP, allowFallback = true)
            val downTarget = findNeighbor(widget, recommendWidgets, View.FOCUS_DOWN, allowFallback = true)
            val leftTarget = findNeighbor(widget, recommendWidgets, View.FOCUS_LEFT, allowFallback = true)
            val rightTarget = findNeighbor(widget, recommendWidgets, View.FOCUS_RIGHT, allowFallback = true)
            val sourceKey = widget.instanceId

            if (upTarget != null) {
                host.remapSlot(View.FOCUS_UP, sourceKey, upTarget.instanceId)
            } else {
                // Without an upward neighbor, focus goes back to the first top-row key.
                host.remapSlot(View.FOCUS_UP, sourceKey, "home_top_0")
            }

            // Down prefers a widget neighbor, then the shortcut bottom row when it has slots, and
            // otherwise calls bindSlotView with false.
            if (downTarget != null) {
                host.remapSlot(View.FOCUS_DOWN, sourceKey, downTarget.instanceId)
            } else if (shortcutCapacity > 0) {
                host.remapSlotLazy(sourceKey, View.FOCUS_DOWN) { host.getZoneText("BOTTOM_ROW", "home_slot_0") }
            } else {
                host.bindSlotView(sourceKey, View.FOCUS_DOWN, false)
            }

            if (leftTarget != null) {
                host.remapSlot(View.FOCUS_LEFT, sourceKey, leftTarget.instanceId)
            } else {
                // Left and right edges with no neighbor call bindSlotView with true, unlike the
                // downward case.
                host.bindSlotView(sourceKey, View.FOCUS_LEFT, true)
            }

            if (rightTarget != null) {
                host.remapSlot(View.FOCUS_RIGHT, sourceKey, rightTarget.instanceId)
            } else {
                host.bindSlotView(sourceKey, View.FOCUS_RIGHT, true)
            }
        }

        // 从这些节点里选择那些下方没有邻居的，作为底部节点
        val bottomFacing = recommendWidgets.filter { widget ->
            findNeighbor(widget, recommendWidgets, View.FOCUS_DOWN, allowFallback = false) == null
        }

        // 测算快捷栏各个按钮的中心横坐标
        val shortcutCenters =
            if (shortcutCapacity <= 0) {
                // With no shortcut capacity the array is empty, and the loops below never index it
                // because they run up to shortcutCapacity.
                IntArray(0)
            } else {
                val count = MathUtils.clamp(shortcutCapacity, 1, 7)
                // Seven slots: stride 261, group width 160 + 6 * 261 = 1726, left (1920 - 1726) /
                // 2 = 97, centers 177 to 1743. Four slots: stride 240, width 880, left 520,
                // centers 600, 840, 1080, 1320.
                val stride = if (count >= 6) {
                    261
                } else {
                    240
                }
            val groupWidth = 160 + (count - 1) * stride
                val groupLeft = (1920 - groupWidth) / 2
                // Adding 80 moves each left edge by half of the 160 term in groupWidth, which
                // gives the centers.
                IntArray(count) { groupLeft + it * stride }.map { it + 80 }.toIntArray()
            }

        for (index in 0 until shortcutCapacity) {
            val centerX = shortcutCenters[index]
            // Each shortcut slot goes up to the bottom-facing widget found at its center x,
            // searched lazily inside the lambda.
            host.remapSlotLazy("home_slot_$index", View.FOCUS_UP) {
                findWidgetIdAt(centerX, bottomFacing, recommendWidgets)
            }
        }
        if (shortcutCapacity > 0) {
            // The all-apps key reuses the last shortcut center, so it goes up to the same widget
            // as the rightmost slot.
            host.remapSlotLazy(host.resolveAllAppsKey(), View.FOCUS_UP) {
                findWidgetIdAt(shortcutCenters.last(), bottomFacing, recommendWidgets)
            }
        }
    }

    /**
     * Fixed top, slot and all-apps keys and ids of visible widgets are kept; any other stored key
     * maps to the anchor, or to "home_slot_0" when there is no anchor.
     */
    override fun resolveStoredKey(storedKey: String): String {
        if (storedKey.startsWith("home_top_") || storedKey.startsWith("home_slot_") || storedKey == "home_all_apps") {
            return storedKey
        }
        if (visibleWidgets.any { it.instanceId == storedKey }) {
            return storedKey
        }
        return tag ?: "home_slot_0"
    }

    override fun build(host: HomeRecommendationBinder) {
        // Sorted by zIndex, with ties kept in original list order through the index. For example,
        // zIndex 2 at index 0 and zIndex 1 at index 3 put the index-3 widget first.
        val orderedWidgets = widgets.withIndex()
            .filter { it.value.widgetType != "topbar" && it.value.widgetType != "shortcut_bar" }
            .sortedWith(compareBy<IndexedValue<DesktopWidgetInstance>> { it.value.zIndex }.thenBy { it.index })
            .map { it.value }
        // The list is reassigned before any tile is built, so findTopOffset inside the loop below
        // measures against the new list.
        visibleWidgets = orderedWidgets.filterTo(ArrayList()) {
            it.widgetType != "topbar"
                && it.widgetType != "shortcut_bar"
                && isWeatherClockVisible(it, host::findSlotByKey)
        }
        visibleWidgets.forEach { widget ->
            val cfg = widget.config
            val reflection = readFlag(cfg, "reflection")
            val itemType = widget.widgetType
            val itemId = widget.instanceId
            // The slot for a widget is looked up by type: hotel cards try several keys, while
            // weather and focus carousel widgets have one fixed fallback key each.
            val slotItem = when (itemType) {
                "hotel_info" -> listOfNotNull(
                    host.findSlotByKey(itemId),
                    host.findSlotByKey("hotel_info"),
                    host.findSlotByKey("home_recommend_top"),
                ).let { candidates ->
                    candidates.firstOrNull { !HotelRecommendStrategy.isPlaceholder(it) }
                        ?: candidates.firstOrNull { slot ->
                            !slot.hotelWelcomeTitle.isNullOrBlank() ||
                                !slot.hotelRoomSubtitle.isNullOrBlank() ||
                                !slot.hotelWifiSsid.isNullOrBlank() ||
                                !slot.hotelFrontDeskPhone.isNullOrBlank()
                        }
                        ?: host.resolveSlot(itemId)
                        ?: candidates.firstOrNull()
                }.let { primary ->
                    val welcomeTitle = cfg["hotelWelcomeTitle"] as? String ?: ""
                    val roomSubtitle = cfg["hotelRoomSubtitle"] as? String ?: ""
                    val wifiSsid = cfg["hotelWifiSsid"] as? String ?: ""
                    val wifiPassword = cfg["hotelWifiPassword"] as? String ?: ""
                    val frontDeskPhone = cfg["hotelFrontDeskPhone"] as? String ?: ""
                    val cardAlign = cfg["hotelCardAlign"] as? String ?: ""
                    val cardStyle = cfg["hotelCardStyle"] as? String ?: ""
                    // Only the four displayed text fields trigger a merge; password, align or
                    // style alone never do.
                    val needsMerge = listOf(welcomeTitle, roomSubtitle, wifiSsid, frontDeskPhone).any { it.isNotBlank() }
                    // A real, non-placeholder slot is kept unchanged, as is any slot when there is
                    // nothing to merge. Otherwise the config text overrides the slot's fields,
                    // falling back to the slot's own values, then "left" and "luxury_gold".
                    if ((primary != null && !HotelRecommendStrategy.isPlaceholder(primary)) || !needsMerge) {
                        primary
                    } else {
                        // With no candidate at all, a bare DesktopSlotItem keyed by the widget id
                        // carries the merged config.
                        val base = primary ?: DesktopSlotItem(id = itemId, type = itemType)
                        base.copy(
                            hotelWelcomeTitle = welcomeTitle.ifBlank { primary?.hotelWelcomeTitle.orEmpty() },
                            hotelRoomSubtitle = roomSubtitle.ifBlank { primary?.hotelRoomSubtitle.orEmpty() },
                            hotelWifiSsid = wifiSsid.ifBlank { primary?.hotelWifiSsid.orEmpty() },
                            hotelWifiPassword = wifiPassword.ifBlank { primary?.hotelWifiPassword.orEmpty() },
                            hotelFrontDeskPhone = frontDeskPhone.ifBlank { primary?.hotelFrontDeskPhone.orEmpty() },
                            hotelCardAlign = cardAlign.ifBlank { primary?.hotelCardAlign ?: "left" },
                            hotelCardStyle = cardStyle.ifBlank { primary?.hotelCardStyle ?: "luxury_gold" },
                        )
                    }
                }
                "weather_clock" -> {
                    // Falls back to the key "home_recommend_top"; focus carousels below fall back
                    // to "home_focus_0" in the same way.
                    host.resolveSlot(itemId) ?: host.findSlotByKey("home_recommend_top")
                }
                "focus_carousel" -> {
                    host.resolveSlot(itemId) ?: host.findSlotByKey("home_focus_0")
                }
                else -> host.resolveSlot(itemId)
            }
            val recommendImageKey = slotItem?.image
            val localImagePath = slotItem?.localImagePath
            // A slot image suppresses the title and subtitle on tiles that use tileTitleKey; app
            // cards always show the widget's own text.
            val hasSlotImage = !recommendImageKey.isNullOrBlank() || !localImagePath.isNullOrBlank()
            // Tracking uses the resolved slot's id when there is one, so a fallback slot is
            // tracked under its own key.
            val trackedKey = slotItem?.id ?: itemId
            val tileTitleKey = if (hasSlotImage) "" else widget.title
            val tileSubtitle = if (hasSlotImage) "" else widget.subtitle
            // A blank package name gives no icon packages rather than a list holding an empty
            // string.
            val iconPackages = if (widget.packageName.isNotBlank()) listOf(widget.packageName) else emptyList()
            val cardRadius = skin.cardRadius
            when (itemType) {
                "focus_carousel" -> {
                    // Base scale is at least 1.1. It is then bounded by 1 + 72 / max(width, 2 *
                    // height): width 600 and height 200 give 1.12, so 1.1 is used; width 1200
                    // gives 1.06. Zero size yields an infinite bound, so the base scale stands.
                    val baseScale = Math.max(skin.focusScale ?: 1.0f, 1.1f)
                    // 防撑爆：算出最大允许安全比例呼吸缩放
                    val safeMaxScale = Math.min(baseScale, 1.0f + 72f / Math.max(widget.width, widget.height * 2))
                    val tile = host.createTileWithDefaults(itemId, "FOCUS_CAROUSEL", widget.x, widget.y, widget.width, widget.height, tileTitleKey, tileSubtitle, iconPackages, trackedKey, cardRadius, surfaceColor = skin.cardColor, titleColor = skin.primaryTextColor, subtitleColor = skin.secondaryTextColor, focusColor = skin.focusColor, focusWidth = skin.focusWidth, focusScale = safeMaxScale, onClick = {})
                    if (reflection) {
                        // The reflection can extend down only to the next overlapping widget
                        // below, or to the screen cap.
                        val maxBottom = findTopOffset(widget)
                        host.addReflection(tile, widget.x, widget.y, widget.width, widget.height, maxBottom)
                    }
                }
                "app_card" -> {
                    // App cards show their image with FIT_CENTER and always pass the widget title
                    // and subtitle.
                    val tile = host.createTileWithDefaults(itemId, "APP_CARD", widget.x, widget.y, widget.width, widget.height, widget.title, widget.subtitle, iconPackages, trackedKey, cardRadius, surfaceColor = skin.cardColor, titleColor = skin.primaryTextColor, subtitleColor = skin.secondaryTextColor, focusColor = skin.focusColor, focusWidth = skin.focusWidth, focusScale = skin.focusScale, imageScaleType = ImageView.ScaleType.FIT_CENTER, onClick = {})
                    if (reflection) {
                        val maxBottom = findTopOffset(widget)
                        host.addReflection(tile, widget.x, widget.y, widget.width, widget.height, maxBottom)
                    }
                }
                "carousel_poster" -> {
                    // Posters always use the blurred background, whatever the config says.
                    val tile = host.createTileWithDefaults(itemId, "CAROUSEL_POSTER", widget.x, widget.y, widget.width, widget.height, tileTitleKey, tileSubtitle, iconPackages, trackedKey, cardRadius, surfaceColor = skin.cardColor, titleColor = skin.primaryTextColor, subtitleColor = skin.secondaryTextColor, focusColor = skin.focusColor, focusWidth = skin.focusWidth, focusScale = skin.focusScale, useBlurBackground = true, onClick = {})
                    if (reflection) {
                        val maxBottom = findTopOffset(widget)
                        host.addReflection(tile, widget.x, widget.y, widget.width, widget.height, maxBottom)
                    }
                }
                "hotel_info" -> {
                    // 旅馆信息卡已委托给 RecommendCards.buildCard 渲染，此处仅管理外层 tile 壳
                    val tile = host.createTileForPreview(
                        itemId = itemId,
                        itemType = "HOTEL_INFO",
                        x = widget.x,
                        y = widget.y,
                        width = widget.width,
                        height = widget.height,
                        skinRadius = cardRadius,
                        focusColor = skin.focusColor,
                        focusWidth = skin.focusWidth,
                        focusScale = skin.focusScale,
                        onClick = {},
                        applyFlipFx = true,
                        bindLayout = { card -> RecommendCards.buildCard(card, host, slotItem) },
                    )
                    if (reflection) {
                        host.addReflection(tile, widget.x, widget.y, widget.width, widget.height, findTopOffset(widget))
                    }
                }
                "weather_clock" -> {
                    // A weather clock whose slot has no event flag gets no tile and no reflection;
                    // return@forEach moves on to the next widget.
                    if (!CardLayoutBuilder.hasAnyEventFlag(slotItem)) return@forEach
                    // 天气卡已委托给 CardLayoutBuilder 渲染
                    val liveWeather = host.loadWeatherInfo()
                    val cardFrame = host.createTileForPreview(
                        itemId = itemId,
                        itemType = "WEATHER_CLOCK",
                        x = widget.x,
                        y = widget.y,
                        width = widget.width,
                        height = widget.height,
                        surfaceColor = 0,
                        skinRadius = cardRadius,
                        focusColor = skin.focusColor,
                        focusWidth = skin.focusWidth,
                        focusScale = skin.focusScale,
                        onClick = {},
                        bindLayout = { card ->
                            CardLayoutBuilder.applyLayout(card, host, slotItem, widget.width, widget.height, liveWeather)
                            card.setOnClickListener(ClickDispatcher(host, 0, widget))
                        },
                    )
                    if (reflection) {
                        host.addReflection(cardFrame, widget.x, widget.y, widget.width, widget.height, findTopOffset(widget))
                    }
                }
                else -> {
                    // Only the generic card reads the carousel flag, which turns on the blurred
                    // background.
                    val carousel = readFlag(cfg, "carousel") || cfg["carousel"] == true
                    val tile = host.createTileWithDefaults(itemId, "DYNAMIC_CARD", widget.x, widget.y, widget.width, widget.height, tileTitleKey, tileSubtitle, iconPackages, trackedKey, cardRadius, surfaceColor = skin.cardColor, titleColor = skin.primaryTextColor, subtitleColor = skin.secondaryTextColor, focusColor = skin.focusColor, focusWidth = skin.focusWidth, focusScale = skin.focusScale, useBlurBackground = carousel, onClick = {})
                    if (reflection) {
                        val maxBottom = findTopOffset(widget)
                        host.addReflection(tile, widget.x, widget.y, widget.width, widget.height, maxBottom)
                    }
                }
            }
        }
    }

    /**
     * Returns the y of the nearest visible widget that starts at or below this widget's bottom
     * edge and overlaps it horizontally, capped at 742 with a shortcut bar and at 1080 without
     * one. For example, a widget at x 0-400 with bottom 300 and another at x 300-700, y 350 give
     * 350.
     */
    fun findTopOffset(widget: DesktopWidgetInstance): Int {
        val allTopBarHeights = if (widgets.any { it.widgetType == "shortcut_bar" }) 742 else 1080
        // Identity comparison skips only this exact instance, so an equal copy elsewhere in the
        // list still counts.
        return visibleWidgets.filter { c -> c !== widget && c.y >= widget.y + widget.height && Math.min(widget.x + widget.width, c.x + c.width) - Math.max(widget.x, c.x) > 0 }.minOfOrNull { it.y }?.coerceAtMost(allTopBarHeights) ?: allTopBarHeights
    }

    companion object {
        private fun Boolean.int(): Int = if (this) 1 else 0

        /**
         * Among bottom-row widgets whose x range includes centerX (inclusive), the one with the
         * lowest bottom edge wins; otherwise the nearest horizontal center. When bottomRow is
         * empty, others must be non-empty because first() throws on an empty list.
         */
        @JvmStatic
        fun findWidgetIdAt(centerX: Int, bottomRow: List<DesktopWidgetInstance>, others: List<DesktopWidgetInstance>): String = bottomRow.filter { centerX in it.x..it.x + it.width }
            .maxByOrNull { it.y + it.height }?.instanceId
            ?: bottomRow.minByOrNull { Math.abs(it.x + it.width / 2 - centerX) }?.instanceId
            ?: others.first().instanceId // 绝对兜底，保证一定有落脚点

        /**
         * Scans the widgets on the given side for a target. Candidates that overlap on the cross
         * axis win by the smallest gap; gaps within 24 px of each other are decided by the nearer
         * center. Only when no candidate overlaps does the fallback score, max(gap, 0) + 2 *
         * center offset, choose among the rest.
         */
        @JvmStatic
        fun findNeighbor(
            from: DesktopWidgetInstance,
            widgets:
                List<DesktopWidgetInstance>,
            direction: Int,
            allowFallback: Boolean = true,
        ): DesktopWidgetInstance? {
            // True for left and right, where the cross axis is vertical; crossFromStart and
            // crossFromEnd then hold y and x for the overlap test.
            val crossFromStartOrTop = direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT
            val crossFromStart = from.y
            val crossFromEnd = from.x
            val crossFromSize = if (crossFromStartOrTop) from.height else from.width
            val fromEdge =
                when (direction) {
                    View.FOCUS_UP -> from.y
                    View.FOCUS_DOWN -> from.y + from.height
                    View.FOCUS_LEFT -> from.x
                    else -> from.x + from.width
                }
            // Starting at MAX_VALUE makes the first overlapping candidate always pass the gap
            // test.
            var primaryMin = Int.MAX_VALUE
            var crossMin = Int.MAX_VALUE
            var bestBelow: DesktopWidgetInstance? = null
            var bestLeftRightAligned: DesktopWidgetInstance? = null
            // The fallback distance is a Long, so twice a large center offset cannot overflow.
            var minLRDist = Long.MAX_VALUE

            for (candidate in widgets) {
                if (candidate === from) continue
                val candStart = if (crossFromStartOrTop) candidate.y else candidate.x
                val candEndSizeDist = if (crossFromStartOrTop) candidate.y + candidate.height else candidate.x + candidate.width

                val edge =
                    when (direction) {
                        View.FOCUS_UP -> fromEdge - (candidate.y + candidate.height) // 上方：我的上边缘 - 它们的下边缘
                        View.FOCUS_DOWN -> candidate.y - fromEdge // 下方：它们的上边缘 - 我的下边缘
                        View.FOCUS_LEFT -> fromEdge - (candidate.x + candidate.width) // 左方：我的左边缘 - 它们的右边缘
                        else -> candidate.x - fromEdge // 右方：它们的左边缘 - 我的右边缘
                    }
                // Candidates may overlap the source's edge by up to 8 px; anything further behind
                // is on the wrong side.
                if (edge < -8) continue

                // Cross-axis overlap, where a positive value means the two spans share pixels; for
                // vertical moves it compares x ranges, for horizontal moves y ranges.
                val overlap = Math.min(crossFromSize + (if (crossFromStartOrTop) crossFromStart else crossFromEnd), candEndSizeDist) - Math.max(if (crossFromStartOrTop) crossFromStart else crossFromEnd, candStart)
                val crossAlert =
                    if (crossFromStartOrTop) {
                        Math.abs((candidate.y + candidate.height / 2) - (from.y + from.height / 2))
                    } else {
                        Math.abs((candidate.x + candidate.width / 2) - (from.x + from.width / 2))
                    }

                if (overlap > 0) {
                    // Going down from y 0-100 at x 0-400: A at y 110, x 300-700 has gap 10 and
                    // center offset 300; B at y 120, x 0-400 has gap 20 and offset 0. The gaps are
                    // within 24, so B replaces A.
                    if (edge < primaryMin - 24 || (Math.abs(edge - primaryMin) <= 24 && crossAlert < crossMin)) {
                        primaryMin = edge
                        crossMin = crossAlert
                        bestBelow = candidate
                    }
                } else if (allowFallback) {
                    // Negative gaps from the 8 px tolerance count as zero distance in the fallback
                    // score.
                    val edgeWeight = if (edge < 0) 0 else edge
                    val dist = edgeWeight.toLong() + crossAlert.toLong() * 2
                    if (dist < minLRDist) {
                        minLRDist = dist
                        bestLeftRightAligned = candidate
                    }
                }
            }

            // Any overlapping candidate wins over every fallback candidate, however close the
            // fallback one is.
            return bestBelow ?: bestLeftRightAligned
        }

        @JvmStatic
        fun readFlag(cfg: Map<*, *>, key: String): Boolean {
            val value = cfg[key]
            return when (value) {
                is Boolean -> value
                is Number -> value.toInt() != 0
                is String -> value.equals("true", ignoreCase = true) || value == "1"
                else -> false
            }
        }

        @JvmStatic
        fun parseColor(value: String): Int? {
            val color = value.trim().takeIf { it.isNotEmpty() } ?: return null
            return runCatching { Color.parseColor(color) }.getOrNull()
        }
    }
}
