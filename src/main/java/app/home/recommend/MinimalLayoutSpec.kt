/*
 * Builds the minimal home screen: an optional weather/recommendation card plus three rows of app
 * shortcut cards, four on top, seven in the middle and seven in the dock, all placed through the
 * HomeRecommendationBinder host. populateSlots creates every card through buildCard and then
 * bindSlot, while defineFocusLinks wires keyboard focus between the same slot keys, so both must
 * agree on the key names. Each card's content comes from findSlotData, which merges slot records
 * by key and by row position, combined with per-keyCode preferences read from host.preferences for
 * the current desktop page. Click, long-click and menu-key behaviour are attached per card when it
 * is built.
 */
package app.home.recommend

import android.graphics.BitmapFactory
import android.graphics.Color
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import app.boost.overlay.FocusOutlineStyler
import app.boost.overlay.ShortcutIconBinder
import app.boost.overlay.ShortcutViewBinding
import app.desktop.DesktopSlotItem
import app.install.AppDownloadCoordinator
import app.install.SlotBinder
import app.network.UrlResolver
import app.platform.MediaCodecFilter
import app.remoteimage.RemoteImageLoader
import app.ui.misc.BadgeBinder
import app.ui.misc.MarqueeHelper
import com.sydavex.launcher.R
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.domain.LauncherSlotIds
import com.sydavex.launcher.domain.SubScreenModes
import com.sydavex.launcher.platform.download.AppDownloadSurface
import com.sydavex.launcher.ui.common.AppDownloadProgressOverlay
import com.sydavex.launcher.ui.common.AppStatusBadgeView
import com.sydavex.launcher.ui.common.MarqueeTextView
import com.sydavex.launcher.ui.common.RoundedImageView
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder
import weather.WeatherSnapshot

object MinimalLayoutSpec : HomeOpsBinding {
    /**
     * Mid and dock x positions, evenly spaced 261 px apart.
     */
    private val rowOffsets = intArrayOf(97, 358, 619, 880, 1141, 1402, 1663)
    /**
     * The top row reuses the last four offsets, so minimal_top_i sits above minimal_mid_(i+3),
     * which matches the downward focus link set in defineFocusLinks.
     */
    private val topRowOffsets = intArrayOf(rowOffsets[3], rowOffsets[4], rowOffsets[5], rowOffsets[6])

    val defaultKey = "minimal_top_0"
    override fun getRecommendKey(): String? = defaultKey

    /**
     * Maps a stored focus key onto this layout, so a key saved under another layout still lands on
     * a real slot here.
     */
    override fun resolveStoredKey(key: String): String =
        when {
            key == "home_weather_clock" || key == "home_weather_clock" -> "home_weather_clock"
            key.startsWith("minimal_top_") || key.startsWith("minimal_mid_") || key.startsWith("minimal_dock_") -> key
            key == "home_all_apps" -> "minimal_dock_6"
            // Old "home_slot_N" keys become dock slots: "home_slot_9" gives 9, clamped to 6, so
            // "minimal_dock_6"; a non-numeric suffix parses to null and falls back to 0, giving
            // "minimal_dock_0".
            key.startsWith("home_slot_") -> {
                val slotIndex = key.removePrefix("home_slot_").toIntOrNull() ?: 0
                "minimal_dock_${slotIndex.coerceIn(0, 6)}"
            }
            else -> defaultKey
        }

