/*
 * Builds the home screen's recommendation area: a hero tile, two bottom recommendation tiles and a
 * row of four app shortcut tiles. setupLayout registers the tile rectangles with the host.
 * linkSlots then wires D-pad neighbours between their keys. resolveStoredKey and mapToSlotKey turn
 * remembered focus keys into keys that exist in this layout. The companion's buildTiles creates
 * each shortcut tile view and picks its image from a local file, app icon, remote URL or package
 * icon. When a package is known it adds download and status overlays, and every tile is registered
 * with focus navigation and the host's address bar.
 */
package app.home.recommend

import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import app.boost.overlay.FocusOutlineStyler
import app.boost.overlay.TileElement
import app.common.LocalFiles
import app.install.AppDownloadCoordinator
import app.install.SlotBinder
import app.io.roundToInt
import app.network.UrlResolver
import app.remoteimage.RemoteImageLoader
import app.ui.misc.ImageGate
import app.ui.misc.ThemeColors
import com.sydavex.launcher.R
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.domain.LauncherSlotIds
import com.sydavex.launcher.platform.download.AppDownloadSurface
import com.sydavex.launcher.ui.TvScreenScaler
import com.sydavex.launcher.ui.common.AppDownloadProgressOverlay
import com.sydavex.launcher.ui.common.AppStatusBadgeView
import com.sydavex.launcher.ui.common.LucideIconView
import com.sydavex.launcher.ui.common.MarqueeTextView
import com.sydavex.launcher.ui.common.RoundedImageView
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder

/**
 * Subclasses supply only addCustomRects and may override the key properties and layout hooks;
 * setupLayout and linkSlots fix the order in which the hooks run.
 */
abstract class HomeRecommendationSection : HomeOpsBinding {

    /**
     * Called by setupLayout after the hero rectangle and before the recommendation rectangles, so
     * subclass tiles sit between those two steps.
     */
    abstract fun addCustomRects(host: HomeRecommendationBinder)

    /**
     * These three keys feed resolveDefaultKey and firstEnabledKey; leftKey is also the last-resort
     * result of firstEnabledKey.
     */
    open val leftKey: String get() = "home_recommend_left"
    open val bottomKey: String get() = "RECOMMENDATION_BOTTOM"
    open val rightKey: String get() = "home_recommend_right"

    /**
     * Folds the four shortcut keys onto the two recommendation keys. For example
     * "home_recommend_app_2" gives index 2 and maps to "home_recommend_right",
     * "home_recommend_app_1" maps to "home_recommend_left", and a non-numeric suffix parses as 0
     * and maps left. Any other key is returned unchanged.
     */
    open fun mapToSlotKey(slotKey: String): String =
        when {
            slotKey.startsWith("home_recommend_app_") -> {
                val idx = slotKey.substringAfterLast('_').toIntOrNull() ?: 0
                if (idx <= 1) "home_recommend_left" else "home_recommend_right"
            }
            else -> slotKey
        }

    open fun addHeroRect(host: HomeRecommendationBinder) {
        // The first left recommendation tile and the shortcut row in buildTiles reuse 1100 and
        // 446, so changing these numbers can make the hero overlap or misalign with them.
        host.createTileWithDefaults("home_hero", "HERO", 96, 144, 956, 556)
    }

    /**
     * Hero first, then subclass rectangles, then the two recommendation tiles; overrides of any
     * step still run in this sequence.
     */
    override fun build(host: HomeRecommendationBinder) {
        addHeroRect(host)
        addCustomRects(host)
        addRecommendationRects(host)
    }

    open fun addRecommendationRects(host: HomeRecommendationBinder) {
        // Both tiles share the same y and size and differ only in x (1100 vs 1486), which is what
        // linkNeighbours assumes when it links them left and right.
        host.createTileWithDefaults("home_recommend_left", "RECOMMENDATION_BOTTOM", 1100, 446, 338, 254)
        host.createTileWithDefaults("home_recommend_right", "RECOMMENDATION_BOTTOM", 1486, 446, 338, 254)
    }

