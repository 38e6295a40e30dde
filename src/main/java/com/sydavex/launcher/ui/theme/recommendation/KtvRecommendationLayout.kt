/*
 * Builds the KTV-style home recommendation row: a horizontally scrolling strip of up to 20 cards,
 * each merged from slot settings and KTV module data, with download overlays, status badges, menus
 * and click handlers. build must run first, because it fills items, which bindFocus and
 * resolveStoredKey then read to wire directional focus and remap saved focus keys. Focusing a card
 * calls bindCard, which picks a background path (the card's own image, else the style image, else
 * none) and swaps the host background through loadBitmap. loadBitmap shares one LruCache and a map
 * of waiting callbacks between the main thread and a single decode thread, and refreshGeneration
 * lets newer focus changes discard stale image results.
 */
package com.sydavex.launcher.ui.theme.recommendation

import app.desktop.DesktopBgConfig
import app.desktop.HomeKtvUtils
import app.desktop.KtvModule
import app.home.recommend.AppTileClickListener
import app.home.recommend.DispatchKeyListener
import app.home.recommend.DetailLongClickListener
import app.home.recommend.RecommendationLayout
import app.home.recommend.SlotChoiceDialog
import app.install.AppDownloadCoordinator
import app.remoteimage.BundledThemes
import app.remoteimage.RemoteImageLoader
import app.ui.misc.BadgeBinder
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.domain.SubScreenModes
import com.sydavex.launcher.platform.download.AppDownloadSurface
import com.sydavex.launcher.ui.TvScreenScaler
import com.sydavex.launcher.ui.common.AppDownloadProgressOverlay
import com.sydavex.launcher.ui.common.AppStatusBadgeView
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * As a singleton, items, both caches and the generation counter outlive each build call and are
 * reset only where build resets them.
 */
internal object KtvRecommendationLayout : RecommendationLayout {
    /**
     * Fallback titles, used only when neither state, preferences nor slots yield any module; build
     * turns them into ids home_ktv_0 to home_ktv_3.
     */
    private val defaultTabTitles = arrayOf("K歌", "短视频", "戏曲", "音乐")
    /**
     * Modules currently shown. build sets this list and caps it at 20, and bindFocus and
     * resolveStoredKey read it; it stays empty until the first build.
     */
    internal var items: List<KtvModule> = emptyList()
    /**
     * Cancelled and cleared at the start of every build.
     */
    internal var pendingAnimator: ValueAnimator? = null
    /** Sequence number of the strip's latest scroll and when it ran (MainThreadTask kind 0). */
    internal var selectedIndex = 0
    internal var lastRefreshTime = 0L