    /**
     * Across every loop, code 17 always targets the previous slot in the same row, 66 the next
     * one, 33 a slot in the row above and 130 a slot in the row below.
     */
    override fun bindFocus(host: HomeRecommendationBinder) {
        val hasRecommendation = hasRecommendation(host)
        // The weather card only takes part in navigation when it is actually shown; otherwise the
        // top row and the first mid slots skip it.
        if (hasRecommendation) {
            host.remapSlot(33, "home_weather_clock", "home_top_0")
            host.remapSlot(66, "home_weather_clock", defaultKey)
            host.remapSlot(130, "home_weather_clock", "minimal_mid_0")
        }

        for (i in 0 until 4) {
            val key = "minimal_top_$i"
            host.remapSlot(33, key, "home_top_0")
            host.remapSlot(130, key, "minimal_mid_${i + 3}")
            if (i == 0) {
                if (hasRecommendation) host.remapSlot(17, key, "home_weather_clock")
            } else {
                host.remapSlot(17, key, "minimal_top_${i - 1}")
            }
            if (i < 3) {
                host.remapSlot(66, key, "minimal_top_${i + 1}")
            } else {
                host.bindSlotView(key, 66, true)
            }
        }

        for (i in 0 until 7) {
            val key = "minimal_mid_$i"
            // Mid slots 0 to 2 have no top-row card above them, because the top row starts at
            // offset index 3, so they go up to the weather card or to home_top_0.
            if (i < 3) {
                if (hasRecommendation) host.remapSlot(33, key, "home_weather_clock")
                else host.remapSlot(33, key, "home_top_0")
            } else {
                host.remapSlot(33, key, "minimal_top_${i - 3}")
            }
            host.remapSlot(130, key, "minimal_dock_$i")
            if (i > 0) host.remapSlot(17, key, "minimal_mid_${i - 1}")
            if (i < 6) host.remapSlot(66, key, "minimal_mid_${i + 1}")
            else host.bindSlotView(key, 66, true)
        }

        for (i in 0 until 7) {
            val key = "minimal_dock_$i"
            host.remapSlot(33, key, "minimal_mid_$i")
            if (i > 0) host.remapSlot(17, key, "minimal_dock_${i - 1}")
            if (i < 6) host.remapSlot(66, key, "minimal_dock_${i + 1}")
            else host.bindSlotView(key, 66, true)
        }
        host.populateTopRow(
            topKey = "minimal_top_3",
            nextKey = if (hasRecommendation) "home_weather_clock" else defaultKey,
            dockStart = "minimal_dock_0",
            dockEnd = "minimal_dock_6",
            shelfKey = "home_top_7"
        )
    }

    /**
     * Weather data is loaded once and shared by the recommendation card; key codes are 200+i for
     * the top row, 210+i for the mid row and 220+i for the dock, and findSlotData depends on those
     * ranges.
     */
    override fun build(host: HomeRecommendationBinder) {
        val weatherInfo = host.loadWeatherInfo()
        if (hasRecommendation(host)) {
            HomeRecommendationBinder.createFocusTile(host, "home_weather_clock", "WEATHER_CLOCK", 96, 154, 724, 290) { card ->
                card.isFocusable = true
                card.isClickable = true
                bindCard(card, host, weatherInfo)
            }
        }

        for (i in 0 until 4) {
            val keyCode = 200 + i
            val x = topRowOffsets[i]
            val key = "minimal_top_$i"
            bindSlot(host, keyCode, key, buildCard(this, host, key, keyCode, x, 180), false)
        }
        for (i in 0 until 7) {
            val keyCode = 210 + i
            val x = rowOffsets[i]
            val key = "minimal_mid_$i"
            bindSlot(host, keyCode, key, buildCard(this, host, key, keyCode, x, 478), false)
        }
        // Added after the top and mid rows and before the dock cards.
        HomeRecommendationBinder.addTopScrim(host, 750, 330)
        for (i in 0 until 7) {
            val keyCode = 220 + i
            val x = rowOffsets[i]
            val key = "minimal_dock_$i"
            // Only dock cards pass true, so only they get a menu frame from bindSlot.
            bindSlot(host, keyCode, key, buildCard(this, host, key, keyCode, x, 750), true)
        }
    }

    /**
     * Prefers the dedicated recommendation slot and falls back to the weather-clock slot, and the
     * card counts as present only if that record carries an event flag.
     */
    private fun hasRecommendation(host: HomeRecommendationBinder): Boolean {
        val recommendation = host.findSlotByKey("home_recommend_top")
            ?: host.findSlotByKey("home_weather_clock")
        return CardLayoutBuilder.hasAnyEventFlag(recommendation)
    }