    /**
     * Links the two recommendation tiles to each other, up to "home_recommend_top" and down into
     * the shortcut grid. The mappings back up are added too, so moving down and then up returns to
     * the same tile.
     */
    open fun linkNeighbours(host: HomeRecommendationBinder) {
        host.remapSlot(View.FOCUS_UP, "home_recommend_left", "home_recommend_top")
        host.remapSlot(View.FOCUS_LEFT, "home_recommend_left", "home_hero")
        host.remapSlot(View.FOCUS_RIGHT, "home_recommend_left", "home_recommend_right")
        host.remapSlot(View.FOCUS_DOWN, "home_recommend_left", "home_slot_4")

        host.remapSlot(View.FOCUS_UP, "home_recommend_right", "home_recommend_top")
        host.remapSlot(View.FOCUS_LEFT, "home_recommend_right", "home_recommend_left")
        // Resolved once and used for both the down mapping from the right tile and the up mapping
        // back to it, so the pair always refers to the same key.
        val allAppsKey = host.resolveAllAppsKey()
        host.remapSlot(View.FOCUS_DOWN, "home_recommend_right", allAppsKey)

        // Slots 0 to 3 sit under the hero, so moving up from any of them goes to the hero rather
        // than the recommendation tiles.
        for (i in 0 until 4) {
            host.remapSlot(View.FOCUS_UP, "home_slot_$i", "home_hero")
        }

        host.remapSlot(View.FOCUS_UP, "home_slot_4", "home_recommend_left")
        host.remapSlot(View.FOCUS_UP, "home_slot_5", "home_recommend_right")
        host.remapSlot(View.FOCUS_UP, allAppsKey, "home_recommend_right")
    }

    /**
     * Wires the hero and top recommendation tile to the top row and the grid, then delegates the
     * bottom tiles to linkNeighbours and finally registers the top row defaults.
     */
    override fun bindFocus(host: HomeRecommendationBinder) {
        host.remapSlot(View.FOCUS_UP, "home_hero", "home_top_0")
        host.remapSlot(View.FOCUS_RIGHT, "home_hero", "home_recommend_top")
        host.remapSlot(View.FOCUS_DOWN, "home_hero", "home_slot_0")

        host.remapSlot(View.FOCUS_UP, "home_recommend_top", "home_top_0")
        // The target is a lambda, so resolveDefaultKey runs when the host evaluates it and sees
        // which focus nodes exist at that time rather than at link time.
        host.remapSlotLazy("home_recommend_top", View.FOCUS_DOWN) { resolveDefaultKey(host) }

        host.remapSlot(View.FOCUS_LEFT, "home_recommend_top", "home_hero")
        linkNeighbours(host)

        host.addTopRowDefaults("home_recommend_top")

        host.bindSlotView(rightKey, 66, true)
    }

    override fun getRecommendKey(): String = "home_hero"

    /**
     * Asks the host which key in the bottom zone to use, with leftKey as the zone default. If that
     * key has no focus node, it falls back to the first existing recommendation tile.
     */
    open fun resolveDefaultKey(host: HomeRecommendationBinder): String {
        val bottomZone = host.getZoneText(bottomKey, leftKey)
        return if (host.hasFocusNode(bottomZone)) {
            bottomZone
        } else firstEnabledKey(host)
    }

    /**
     * Checks the keys in list order and returns the first with a focus node. If none exist it
     * still returns leftKey, so callers always get a key even when nothing is focusable.
     */
    fun firstEnabledKey(host: HomeRecommendationBinder): String {
        val keys = listOf(leftKey, "home_recommend_bottom", "home_recommend_left", "home_recommend_right")
        val enabledKey = keys.firstOrNull { key -> host.hasFocusNode(key) }
        return enabledKey ?: leftKey
    }

    /**
     * Any "home_recommend_top_" suffix collapses to the single top key, and the result then goes
     * through mapToSlotKey. For example "home_recommend_top_3" becomes "home_recommend_top", and
     * "home_recommend_app_3" becomes "home_recommend_right".
     */
    override fun resolveStoredKey(storedKey: String): String {
        val slotKey =
            if (storedKey.startsWith("home_recommend_top_")) {
                "home_recommend_top"
            } else {
                storedKey
            }

        return mapToSlotKey(slotKey)
    }