    // ---- Image loading (single-thread executor + LruCache) ----
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single worker, so local-file decodes run one at a time off the main thread, in submission
     * order.
     */
    internal val imageExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable)
    }
    /**
     * Maps a url to the callbacks waiting for it and is touched only inside synchronized blocks on
     * itself. The first callback for a url starts the load, and all of them are drained together
     * when it finishes.
     */
    internal val pendingCallbacks = HashMap<String, MutableList<(Bitmap?) -> Unit>>()
    /**
     * The budget is 32 MiB counted in bytes by sizeOf. A 960x540 RGB_565 bitmap counts 1,036,800
     * bytes, so about 32 such backgrounds fit before the least recently used one is evicted.
     */
    internal val bitmapCache = object : LruCache<String, Bitmap>(32 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int =
            // RGB_565 takes 2 bytes per pixel, everything else is counted as 4.
            value.width * value.height * (if (value.config == Bitmap.Config.RGB_565) 2 else 4)
    }
    // 解码目标尺寸 (设计稿 1920x1080).
    private const val decodeTargetW = 1920
    /**
     * These dimensions are passed only to RemoteImageLoader.load; the local-file decode path uses
     * inSampleSize instead.
     */
    private const val decodeTargetH = 1080

    /** 加载图片并回调; 同一 url 的并发请求只提交一次, 结果共享. */
    private fun loadBitmap(
        activity: LauncherActivity,
        url: String,
        callback: (Bitmap?) -> Unit,
    ) {
        // A memory hit answers synchronously on the caller's thread and never touches the pending
        // map.
        val mem = bitmapCache.get(url)
        if (mem != null && !mem.isRecycled) {
            callback(mem)
            return
        }

        // Only the caller that creates the list (size 1) starts a load; later callers just wait in
        // it. For example, three cards with the same background produce one decode and three
        // callbacks.
        val needSubmit = synchronized(pendingCallbacks) {
            val list = pendingCallbacks.getOrPut(url) { mutableListOf() }
            list.add(callback)
            list.size == 1
        }

        if (needSubmit) {
            // 顺序: extractBundledTheme → RemoteImageLoader.getLocalPath → RemoteImageLoader.load (异步下载).
            val bundledPath = BundledThemes.extractBundledTheme(activity, url)?.absolutePath ?: url
            val bundledFile = File(bundledPath)
            // A zero-length file is treated as absent.
            val localPath = if (bundledFile.isFile && bundledFile.length() > 0L) {
                bundledPath
            } else {
                RemoteImageLoader.getLocalPath(activity, url)
            }
            // With a usable local file, decoding happens on the worker. A failed decode passes
            // null to every waiter and caches nothing, so a later call for the same url tries
            // again.
            if (!localPath.isNullOrBlank() && File(localPath).let { it.isFile && it.length() > 0L }) {
                imageExecutor.execute {
                    val bitmap = decodeAndNotify(url, localPath)
                    // The cache write and the callback drain happen on the main thread, so
                    // callbacks may touch views directly.
                    mainHandler.post {
                        bitmap?.let { bitmapCache.put(url, it) }
                        synchronized(pendingCallbacks) {
                            pendingCallbacks.remove(url)?.forEach { it(bitmap) }
                        }
                    }
                }
                // Returning here keeps a local hit from also starting a remote download.
                return
            }

            // 远程URL：用 RemoteImageLoader 异步下载
            RemoteImageLoader.load(activity, url, decodeTargetW, decodeTargetH) { bitmap ->
                mainHandler.post {
                    bitmap?.let { bitmapCache.put(url, it) }
                    synchronized(pendingCallbacks) {
                        pendingCallbacks.remove(url)?.forEach { it(bitmap) }
                    }
                }
            }
        }
    }

    /**
     * Runs on the image worker. It prefers RemoteImageLoader's memory entry; otherwise it decodes
     * at half of each dimension in RGB_565. A 1920x1080 file becomes 960x540, using 1,036,800
     * bytes instead of 8,294,400 for a full-size ARGB decode. It returns null when BitmapFactory
     * cannot decode the file.
     */
    private fun decodeAndNotify(url: String, localPath: String): Bitmap? {
        // 先查 RemoteImageLoader 的内存缓存（可能已被预下载加载过）
        val cached = RemoteImageLoader.getCachedBitmap(0, url)
        if (cached != null && !cached.isRecycled) return cached

        // File -> Bitmap 目标 RGB_565 + BitmapFactory.inSampleSize 快速降采样 50%.
        val opts = BitmapFactory.Options().apply {
            inSampleSize = 2
            inPreferredConfig = Bitmap.Config.RGB_565
        }
        return BitmapFactory.decodeFile(localPath, opts)
    }

    /**
     * A solid fill for cards that have no custom image.
     */
    private val cardBackgroundColor = Color.parseColor("#454545")

    /**
     * Returns null for blank titles or titles containing 娱乐模块, so the caller's elvis chain falls
     * through to the next title source.
     */
    internal fun sanitizeTitle(title: String?): String? {
        val t = title?.trim().orEmpty()
        return t.takeIf { it.isNotBlank() && !it.contains("娱乐模块") }
    }

    // ---- Background refresh ----
    // When user focuses a KTV card, refresh background to match focused card:
    // - Card's own bgImage → use it
    // - Otherwise colour scheme → empty (pure colour)
    // - Otherwise image scheme → fall back to style background
    private var refreshGeneration = 0
    /**
     * Null after build. onFocused compares against it, so the first focus after a build passes
     * focused=false and only a move between two different cards passes true.
     */
    private var lastFocusedKey: String? = null

    /**
     * Returns "" for a colour background, which applies when preferColor is set, or when the
     * module config is not media and the style uses colour. Otherwise it takes the first media
     * config with an image, bgConfig before styleConfig, preferring localImagePath over bgImage; a
     * path containing /assets/ktv_bg_ also yields "". For example, a non-media bgConfig plus a
     * media style with only bgImage "a/b.jpg" returns "a/b.jpg".
     */
    private fun resolveBgPath(bgConfig: DesktopBgConfig, styleConfig: DesktopBgConfig, preferColor: Boolean): String {
        // Colour background (module or style level) means no image.
        if (preferColor || (!bgConfig.isMediaType() && styleConfig.usesColorBackground())) return ""
        // Media-type bgConfig overrides style image.
        val customBg = bgConfig.takeIf { it.isMediaType() && (it.bgImage.isNotBlank() || it.localImagePath.isNotBlank()) }
            ?: styleConfig.takeIf { it.isMediaType() && (it.bgImage.isNotBlank() || it.localImagePath.isNotBlank()) }
        if (customBg == null) return ""
        return customBg.localImagePath.trim().ifBlank { customBg.bgImage.trim() }
            .takeUnless { it.contains("/assets/ktv_bg_") } ?: ""
    }

    /**
     * This layout never supplies a recommend key.
     */
    override fun getRecommendKey(): String? = null

    /**
     * Does nothing until build has filled items. Down from top-bar keys home_top_0 to home_top_8
     * and from the weather item lands on the first card. Up from any card goes to home_top_0, and
     * left and right step between neighbours.
     */
    override fun bindFocus(host: HomeRecommendationBinder) {
        val modules = items
        if (modules.isEmpty()) return
        val firstKey = modules.first().id
        for (i in 0 until 9) {
            host.remapSlot(View.FOCUS_DOWN, "home_top_$i", firstKey)
        }
        host.remapSlot(View.FOCUS_DOWN, "home_top_weather", firstKey)
        for (i in modules.indices) {
            val key = modules[i].id
            host.remapSlot(View.FOCUS_UP, key, "home_top_0")
            if (i > 0) {
                host.remapSlot(View.FOCUS_LEFT, key, modules[i - 1].id)
            }
            if (i < modules.lastIndex) {
                host.remapSlot(View.FOCUS_RIGHT, key, modules[i + 1].id)
            }
        }
        // Passes the last and first ids to linkRowEnds, then marks the row's outer edges as focus
        // boundaries.
        host.linkRowEnds(modules.last().id, modules.first().id, null, null)
        host.bindSlotView(modules.first().id, View.FOCUS_LEFT, true)
        host.bindSlotView(modules.last().id, View.FOCUS_RIGHT, true)
    }

    /**
     * Maps a focus key saved by another home layout onto a card id; unknown keys pass through
     * unchanged. For example, with 5 items "home_slot_7" is clamped from index 7 to 4, the fifth
     * card, while a non-numeric suffix gives index 0. With no items, every mapped case falls back
     * to "home_ktv_0".
     */
    override fun resolveStoredKey(storedKey: String): String = when {
        storedKey.startsWith("home_ktv_") -> {
            items.firstOrNull { it.id == storedKey }?.id
                ?: items.firstOrNull()?.id
                ?: "home_ktv_0"
        }
        storedKey.startsWith("home_slot_") || storedKey.startsWith("home_grid_") -> {
            // These prefixes always contain '_', so this takes the text after the last underscore.
            val index = storedKey.substringAfterLast('_', storedKey).toIntOrNull() ?: 0
            val module = items.getOrNull(index.coerceIn(0, maxOf(0, items.lastIndex)))
            module?.id ?: "home_ktv_0"
        }
        storedKey == "home_all_apps" -> items.lastOrNull()?.id ?: "home_ktv_0"
        storedKey == "home_hero" ||
            storedKey.startsWith("home_recommend_") ||
            storedKey == "home_weather_clock" -> "home_ktv_0"
        else -> storedKey
    }

    /**
     * Resets the animation and focus state, merges the module list, shows the first background,
     * warms every card's background, then builds the scroll row and places it on the host.
     */
    override fun build(host: HomeRecommendationBinder) {
        pendingAnimator?.cancel()
        pendingAnimator = null
        // Bumping the counter here invalidates background callbacks still pending from the
        // previous build.
        refreshGeneration++
        lastFocusedKey = null
        val state = host.desktopState
        val prefs = host.preferences
        // Desktop state modules take priority; preferences are used only when the state has none.
        val rawItems = state.ktvModules.ifEmpty { prefs.getKtvModules() }
        var resolved = rawItems

        // 已注册的 key + 偏好中的 key + item id, 经 sortedHomeKtvKeys 排序.
        val registeredKeys = state.slots.keys
        val paired = prefs.getAllSlots().keys
        val itemIds = rawItems.map { it.id }
        // The key order comes from HomeKtvUtils. A key becomes a tab only if a slot or a module
        // exists for it; keys with neither are dropped.
        @Suppress("UNCHECKED_CAST")
        val orderedKeys = HomeKtvUtils.sortedHomeKtvKeys(registeredKeys, paired, itemIds) as List<String>
        if (orderedKeys.isNotEmpty()) {
            val tabs = mutableListOf<KtvModule>()
            for (key in orderedKeys) {
                // A live state slot is preferred over the stored one.
                val slot = state.slots[key] ?: prefs.getSlot(key)
                val module = rawItems.firstOrNull { it.id == key }
                // Slot values win; module values are the fallback.
                if (slot != null || module != null) {
                    // Each field takes its first non-blank source. Title: sanitized slot title,
                    // then custom title, then sanitized module title or "". Card image: slot local
                    // path, then slot image, then module cardPath. Background follows the same
                    // order.
                    tabs += KtvModule(
                        id = key,
                        title = sanitizeTitle(slot?.title)
                            ?: prefs.getGridCustomTitle(key)?.trim()?.takeIf { it.isNotBlank() }
                            ?: sanitizeTitle(module?.title).orEmpty(),
                        packageName = slot?.packageName.orEmpty().trim()
                            .ifBlank { module?.packageName.orEmpty().trim() },
                        cardPath = slot?.localImagePath.orEmpty().trim()
                            .ifBlank { slot?.image.orEmpty().trim() }
                            .ifBlank { module?.cardPath.orEmpty().trim() },
                        backgroundPath = slot?.localBgPath.orEmpty().trim()
                            .ifBlank { slot?.backgroundImage.orEmpty().trim() }
                            .ifBlank { module?.backgroundPath.orEmpty().trim() },
                    )
                }
            }
            // If no key produced a tab, the raw items are kept unchanged.
            if (tabs.isNotEmpty()) resolved = tabs
        }
        if (resolved.isEmpty()) {
            resolved = defaultTabTitles.mapIndexed { i, title ->
                KtvModule(id = "home_ktv_$i", title = title, packageName = "", cardPath = "", backgroundPath = "")
            }
        }

        // The defaults above guarantee at least one element, so items.first() below always has a
        // value.
        items = resolved.take(20)

        // Show the first card's background right away.
        bindCard(host = host, item = items.first(), focused = false)

        // Warm the background image of every card.
        items.forEach { item ->
            item.backgroundPath.orEmpty().trim().takeIf { it.isNotBlank() }?.let {
                // The empty callback only fills bitmapCache, so the first focus on a card can hit
                // memory.
                loadBitmap(host.activity, it) {}
            }
        }

        val scrollWidth = if (host.shouldScaleTiles()) {
            TvScreenScaler.ScaleMath.adjustForExtraWidth(1920)
        } else {
            1920
        }
        // Returning false and 0 stops focus changes from triggering the built-in auto-scroll;
        // onFocused scrolls explicitly instead.
        val scroll = object : HorizontalScrollView(host.activity) {
            override fun requestChildRectangleOnScreen(
                child: View,
                rectangle: android.graphics.Rect,
                immediate: Boolean
            ): Boolean = false
            override fun computeScrollDeltaToGetChildRectOnScreen(rect: android.graphics.Rect): Int = 0
        }.apply {
            // The scroll view itself never takes focus; focus goes to the cards inside it.
            isFocusable = false
            isHorizontalScrollBarEnabled = false
            isHorizontalFadingEdgeEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            clipChildren = false
            clipToPadding = false
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            setPadding(0, 24, 0, 0)
        }

        val row = LinearLayout(scroll.context).apply {
            orientation = LinearLayout.HORIZONTAL
            clipChildren = false
            clipToPadding = false
            // The 96 px side padding matches the 96 subtracted in the onFocused scroll.
            setPadding(96, 0, 96, 0)
        }
        items.forEachIndexed { index, item ->
            val pkg = item.packageName.ifBlank { null }
            val installedApp = pkg?.let(host::findAppItem)
            val slot = host.resolveSlot(item.id)
            val hasCustomCardImage = item.cardPath.orEmpty().isNotBlank() ||
                !slot?.image.isNullOrBlank() ||
                !slot?.localImagePath.isNullOrBlank()

            // Version/download info: trust the slot only when its packageName matches
            // the card's package; otherwise fall back to the remote store entry.
            val normalizedApp = item.packageName.ifBlank { slot?.packageName.orEmpty() }.trim()
            // The slot is trusted for version and download data only when its package matches. For
            // example, a card for com.a with a slot for com.b uses the remote store entry.
            val slotForChecks = slot?.takeIf { normalizedApp.isNotBlank() && it.packageName == normalizedApp }
            val remoteInfo = if (normalizedApp.isNotBlank()) {
                AppDownloadCoordinator.getInstallableRemoteInfo(normalizedApp)
            } else {
                null
            }
            val downloadUrl = slotForChecks?.downloadUrl.orEmpty().ifBlank { remoteInfo?.downloadUrl.orEmpty() }
            // Uses the slot's versionCode if positive, then the remote one, then 0.
            val versionCode = slotForChecks?.versionCode?.takeIf { it > 0 } ?: remoteInfo?.versionCode ?: 0L
            val versionName = slotForChecks?.versionName.orEmpty().ifBlank { remoteInfo?.versionName.orEmpty() }

            val container = FrameLayout(row.context).apply {
                clipChildren = false
                clipToPadding = false
            }

            // Each card is 420x250 at top 10 inside a 420x364 container.
            val cardFrame = host.card(
                slotKey = item.id,
                slotLabel = "KTV_MODULES",
                left = 0,
                top = 10,
                width = 420,
                height = 250,
                iconRes = 0,
                imagePath = item.cardPath.orEmpty(),
                borderColor = -1,
                foregroundMarginDp = 4f,
                focusScale = 1.06f,
                container = container,
                onFocused = {
                    val prev = lastFocusedKey
                    lastFocusedKey = item.id
                    bindCard(host = host, item = item, focused = prev != null && prev != item.id)
                    // Scroll the row so the focused card is visible.
                    scroll.post {
                        // Posted so layout has run; the card's container is found in the row by
                        // its index.
                        val card = (scroll.getChildAt(0) as? ViewGroup)?.getChildAt(index) ?: return@post
                        // Scrolls so the card sits 96 px from the left edge. Card i has left
                        // 96+516i, so the third card (index 2) scrolls to 1032, and the first
                        // scrolls to 0.
                        scroll.smoothScrollTo(maxOf(0, card.left - 96), 0)
                    }
                },
                showTitle = false,
                onAttached = {
                    contentDescription = item.title.ifBlank { item.id }
                    if (normalizedApp.isNotBlank()) {
                        // The progress overlay and status badge are added only when the card has a
                        // package.
                        val surface = AppDownloadSurface.RECOMMENDATION
                        val overlay = AppDownloadProgressOverlay(
                            context = context,
                            enableBlur = true,
                            cornerRadiusDp = 24f,
                        )
                        overlay.bind(normalizedApp, surface, item.id)
                        addView(
                            overlay,
                            FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT
                            )
                        )
                        // The badge sits in the top-end corner at zero margin and gets the version
                        // and download data chosen above.
                        val badge = AppStatusBadgeView(context, false)
                        badge.cardCornerRadius = 24f
                        badge.cornerGravity = Gravity.TOP or Gravity.END
                        // The card may carry a binder that wants to know about the badge.
                        (getTag(2131362014) as? BadgeBinder)?.bindBadge(badge)
                        badge.bind(
                            packageName = normalizedApp,
                            appVersion = versionCode,
                            downloadUrl = downloadUrl,
                            item = installedApp,
                            surface = surface,
                            slotId = item.id,
                            remoteVersionName = versionName
                        )
                        val badgeLp = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            Gravity.TOP or Gravity.END
                        )
                        badgeLp.topMargin = 0
                        badgeLp.rightMargin = 0
                        addView(badge, badgeLp)
                    }
                    if (!hasCustomCardImage) {
                        // The grey rounded fill is applied only when no custom card image exists.
                        background = GradientDrawable().apply {
                            setColor(cardBackgroundColor)
                            cornerRadius = 24f
                        }
                    }
                },
            )

            // The edited slot wins over the resolved one. No menu opens for all-apps jump slots,
            // locked slots or a finishing activity.
            val showMenu: () -> Unit = {
                val edited = host.findSlotByKey(item.id)
                val menuSlot = edited ?: host.resolveSlot(item.id)
                val allAppsJump = SubScreenModes.isAllAppsJump(menuSlot?.jumpType, menuSlot?.packageName)
                val locked = menuSlot != null && menuSlot.isLocked
                if (!allAppsJump && !locked) {
                    val activity = host.activity
                    if (!activity.isFinishing) {
                        val store = host.preferences
                        val hasPackage = !store.getGridCustomPkg(item.id).isNullOrBlank()
                        val currentTitle = store.getGridCustomTitle(item.id).orEmpty()
                        val dialog = SlotChoiceDialog(
                            activity = activity,
                            anchor = cardFrame,
                            slotKey = item.id,
                            showRestore = hasPackage,
                            defaultLabel = currentTitle,
                            onReplace = { host.showAppPicker(activity, item.id, cardFrame) },
                            onRestore = {
                                RestoreDefaultAction(host, item.id).invoke()
                            },
                            onCancel = { cardFrame.requestFocus() },
                        )
                        // The dialog is kept on host.dialog before it is shown.
                        host.dialog = dialog
                        dialog.show()
                    }
                }
            }

            // The menu key, the key listener and a long press all open the same showMenu.
            host.addMenuFrame(cardFrame) { showMenu() }

            cardFrame.setOnClickListener(AppTileClickListener(host, item.id, normalizedApp, item, remoteInfo, installedApp))
            cardFrame.setOnKeyListener(DispatchKeyListener(0, showMenu))

            cardFrame.setOnLongClickListener(DetailLongClickListener(showMenu))

            // Each container is 420 wide and 364 high, with a 96 px gap before every card after
            // the first.
            val lp = LinearLayout.LayoutParams(420, 364)
            if (index > 0) lp.leftMargin = 96
            row.addView(container, lp)
        }

        // A width of -2 (WRAP_CONTENT) lets the row grow past the scroll width so it can scroll.
        // The strip is then placed at x=(1920-scrollWidth)/2, which is 0 when no scaling applies.
        val sharedLp = ViewGroup.LayoutParams(-2, 364)
        scroll.addView(row, sharedLp)

        // 滚动区水平居中放置.
        host.addViewAt(scroll, (1920 - scrollWidth) / 2, 646, scrollWidth, 364)
    }

    /**
     * Chooses the background for a card and applies it through the host. The card's own background
     * wins over the style path from resolveBgPath, and a blank result hides the background view.
     */
    private fun bindCard(
        host: HomeRecommendationBinder,
        item: KtvModule,
        focused: Boolean
    ) {
        val itemBg = item.backgroundPath.orEmpty().trim()
        val bgConfig = host.desktopState.bgConfig
        val store = host.preferences
        val styleConfig = store.getBgConfig()

        // effectiveBg = itemBg, fallback in order:
        // style-level pure colour → empty (colour backgrounds are painted elsewhere)
        // style-level image → use it
        val preferColor =
            bgConfig.usesColorBackground()
        // preferColor comes only from the module-level config.
        val styleBg = resolveBgPath(bgConfig, styleConfig, preferColor)
        val effectiveBg = itemBg.ifBlank { styleBg }

        // Captures a new generation that the async callback below is checked against.
        val gen = ++refreshGeneration

        // With no background path, the background view is hidden and the key cleared, but only
        // while the wallpaper shows and the host is alive.
        if (effectiveBg.isBlank()) {
            if (host.isWallpaperShowing() && !host.destroyed) {
                host.currentBackgroundKey = ""
                host.backgroundView?.let {
                    if (it.visibility != View.GONE) {
                        it.animate()?.cancel()
                        it.alpha = 0f
                        it.visibility = View.GONE
                        it.setImageDrawable(null)
                    }
                }
            }
            return
        }

        // Whether the card's own bg differs from the style-level bg.
        val differentImage = if (itemBg.isBlank()) {
            // With no item background, the style image is used and counts as the same image.
            false // no item-level bg; the style-level bg is used
        } else if (itemBg.isBlank() || styleBg.isBlank()) {
            // At this point itemBg is non-blank, so a blank style path means a different image.
            true
        } else if (itemBg == styleBg) {
            false // exact match
        } else {
            // Compare filename (last path segment), ignoring query params.
            val itemFile = itemBg.substringBefore('?').substringAfterLast('/')
            // The comparison uses only the file name, so "a/b/bg.jpg?v=2" and "c/bg.jpg" count as
            // the same image.
            val styleFile = styleBg.substringBefore('?').substringAfterLast('/')
            itemFile.isBlank() || itemFile != styleFile
        }

        // When the image is the style one and the wallpaper is not showing, the cache is only
        // warmed.
        if (!differentImage && !host.isWallpaperShowing()) {
            // Nothing is shown yet; only warm the cache.
            loadBitmap(host.activity, effectiveBg) {}
            return
        }

        // A hit in either memory cache is applied at once, with no generation check.
        val cached = bitmapCache.get(effectiveBg)?.takeIf { !it.isRecycled }
            ?: RemoteImageLoader.getCachedBitmap(0, effectiveBg)?.takeIf { !it.isRecycled }
        if (cached != null) {
            host.setBackgroundBitmap(cached, effectiveBg)
            return
        }
        loadBitmap(host.activity, effectiveBg) { bitmap ->
            if (gen == refreshGeneration && bitmap != null && !bitmap.isRecycled) {
                // A style-only background is skipped on the first focus while the wallpaper is
                // hidden.
                if (itemBg.isBlank() && !focused && !host.isWallpaperShowing()) {
                    return@loadBitmap
                }
                host.setBackgroundBitmap(bitmap, effectiveBg)
            }
        }
    }

}