    /**
     * Clears children, background and focus shadow first, so binding an existing card again does
     * not stack old views; when no recommendation applies the card is hidden and left empty.
     */
    private fun bindCard(card: FocusOutlineFrame, host: HomeRecommendationBinder, weatherInfo: WeatherSnapshot) {
        card.removeAllViews()
        card.background = null
        CardLayoutBuilder.resetFocusShadow(card)
        if (!hasRecommendation(host)) {
            card.visibility = View.GONE
            return
        }
        card.visibility = View.VISIBLE
        val slot = host.findSlotByKey("home_recommend_top") ?: host.findSlotByKey("home_weather_clock")
        CardLayoutBuilder.applyLayout(card, host, slot, 724, 290, weatherInfo)
        card.setOnClickListener { host.activity.showWeatherCityPicker("home_weather_clock") }
    }

    internal fun buildCard(
        spec: MinimalLayoutSpec,
        host: HomeRecommendationBinder,
        slotKey: String,
        keyCode: Int,
        x: Int,
        y: Int
    ): FocusOutlineFrame {
        val activity = host.activity
        val category = host.desktopState.activeTemplateId
        val slotData = findSlotData(host, slotKey, keyCode)
        // A locked slot ignores the user's stored shortcut: its mode is forced to "default" and
        // the stored package to null, so only the slot record decides its content.
        val isLockedSlot = slotData != null && slotData.isLockedOrCmsLocked
        val sp = host.preferences
        val mode = if (isLockedSlot) "default" else sp.getShortcutMode(keyCode, category)
        val packageName = if (isLockedSlot) null else sp.getShortcutPackage(keyCode, category)
        // A stored package, or custom mode, wins even if that package is null; otherwise the
        // slot's trimmed package is used, for example " com.a " becomes "com.a" and a blank one
        // becomes null.
        val targetPkg = if (mode == "custom" || packageName != null) packageName else slotData?.packageName?.trim()?.takeIf { it.isNotBlank() }
        val findApp = if (mode == "empty" || targetPkg == null) null else host.findAppItem(targetPkg)
        val isAllAppsJump = slotData != null && SubScreenModes.isAllAppsJump(slotData.jumpType, slotData.packageName)
        val isPlaceholderSlot = if (isAllAppsJump) false else {
            ShortcutIconBinder.isPlaceholderSlot(mode, findApp, null, slotData)
        }
        val label = if (isAllAppsJump) {
            val cmsTitle = slotData?.title?.trim()
            // Blank or generic CMS titles, including the second title followed by spaces and
            // digits, fall back to the fixed all-apps label; any other CMS title is shown
            // unchanged.
            if (cmsTitle.isNullOrBlank() || cmsTitle == "添加应用" || cmsTitle == "快捷应用" || cmsTitle.matches(Regex("^快捷应用\\s*\\d*$"))) {
                "全部应用"
            } else {
                cmsTitle
            }
        } else {
            ShortcutIconBinder.resolveLabel(mode, findApp, null, slotData, sp.getShortcutTitle(keyCode, category))
        }

        // Children are not clipped, so the focus outline and shadow can draw past the card's
        // bounds.
        val container = FrameLayout(activity).apply {
            clipChildren = false
            clipToPadding = false
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
        val card = FocusOutlineFrame(activity).apply {
            cornerRadiusPx = 28f
            focusBorderColor = Color.WHITE
            focusBorderWidth = 6f
            focusPaddingPx = 0f
            background = null
            isFocusable = true
            isClickable = true
            FocusOutlineStyler.applyFocusStyleConditional(this, container, 126f, 119f, shouldClear = false)
        }
        val badgeBinder = BadgeBinder()
        // All-apps slots start with the built-in drawable and replace it only when a local file or
        // remote image loads; a failed decode or a null remote bitmap keeps the drawable.
        val iconView = if (isAllAppsJump) {
            RoundedImageView(activity).apply {
                cornerRadiusPx = 24f
                scaleType = ImageView.ScaleType.FIT_CENTER
                setImageResource(R.drawable.ic_all_apps)
                // The image URL is only used when the icon URL is present but blank
                val iconUrl = slotData?.icon?.trim()
                    ?.let { if (it.isBlank()) slotData?.image?.trim() else it }
                    .orEmpty()
                // A local file is preferred over the remote URL, icon path before image path, and
                // each path must be non-blank and exist on disk.
                val localPath = slotData?.localIconPath
                    ?.takeIf { it.isNotBlank() && MediaCodecFilter.fileExists(it) }
                    ?: slotData?.localImagePath
                        ?.takeIf { it.isNotBlank() && MediaCodecFilter.fileExists(it) }
                when {
                    localPath != null -> {
                        val bitmap = BitmapFactory.decodeFile(localPath)
                        if (bitmap != null) {
                            setImageBitmap(bitmap)
                        }
                        // Every branch, including a failed load, marks the content ready, so the
                        // badge binder is never left waiting.
                        badgeBinder.markContentReady()
                    }
                    iconUrl.isNotBlank() -> {
                        RemoteImageLoader.load(activity, UrlResolver.toAbsoluteUrl(iconUrl), 160, 160) { bitmap ->
                            bitmap?.let { setImageBitmap(it) }
                            badgeBinder.markContentReady()
                        }
                    }
                    else -> badgeBinder.markContentReady()
                }
            }
        } else {
            ShortcutIconBinder.createIconView(
                context = activity,
                iconLoader = host.iconLoader,
                kind = mode,
                item = findApp,
                shortcut = null,
                slot = slotData,
                roundedCornerRadiusPx = 24f,
                fallbackAllAppsArrow = false
            ) {
                badgeBinder.markContentReady()
            }
        }
        // The 160 px icon is inset 4 px inside the 168 px card, leaving room for the 6 px focus
        // border; the progress overlay uses the same frame so that it covers the icon exactly.
        card.addView(iconView, FrameLayout.LayoutParams(160, 160).apply {
            leftMargin = 4
            topMargin = 4
        })

        // Placeholders and "empty" mode get no package; otherwise the installed app's package
        // wins, then the stored package, then the slot's own package.
        val pkg = if (!isPlaceholderSlot && mode != "empty") {
            findApp?.packageName ?: (packageName ?: "").ifBlank { slotData?.packageName ?: "" }
        } else ""
        // Custom mode never reuses the slot's download data, and a slot naming a different package
        // than pkg is dropped, so one app's download URL is never attached to another app.
        val downloadSlot = when {
            mode == "custom" -> null
            pkg.isBlank() || slotData == null -> slotData
            slotData.packageName.isNullOrBlank().not() && pkg != slotData.packageName -> null
            else -> slotData
        }
        val installableRemote = if (pkg.isNotBlank()) AppDownloadCoordinator.getInstallableRemoteInfo(pkg) else null
        // Each download field takes the slot value first and falls back to the coordinator's
        // remote info; versionCode uses the slot value only when it is above 0, and 0 when neither
        // source has one.
        val downloadUrl = (downloadSlot?.downloadUrl ?: "").ifBlank { installableRemote?.downloadUrl ?: "" }
        val versionName = (downloadSlot?.versionName ?: "").ifBlank { installableRemote?.versionName ?: "" }
        val versionCode = (downloadSlot?.versionCode?.takeIf { it > 0 } ?: installableRemote?.versionCode ?: 0L)

        if (pkg.isNotBlank() && !isPlaceholderSlot && !isAllAppsJump) {
            val progressOverlay = AppDownloadProgressOverlay(activity, true, 24f)
            progressOverlay.bind(pkg, AppDownloadSurface.RECOMMENDATION, slotKey)
            card.addView(progressOverlay, FrameLayout.LayoutParams(160, 160).apply {
                leftMargin = 4
                topMargin = 4
            })
        }

        // The overlay and badge appear only for a real app package; the badge is added after the
        // overlay, so it draws above it, and other cards mark their content ready at once.
        if (pkg.isNotBlank() && !isPlaceholderSlot && !isAllAppsJump) {
            val statusBadge = AppStatusBadgeView(activity, true).apply {
                cardCornerRadius = 24f
                cornerGravity = Gravity.BOTTOM or Gravity.END
            }
            badgeBinder.bindBadge(statusBadge)
            SlotBinder.bindSlotBinding(
                view = card,
                context = activity,
                packageName = pkg,
                title = label,
                downloadUrl = downloadUrl,
                versionCode = versionCode,
                surface = AppDownloadSurface.RECOMMENDATION,
                slotId = slotKey,
                remoteVersionName = versionName
            )
            statusBadge.bind(
                packageName = pkg,
                appVersion = versionCode,
                downloadUrl = downloadUrl,
                item = findApp,
                surface = AppDownloadSurface.RECOMMENDATION,
                slotId = slotKey,
                remoteVersionName = versionName,
                anchorView = card,
                title = label
            )
            card.addView(statusBadge, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.BOTTOM or Gravity.END
                rightMargin = 4
                bottomMargin = 4
            })
        } else {
            badgeBinder.markContentReady()
        }

        // One placement action is shared by the long-click handler and the menu-key listener.
        val applyProjection = ApplyPlacementAction(host, keyCode, category, slotKey, isLockedSlot, isAllAppsJump, card)

        card.setOnClickListener(ItemClickHandler(isAllAppsJump, host, slotData, slotKey, keyCode, isLockedSlot, isPlaceholderSlot, mode, card, pkg, label, versionCode, versionName, activity, findApp, downloadUrl))

        card.setOnLongClickListener(ItemLongClickHandler(host, slotKey, keyCode, isLockedSlot, isAllAppsJump, applyProjection))

        card.setOnKeyListener(MenuKeyListener(host, slotKey, keyCode, isLockedSlot, isAllAppsJump, applyProjection))

        // The shortened label is shown at rest, and the focus callback below receives both the
        // full and the shortened text.
        val finalLabel = FocusOutlineStyler.ellipsizeLabel(label, FocusOutlineStyler.isPlaceholderLabel(label))
        val textView = MarqueeTextView(activity).apply {
            text = finalLabel
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 32f)
            gravity = Gravity.CENTER
            textAlignment = View.TEXT_ALIGNMENT_CENTER
            includeFontPadding = false
            isSingleLine = true
            setHorizontallyScrolling(false)
            ellipsize = TextUtils.TruncateAt.END
            // A repeat limit of -1 makes the marquee repeat without end.
            marqueeRepeatLimit = -1
            FocusOutlineStyler.styleLabelText(this, highlighted = false, withShadow = false)
        }
        // The card is centred in the 252 px container: (252 - 168) / 2 = 42.
        container.addView(card, FrameLayout.LayoutParams(168, 168).apply {
            leftMargin = 42
            topMargin = 4
        })
        host.registerFocus(slotKey, "APP_ROW", card) { }
        card.onFocusVisual = { selected ->
            // Focused, the full label scrolls in white; at rest the shortened one shows.
            FocusOutlineStyler.styleLabelText(textView, selected, false)
            MarqueeHelper.setMarqueeText(textView, selected, if (selected) label else finalLabel)
        }
        // The label spans the full container width, starting below the card at 192 px.
        container.addView(textView, FrameLayout.LayoutParams(252, 46).apply {
            leftMargin = 0
            topMargin = 192
        })
        container.setOnClickListener { card.performClick() }
        // The container only forwards clicks to the card and never takes focus itself, so focus
        // links always end on the card.
        container.isFocusable = false
        container.isFocusableInTouchMode = false
        // The container's left edge is shifted 46 px left of the row offset, so mid slot 0 at x =
        // 97 gets a container starting at 51 and a card starting at 93.
        host.addViewAt(container, x - 46, y, 252, 238)
        card.contentDescription = label
        val binding = ShortcutViewBinding(slotKey, keyCode, card, textView, 24f)
        // The binding holds the card and its label view and is queued on host.pendingRefreshes.
        host.pendingRefreshes.add(binding)
        return card
    }

    internal fun bindSlot(
        host: HomeRecommendationBinder,
        keyCode: Int,
        slotKey: String,
        container: FocusOutlineFrame,
        requireExisting: Boolean
    ) {
        val category = host.desktopState.activeTemplateId
        val sp = host.preferences
        val mode = sp.getShortcutMode(keyCode, category)
        val slotData = findSlotData(host, slotKey, keyCode)
        val isAllAppsJump = slotData != null && SubScreenModes.isAllAppsJump(slotData.jumpType, slotData.packageName)

        // Top and mid cards stop here without a menu frame; only dock cards continue.
        if (!requireExisting) return

        // All-apps dock cards get a menu frame whose action does nothing.
        if (isAllAppsJump) {
            host.addMenuFrame(container) {}
            return
        }

        // The action reads preferences and slot data again when it runs, so it reflects changes
        // made after the card was built, and a slot that is now locked ignores it.
        host.addMenuFrame(container) {
            val sp = host.preferences
            val currentMode = sp.getShortcutMode(keyCode, category)
            val currentPackage = sp.getShortcutPackage(keyCode, category)
            val currentSlotData = findSlotData(host, slotKey, keyCode)
            if (currentSlotData?.isLockedOrCmsLocked == true) return@addMenuFrame
            val pkg = if (currentMode == "custom" || currentPackage != null) currentPackage
            else currentSlotData?.packageName?.trim()?.takeIf { it.isNotBlank() }
            val findApp = if (currentMode == "empty" || pkg == null) null else host.findAppItem(pkg)
            val isPlaceholderSlot = ShortcutIconBinder.isPlaceholderSlot(currentMode, findApp, null, currentSlotData)
            val hasJumpOrIcon = (currentSlotData != null &&
                SubScreenModes.isAllAppsJump(currentSlotData.jumpType, currentSlotData.packageName)) ||
                ShortcutIconBinder.hasIconSource(null, currentSlotData)
            // A placeholder goes to onItemSelected, except in "empty" mode when the slot still has
            // an all-apps jump or an icon source; every other case goes to onSearchText.
            if (isPlaceholderSlot && !(currentMode == "empty" && hasJumpOrIcon)) host.onItemSelected(keyCode)
            else host.onSearchText(keyCode, findApp, container)
        }
    }

    internal fun findSlotData(host: HomeRecommendationBinder, slotKey: String, keyCode: Int): DesktopSlotItem? {
        // Position of the slot within its row, used by the "shortcut_" / "home_slot_" keys
        val rowIndex: Int? =
            when (keyCode) {
                in LauncherSlotIds.MINIMAL_TOP_SLOTS -> keyCode - 200
                in LauncherSlotIds.MINIMAL_MID_SLOTS -> keyCode - 210
                in LauncherSlotIds.MINIMAL_DOCK_SLOTS -> keyCode - 220
                else -> null
            }
        // The slot is looked up by its own key, then by row position as "shortcut_N" or
        // "home_slot_N", and finally by the raw key code; for example, if 213 falls in
        // MINIMAL_MID_SLOTS it tries "shortcut_3" before "shortcut_213".
        val byKey = host.findSlotByKey(slotKey)
        var slotById: DesktopSlotItem? = null
        if (rowIndex != null) {
            slotById = host.findSlotByKey("shortcut_$rowIndex")
                ?: host.findSlotByKey("home_slot_$rowIndex")
        }
        if (slotById == null) {
            slotById = host.findSlotByKey("shortcut_$keyCode")
                ?: host.findSlotByKey("home_slot_$keyCode")
        }
        // The record found by key wins, but a lock on the position-based record is copied onto it,
        // with locked set and the cmsLocked flags OR-ed together, so a lock set under either key
        // takes effect; the copy leaves the stored record unchanged.
        return when {
            byKey == null -> slotById
            (byKey.isLockedOrCmsLocked || slotById?.isLockedOrCmsLocked == true) && !byKey.isLockedOrCmsLocked ->
                byKey.copy(isLocked = true, cmsLocked = byKey.cmsLocked || slotById?.cmsLocked == true)
            else -> byKey
        }
    }
}