    companion object {
        @JvmStatic
        fun buildTiles(host: HomeRecommendationBinder, slotText: String) {
            // On small screens the x positions are computed from scaled edges and a display range;
            // otherwise each tile uses a fixed 188-unit spacing passed through scalePosition.
            val useAbsoluteTileLayout = host.isSmallScreen()

            val fourthTileRight =
                if (useAbsoluteTileLayout) {
                    TvScreenScaler.ScaleMath.mapRightEdge(1100)
                } else {
                    0
                }

            val displayRange =
                if (useAbsoluteTileLayout) {
                    TvScreenScaler.ScaleMath.scaleToDisplay(724)
                } else {
                    0
                }

            val gridPrefs = host.preferences

            for (i in 0 until 4) {
                val slot = LauncherSlotIds.weatherAppSlot(i)
                val stride =
                    if (useAbsoluteTileLayout) {
                        ((displayRange - 144) * i / 3f).roundToInt() + fourthTileRight - 16
                    } else {
                        // Unscaled x values are 1100, 1288, 1476 and 1664 for i = 0..3.
                        TvScreenScaler.ScaleMath.mapLeftEdge(i * 188 + 1100, 176)
                    }
                // These keys match the pattern mapToSlotKey folds: tiles 0 and 1 map to the left
                // recommendation key, tiles 2 and 3 to the right.
                val slotKey = "home_recommend_app_$i"
                val appItem = host.resolveAppForSlot(slot)
                val activity = host.activity

                val wrapper = FrameLayout(activity).apply {
                    clipChildren = false
                    clipToPadding = false
                }

                // The template entry is looked up by the tile key first, then by the "shortcut_"
                // key for the same slot.
                var appliedTemplateEntry = host.findSlotByKey(slotKey)
                if (appliedTemplateEntry == null) {
                    appliedTemplateEntry = host.findSlotByKey("shortcut_$slot")
                }
                val currentSlotConfig = host.desktopState.activeTemplateId
                // A locked entry overrides the stored shortcut mode, so custom mode is never in
                // effect for it.
                val isLockedEntry = appliedTemplateEntry?.isLockedOrCmsLocked == true
                val isCustomMode =
                    !isLockedEntry && gridPrefs.getShortcutMode(slot, currentSlotConfig) == "custom"

                // Package precedence: the resolved app's package, then the template's trimmed
                // package (skipped in custom mode), else the empty string meaning no package.
                val cmsPackageName =
                    appItem?.packageName?.takeUnless { it.isBlank() }
                        ?: (if (isCustomMode) null else appliedTemplateEntry?.packageName?.trim()?.takeUnless { it.isBlank() })
                        ?: ""

                // A template entry that names another package than the resolved one is ignored.
                if (isCustomMode) {
                    // Dropping the entry in custom mode means its image, version, download URL and
                    // title data are not used anywhere below.
                    appliedTemplateEntry = null
                } else if (!isLockedEntry && cmsPackageName.isNotBlank() && appliedTemplateEntry != null) {
                    val entryPackage = appliedTemplateEntry.packageName?.trim()
                    if (entryPackage != null && entryPackage.isNotBlank() && cmsPackageName != entryPackage) {
                        appliedTemplateEntry = null
                    }
                }

                val frame = FocusOutlineFrame(activity)
                frame.cornerRadiusPx = 28.0f
                frame.contentDescription = appItem?.title ?: "\u6dfb\u52a0\u5e94\u7528"
                frame.focusBorderColor = android.graphics.Color.WHITE
                frame.focusBorderWidth = 4.5f
                frame.animateScale = 1.1f

                // Each image path below calls onCardImageReady exactly once, including when an
                // async load returns null. The badge part of the gate is released separately
                // further down.
                val imageGate = ImageGate()
                val onCardImageReady = { imageGate.markCardImageDone() }

                // A local image path is used only if it is non-blank and isReadableFile accepts
                // it; otherwise the remote and icon sources are tried.
                val cmsLocalImgPath =
                    appliedTemplateEntry?.localImagePath?.takeIf { it.isNotBlank() && LocalFiles.isLocalFile(it) }
                val entryPackageName = appliedTemplateEntry?.packageName
                val entryIcon = appliedTemplateEntry?.icon
                val entryImage = appliedTemplateEntry?.image

                val vector: View
                // With no app and no template data to show, the tile becomes a plus-icon
                // placeholder.
                if (appItem == null && cmsLocalImgPath == null &&
                    entryPackageName.isNullOrBlank() &&
                    entryIcon.isNullOrBlank() &&
                    entryImage.isNullOrBlank()
                ) {
                    // Nothing will be loaded for the placeholder, so the image half of the gate is
                    // released immediately.
                    onCardImageReady()

                    val outline = FrameLayout(activity)
                    outline.background = GradientDrawable().apply {
                        setColor(ThemeColors.overlayDark)
                        setStroke(2, ThemeColors.glassLight)
                        cornerRadius = 24.0f
                    }
                    outline.addView(
                        LucideIconView(outline.context).apply {
                            setImageResource(R.drawable.ic_vector_plus)
                        },
                        FrameLayout.LayoutParams(56, 56, Gravity.CENTER),
                    )
                    vector = outline
                } else {
                    val imageView = RoundedImageView(activity)
                    imageView.setCornerRadiusPx(24.0f)
                    imageView.scaleType = ImageView.ScaleType.FIT_CENTER

                    // Image sources are tried in order: local file, resolved app icon, template
                    // icon URL, then the template package's icon.
                    if (cmsLocalImgPath != null) {
                        // A failed decode leaves the image view empty, but the gate is still
                        // released on the next line.
                        val bitmap = host.decodeBitmapFile(cmsLocalImgPath, 160, 160)
                        if (bitmap != null) {
                            HomeRecommendationBinder.applyCardBitmap(host, imageView, bitmap)
                        }
                        onCardImageReady()
                    } else {
                        val ic = host.iconLoader
                        if (appItem != null) {
                            val cachedIconBitmap = ic.peekIcon(appItem)
                            if (cachedIconBitmap != null) {
                                HomeRecommendationBinder.applyCardBitmap(host, imageView, cachedIconBitmap)
                                onCardImageReady()
                            } else {
                                ic.loadIconAsync(appItem, false) { bmp ->
                                    if (bmp != null) {
                                        HomeRecommendationBinder.applyCardBitmap(host, imageView, bmp)
                                    }
                                    onCardImageReady()
                                }
                            }
                        } else if (!entryIcon.isNullOrBlank()) {
                            // The URL is tried against the in-memory cache, then a cached file on
                            // disk (looked up only on a memory miss), then a network load bounded
                            // to 160 by 160.
                            val imageUrl = UrlResolver.resolveDisplayUrl(entryIcon)
                            val cachedUrlEntry = RemoteImageLoader.peekCachedBitmap(imageUrl)
                            val cacheFilePath =
                                if (cachedUrlEntry == null) {
                                    RemoteImageLoader.getLocalPath(imageView.context, imageUrl)
                                } else {
                                    null
                                }
                            val decodedCacheFileBitmap =
                                cacheFilePath?.let { host.decodeBitmapFile(it, 160, 160) }
                            if (cachedUrlEntry != null) {
                                HomeRecommendationBinder.applyCardBitmap(host, imageView, cachedUrlEntry)
                                onCardImageReady()
                            } else if (decodedCacheFileBitmap != null) {
                                // A bitmap decoded from the disk cache is offered back to the
                                // memory cache so later tiles hit the fast path.
                                RemoteImageLoader.cacheBitmap(decodedCacheFileBitmap, imageUrl)
                                HomeRecommendationBinder.applyCardBitmap(host, imageView, decodedCacheFileBitmap)
                                onCardImageReady()
                            } else {
                                RemoteImageLoader.load(imageView.context, imageUrl, 160, 160) { bitmap ->
                                    if (bitmap != null) {
                                        HomeRecommendationBinder.applyCardBitmap(host, imageView, bitmap)
                                    }
                                    onCardImageReady()
                                }
                            }
                        } else if (!entryPackageName.isNullOrBlank()) {
                            val cachedPkgIconBitmap = ic.peekPackageIcon(entryPackageName)
                            if (cachedPkgIconBitmap != null) {
                                HomeRecommendationBinder.applyCardBitmap(host, imageView, cachedPkgIconBitmap)
                                onCardImageReady()
                            } else {
                                ic.loadPackageIconAsync(entryPackageName) { bmp ->
                                    if (bmp != null) {
                                        HomeRecommendationBinder.applyCardBitmap(host, imageView, bmp)
                                    }
                                    onCardImageReady()
                                }
                            }
                        } else {
                            // Reached when the entry carries only an image field or a local path
                            // that is not readable; nothing is loaded and the gate is released.
                            onCardImageReady()
                        }
                    }
                    vector = imageView
                }

                // The 144-unit image with 4-unit margins fits inside the 152-unit frame set on the
                // wrapper, leaving 4 units on every side for the focus border.
                frame.addView(
                    vector,
                    FrameLayout.LayoutParams(144, 144).apply {
                        leftMargin = 4
                        topMargin = 4
                    },
                )

                // Without a package there is no status badge, so the badge half of the gate is
                // released right away.
                if (cmsPackageName.isBlank()) {
                    imageGate.markCardBadgeDone()
                } else {
                    // The progress overlay uses the same size and offset as the image, so it
                    // exactly covers the card.
                    val instance = AppDownloadProgressOverlay(frame.context, true, 24.0f)
                    val downloadSurface1 = AppDownloadSurface.HOME_SHORTCUT
                    instance.bind(cmsPackageName, downloadSurface1, slotKey)

                    frame.addView(
                        instance,
                        FrameLayout.LayoutParams(144, 144).apply {
                            leftMargin = 4
                            topMargin = 4
                        },
                    )

                    val statusBadge = AppStatusBadgeView(frame.context, true)
                    statusBadge.cardCornerRadius = 24.0f
                    statusBadge.cornerGravity = Gravity.BOTTOM or Gravity.END

                    // Version code precedence: a positive template version, then the remote info,
                    // else 0. Name and download URL likewise prefer a non-blank template value,
                    // then the remote value, else the empty string.
                    val remoteInfo = AppDownloadCoordinator.getInstallableRemoteInfo(cmsPackageName)
                    val versionCode =
                        appliedTemplateEntry?.versionCode?.takeIf { it > 0L }
                            ?: remoteInfo?.versionCode
                            ?: 0L
                    val versionName =
                        (appliedTemplateEntry?.versionName ?: "").ifBlank { remoteInfo?.versionName ?: "" }

                    // The gate now also waits on this badge, in addition to the card image.
                    imageGate.trackBadge(statusBadge)

                    val downloadUrl =
                        (appliedTemplateEntry?.downloadUrl ?: "").ifBlank { remoteInfo?.downloadUrl ?: "" }

                    // The title falls back to the package name when no app is resolved;
                    // bindSlotBinding and the status badge receive the same title and version
                    // data.
                    SlotBinder.bindSlotBinding(
                        frame,
                        frame.context,
                        cmsPackageName,
                        appItem?.title ?: cmsPackageName,
                        downloadUrl,
                        versionCode,
                        downloadSurface1,
                        slotKey,
                        versionName,
                    )

                    statusBadge.bind(
                        packageName = cmsPackageName,
                        appVersion = versionCode,
                        downloadUrl = downloadUrl,
                        item = appItem,
                        surface = downloadSurface1,
                        slotId = slotKey,
                        remoteVersionName = versionName,
                        anchorView = frame,
                        title = appItem?.title ?: cmsPackageName,
                    )

                    frame.addView(
                        statusBadge,
                        FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            Gravity.BOTTOM or Gravity.END,
                        ).apply {
                            rightMargin = 4
                            bottomMargin = 4
                        },
                    )
                }

                val resolvedApp = appItem
                // The launch target is the resolved app if present; otherwise an AppItem is built
                // from the package alone; with neither it is null for an empty slot. Click, long
                // press and the menu key all receive this same value.
                val launchApp =
                    when {
                        resolvedApp != null -> resolvedApp
                        cmsPackageName.isNotBlank() -> {
                            val slotTitle = host.buildSlotTitle(slot, appItem, appliedTemplateEntry)
                            AppItem(
                                cmsPackageName,
                                cmsPackageName,
                                "",
                                slotTitle,
                                appliedTemplateEntry?.versionCode ?: 0L,
                                false,
                            )
                        }

                        else -> null
                    }

                frame.setOnClickListener {
                    host.launchAppSlot(slot, launchApp, frame)
                }

                frame.setOnLongClickListener {
                    host.showAppSlotMenu(slot, launchApp, frame)
                    true
                }

                // Only the press of the menu key is consumed; its release and all other keys
                // return false and keep their default handling, such as focus movement.
                frame.setOnKeyListener { _, keyCode, event ->
                    if (event.action != KeyEvent.ACTION_DOWN) {
                        false
                    } else {
                        when (keyCode) {
                            KeyEvent.KEYCODE_MENU -> {
                                host.showAppSlotMenu(slot, launchApp, frame)
                                true
                            }

                            else -> false
                        }
                    }
                }

                val cmsTitle = host.buildSlotTitle(slot, appItem, appliedTemplateEntry)
                // The "empty" shortcut mode changes how ellipsizeLabel shortens the label.
                val isUnoccupiedSlot = gridPrefs.getShortcutMode(slot, currentSlotConfig) == "empty"
                val labelSource = cmsTitle.trim().ifBlank { appItem?.title ?: "\u6dfb\u52a0\u5e94\u7528" }

                val container = MarqueeTextView(activity)
                container.text = FocusOutlineStyler.ellipsizeLabel(labelSource.trim(), isUnoccupiedSlot)
                container.setTextSize(TypedValue.COMPLEX_UNIT_PX, 32.0f)
                container.gravity = Gravity.CENTER
                container.textAlignment = View.TEXT_ALIGNMENT_CENTER
                container.includeFontPadding = false
                container.setSingleLine(true)
                container.setHorizontallyScrolling(false)
                container.ellipsize = TextUtils.TruncateAt.END
                container.marqueeRepeatLimit = -1
                FocusOutlineStyler.styleLabelText(container, false, false)

                // Inside the 176 by 218 wrapper, the 152-unit frame sits at the top. The label
                // starts at 172 and is 46 tall, so it ends exactly at 218.
                wrapper.addView(frame, FrameLayout.LayoutParams(152, 152, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
                wrapper.addView(
                    container,
                    FrameLayout.LayoutParams(176, 46, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                        topMargin = 172
                    },
                )
                FocusOutlineStyler.applyFocusStyleConditional(
                    frame,
                    wrapper,
                    88.0f,
                    FocusOutlineStyler.computeLabelCenterX(144, 4, 12),
                    false,
                )
                // Clicking the wrapper, for example on its label, behaves the same as clicking the
                // frame.
                wrapper.setOnClickListener { frame.performClick() }

                // Each tile is placed at its computed x with a fixed top of 446, the same row as
                // the recommendation tiles.
                host.desktopRoot.addView(
                    wrapper,
                    FrameLayout.LayoutParams(176, 218).apply {
                        leftMargin = stride
                        topMargin = 446
                    },
                )

                // The layout key and template entry are read again after the tile is added. The
                // title is rebuilt from a fresh lookup only when cmsTitle is blank.
                val refreshedSlotConfig = host.desktopState.activeTemplateId
                val labelText =
                    cmsTitle.trim().ifBlank {
                        var refreshedEntry = host.findSlotByKey(slotKey)
                        if (refreshedEntry == null) {
                            refreshedEntry = host.findSlotByKey("shortcut_$slot")
                        }
                        host.buildSlotTitle(slot, appItem, refreshedEntry)
                    }
                val shortLabel =
                    FocusOutlineStyler.ellipsizeLabel(
                        labelText,
                        gridPrefs.getShortcutMode(slot, refreshedSlotConfig) == "empty",
                    )

                // Resets any leftover scale on the label so the focus visual starts from its
                // natural size.
                if (container.scaleX != 1.0f || container.scaleY != 1.0f) {
                    container.scaleX = 1.0f
                    container.scaleY = 1.0f
                }

                // Clears any earlier focus animation callback before the new focus visual is
                // installed.
                frame.onFocusAnimationUpdate = null
                // The focused tile shows the full title, otherwise the shortened one.
                val focusVisual = { focused: Boolean ->
                    container.text = if (focused) labelText else shortLabel
                }
                // The same lambda is installed on the frame and registered with focusNav, so both
                // switch the label between the full and short text the same way.
                frame.onFocusVisual = focusVisual
                val onTileFocused = { host.rememberFocusedKey(slotKey) }
                host.focusNav.register(slotKey, slotText, frame, focusVisual, onTileFocused)

                // When the frame gains focus, the host is told which key, slot and app are
                // focused.
                host.attachFocusRing(frame) { host.onSlotFocused(slotKey, slot, appItem, frame) }

                // Registers the tile with the host's address bar, using the same 24 corner radius
                // as the card image.
                host.addressBar.add(TileElement(slotKey, slot, frame, container, 24.0f))
            }
        }
    }
}
