/*
 * Shows a four-column TV grid of launcher themes and applies the one the user picks. Theme data
 * starts from the stored template catalog and is refreshed on a background thread through the
 * repository. updateThemes merges presets, catalog metadata and the available ids into
 * displayedThemes, which ThemeAdapter renders as cover cards. Selecting a card calls selectTheme,
 * which marks the card active, notifies onThemeSelected and runs applyTheme to warm background,
 * blur and slot images off the main thread. prefetchTheme downloads one template's snapshot per id
 * at a time; a shared latch map lets concurrent callers wait on the same work.
 */
package com.sydavex.launcher.ui.tools

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Process
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.core.view.ViewCompat
import app.background.GridSpacingDecoration
import app.background.RecyclerFocusTask
import app.background.ThemeDispatchLambda
import app.background.ThemeFocusListener
import app.background.ThemeKeyListener
import app.background.ThemeScreenAction
import app.background.ThemeScreenFocusTask
import app.background.ThemeScreenTask
import app.background.ThemeScrollLambda
import app.desktop.DesktopTemplateMeta
import app.home.recommend.ClickDispatcher
import app.home.recommend.MultiActionLambda
import app.home.recommend.TaskRunnable
import app.home.recommend.TaskRunnable2
import app.io.buildHomeTemplateSlots
import app.io.startNamedThread
import app.launcher.DesktopConfigStore
import app.launcher.theme.LauncherThemeSpec
import app.launcher.theme.ThemePresets
import app.network.ApiClient
import app.platform.MediaCodecFilter
import app.platform.ViewApiHelper
import app.remoteimage.BundledThemes
import app.remoteimage.RemoteImageLoader
import app.ui.misc.Background
import app.ui.misc.ClipOutlineProvider
import app.ui.misc.WallpaperLoader
import app.wallpaper.BlurCache
import app.wallpaper.WallpaperImageLoader
import com.sydavex.launcher.R
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.core.network.ApiException
import com.sydavex.launcher.ui.TvScreenScaler
import com.sydavex.launcher.ui.common.LucideIconView
import com.sydavex.launcher.ui.focus.FocusListenerRegistry
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.CountDownLatch
import org.json.JSONArray
import org.json.JSONObject

/**
 * themeRepository may be null. Every network path then falls back to local preferences: loadThemes
 * uses the stored catalog and prefetchTheme returns null.
 */
class ThemeScreen(
    activity: LauncherActivity,
    val preferences: DesktopConfigStore,
    val themeRepository: ApiClient?,
    val onThemeSelected: (LauncherThemeSpec) -> Unit
) : FrameLayout(activity) {

    companion object {
        object CardHeights {
            // Cover height scales with the extra screen width shared across the four grid columns.
            val heightRegular: Int get() {
                val extraWidth = TvScreenScaler.ScaleMath.getExtraWidth2()
                var height = 233
                if (extraWidth > 0) {
                    val baseWidth = 414f
                    // With 200 px of extra width each column gains 50 px, so the height is
                    // round((50 + 414) * 233 / 414) = round(261.15) = 261, which keeps the 414:233
                    // cover ratio. With no extra width it stays 233.
                    height = Math.round((extraWidth / 4f + baseWidth) * 233 / baseWidth)
                }
                return height
            }
        }

        val colorEmerald = Color.rgb(16, 185, 129)

        val colorBlue = Color.rgb(24, 117, 240)
        val colorSkyBlue = Color.rgb(56, 182, 255)
        /**
         * Translucent white (alpha 102 of 255), painted behind a cover until its bitmap is
         * available.
         */
        val colorOverlay = Color.argb(102, 255, 255, 255)
        /**
         * Selects the manual corner-rounding paths in RoundedImageView, the cover overlay and the
         * label background, because outline clipping needs API 21.
         */
        val isPreLollipop = Build.VERSION.SDK_INT < 21
    }

    /**
     * Kept single-line and ellipsized because updateThemes later appends the theme count to it. On
     * API 21+ it is given elevation so it stays above the grid cards.
     */
    val titleView: TextView = TextView(activity).apply {
        text = "主题中心"
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, 38f)
        typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER_VERTICAL
        includeFontPadding = false
        isSingleLine = true
        ellipsize = TextUtils.TruncateAt.END
        isSelected = false
        setShadowLayer(4f, 0f, 2f, Color.argb(140, 0, 0, 0))
        if (Build.VERSION.SDK_INT >= 21) {
            ViewApiHelper.setLargeElevation(this)
            translationZ = 24f
        }
    }

    /**
     * Draws its children outside its own bounds, except for a strip just above its top edge.
     */
    val recyclerView = ClippedRecyclerView(activity)
    lateinit var adapter: ThemeAdapter

    /**
     * catalog holds the last template metadata passed to updateThemes. themes is the latest
     * resolved list, and displayedThemes is what the adapter shows; new results are compared
     * against displayedThemes to skip redundant refreshes.
     */
    var catalog: List<DesktopTemplateMeta> = preferences.getTemplateCatalog()
    var themes: List<LauncherThemeSpec> = emptyList()
    var displayedThemes: List<LauncherThemeSpec> = themes

    /**
     * Written from background prefetch threads and read on the UI thread, hence the concurrent
     * collections. prefetchLatches holds one in-flight latch per theme id, and prefetchedIds holds
     * the ids whose snapshot finished.
     */
    val prefetchLatches = ConcurrentHashMap<String, CountDownLatch>()
    val prefetchedIds = CopyOnWriteArraySet<String>()

    /**
     * While true, dispatchKeyEvent consumes every key, so navigation and selection are ignored.
     * The theme selection (ThemeDispatchLambda kind 0) sets it while a theme is applied.
     */
    var inputLocked: Boolean = false

    /**
     * Removed from the message queue in onDetachedFromWindow so it can't run after the screen
     * leaves the window.
     */
    var pendingTask: TaskRunnable? = null
    /**
     * isFetching blocks overlapping fetches. retried makes loadThemes honour only one retry
     * request, and only when retryEnabled is set.
     */
    var isFetching = false
    var retried = false

    var retryEnabled: Boolean = false

    init {
        // Children are not clipped, so card decorations that reach past their bounds stay visible.
        clipChildren = false
        clipToPadding = false
        WallpaperLoader.applyWallpaperToView(this, this)

        // The title occupies y 40 to 100; the grid below starts at 116 with 16 px of top padding.
        val titleParams = LayoutParams(LayoutParams.WRAP_CONTENT, 60).apply {
            leftMargin = 96
            topMargin = 40
        }
        addView(titleView, titleParams)

        // The adapter starts with the still-empty displayedThemes and the stored active id. Each
        // callback receives this screen, so card events route back to it.
        adapter = ThemeAdapter(
            activity = activity,
            preferences = preferences,
            themes = displayedThemes,
            selectedId = preferences.getActiveTemplateId(),
            onCoverMiss = ThemeScreenAction(0, this),
            onSelected = ThemeDispatchLambda(0, this),
            onFocused = MultiActionLambda(1, this),
            onNavigateTo = ThemeScrollLambda(this)
        )

        recyclerView.setLayoutManager(GridLayoutManager(context, 4))
        recyclerView.setPadding(96, 16, 96, 90)
        recyclerView.clipToPadding = false
        recyclerView.clipChildren = false
        recyclerView.overScrollMode = View.OVER_SCROLL_NEVER
        // FOCUS_AFTER_DESCENDANTS lets a card take focus before the RecyclerView itself does.
        recyclerView.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS

        recyclerView.addItemDecoration(GridSpacingDecoration())
        // Without an item animator, notifyDataSetChanged swaps cards instantly instead of
        // animating the rebuilt grid.
        recyclerView.itemAnimator = null
        recyclerView.adapter = adapter

        val recyclerParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
            topMargin = 116
        }
        addView(recyclerView, recyclerParams)

        // Raised so that the grid, which was added later, never draws over the title.
        titleView.bringToFront()

        post(ThemeScreenTask(this, 1))

        // With no repository this shows themes from the stored catalog at once; otherwise it
        // starts the network fetch. The prefetch warms one template's snapshot before it is
        // needed.
        loadThemes(fromRetry = false)
        prefetchTheme("hotel_service")
    }

    /**
     * A call with fromRetry=true proceeds only once, and only when retryEnabled is set and no
     * retry has run yet. Any call is a no-op while a fetch is already in progress.
     */
    fun loadThemes(fromRetry: Boolean) {
        val repo = themeRepository ?: run {
            updateThemes(catalog, preferences.getAvailableTemplateIds())
            return
        }
        if (isFetching) return
        if (fromRetry) {
            if (!retryEnabled || retried) return
            retried = true
        }
        isFetching = true
        // Network work stays off the main thread. The outcome, null on any failure, is posted back
        // so the view update runs on the UI thread.
        startNamedThread("theme-screen-fetch") {
            val attempt = runCatching { repo.fetchThemes() }
            var result = attempt.getOrNull()
            val throwable = attempt.exceptionOrNull()
            // A not-found response (HTTP 404 or API code 40401) switches to the catalog endpoint;
            // other errors leave result null.
            if (throwable is ApiException) {
                if (throwable.httpStatus == 404 || throwable.apiCode == 40401) {
                    result = runCatching { repo.fetchThemeCatalog() }.getOrNull()
                }
            }
            post(TaskRunnable2(this@ThemeScreen, 7, result))
        }
    }

    /**
     * Produces the ordered list of cards to show. Ids come from availableIds, or from catalog
     * order when it is null, and each id resolves to a preset, a preset merged with catalog
     * metadata, or a spec built from catalog data; ids that match none are dropped. It then
     * updates the title and refreshes the adapter while keeping focus on the same position.
     */
    fun updateThemes(newCatalog: List<DesktopTemplateMeta>, availableIds: Set<String>?) {
        val resolved: List<LauncherThemeSpec> = run {
            // A null set means no restriction, so every catalog template is listed in catalog
            // order. An empty catalog then yields no themes at all.
            val themeIds = availableIds ?: run {
                if (newCatalog.isEmpty()) return@run emptyList()
                newCatalog.mapTo(LinkedHashSet()) { it.templateId }
            }
            if (themeIds.isEmpty()) return@run emptyList()

            var sourceSpecs: List<LauncherThemeSpec> = ThemePresets.themes
            if (newCatalog.isNotEmpty()) {
                // Indexed under both the raw and the alias-resolved id, so a preset matches
                // catalog entries stored under either form.
                val catalogLookup = HashMap<String, DesktopTemplateMeta>()
                for (meta in newCatalog) {
                    catalogLookup[ThemePresets.resolveAlias(meta.templateId)] = meta
                    catalogLookup[meta.templateId] = meta
                }
                val merged = ArrayList<LauncherThemeSpec>()
                val knownIds = HashSet<String>()
                for (spec in sourceSpecs) {
                    val key = ThemePresets.resolveAlias(spec.themeId)
                    knownIds.add(key)
                    knownIds.add(spec.themeId)
                    val meta = catalogLookup[spec.themeId] ?: catalogLookup[key]
                    // Non-blank catalog name, category and cover override the preset's values;
                    // blank ones keep the preset values.
                    if (meta != null) {
                        merged.add(
                            spec.copy(
                                themeName = meta.name.ifBlank { spec.themeName },
                                categoryKey = meta.category.ifBlank { spec.categoryKey },
                                coverImage = meta.coverImage.ifBlank { spec.coverImage }
                            )
                        )
                        continue
                    }
                    merged.add(spec)
                }
                // Catalog templates without a preset; skip coverless ones whose name is already listed.
                customLoop@ for (meta in newCatalog) {
                    val key = ThemePresets.resolveAlias(meta.templateId)
                    val templateId = meta.templateId
                    // A coverless catalog entry named like a card already listed, such as a second
                    // "Classic" without an image, is skipped. A matching entry that has a cover is
                    // still added.
                    if (!knownIds.contains(templateId) && !knownIds.contains(key)) {
                        val displayName = meta.name.ifBlank { templateId }
                        if (meta.coverImage.isBlank() && merged.isNotEmpty()) {
                            for (spec in merged) {
                                if (spec.themeName == displayName) continue@customLoop
                            }
                        }
                        // Both id forms are recorded so a later catalog entry aliasing the same
                        // template isn't added twice.
                        knownIds.add(templateId)
                        knownIds.add(key)
                        // The theme is built from the template's layout type and params, then
                        // labelled from the catalog, with "custom" as the fallback category.
                        val base = ThemePresets.resolveTheme(templateId, meta.layoutType, meta.layoutParamsJson)
                        merged.add(
                            base.copy(
                                themeId = meta.templateId,
                                themeName = displayName,
                                categoryKey = meta.category.ifBlank { "custom" },
                                coverImage = meta.coverImage
                            )
                        )
                    }
                }
                sourceSpecs = merged
            }

            // For duplicate keys the later spec wins, because put overwrites.
            val themeMap = LinkedHashMap<String, LauncherThemeSpec>(sourceSpecs.size * 2).apply {
                sourceSpecs.forEach { spec ->
                    put(spec.themeId, spec)
                    put(ThemePresets.resolveAlias(spec.themeId), spec)
                }
            }
            val catalogMap = HashMap<String, DesktopTemplateMeta>(newCatalog.size * 2).apply {
                newCatalog.forEach { meta ->
                    put(meta.templateId, meta)
                    put(ThemePresets.resolveAlias(meta.templateId), meta)
                }
            }

            // Walks themeIds in their own order, so the grid follows availableIds or catalog order
            // rather than preset order.
            val result = ArrayList<LauncherThemeSpec>(themeIds.size)
            val seen = HashSet<String>()
            for (themeId in themeIds) {
                val canonicalId = ThemePresets.resolveAlias(themeId)
                val spec = themeMap[themeId] ?: themeMap[canonicalId]
                    ?: (catalogMap[themeId] ?: catalogMap[canonicalId])?.let { md ->
                        val base = ThemePresets.resolveTheme(
                            md.templateId, md.layoutType, md.layoutParamsJson
                        )
                        base.copy(
                            themeId = md.templateId,
                            themeName = md.name.ifBlank { md.templateId },
                            categoryKey = md.category.ifBlank { "custom" },
                            coverImage = md.coverImage
                        )
                    }
                    ?: continue
                // Deduplicates by alias: if themeIds holds both an id and its alias, only the
                // first one encountered becomes a card.
                if (seen.add(ThemePresets.resolveAlias(spec.themeId))) {
                    result.add(spec)
                }
            }
            result
        }

        // The catalog and title update even when the list is unchanged; only the adapter refresh
        // below is skipped.
        catalog = newCatalog
        themes = resolved
        // The title shows the count once at least one theme resolved, built by
        // MediaCodecFilter.buildKey from the prefix and suffix strings.
        titleView.text = if (resolved.size <= 0) "主题中心"
        else MediaCodecFilter.buildKey(resolved.size, "主题中心 · ", "款精选主题")

        if (displayedThemes == resolved) return

        // The focus position is read before notifyDataSetChanged, which rebinds all cards and
        // would lose it.
        val wasEmpty = displayedThemes.isEmpty()
        val focused = recyclerView.findFocus()
        val focusedItem = if (focused != null) recyclerView.findContainingItemView(focused) else null
        val focusedHolder = if (focusedItem != null) recyclerView.getChildViewHolder(focusedItem) else null
        val savedIndex = focusedHolder?.bindingAdapterPosition ?: -1

        displayedThemes = themes
        if (adapter.themes != displayedThemes) {
            adapter.themes = displayedThemes
            adapter.notifyDataSetChanged()
        }

        // Restores focus to the same index if it still exists; for example, the 3rd card stays
        // focused when the list grows from 5 to 8. If nothing was focused and the grid was empty
        // before, focus moves to the first card instead.
        if (savedIndex != -1 && savedIndex in displayedThemes.indices) {
            recyclerView.post(RecyclerFocusTask(this, savedIndex, 0))
        } else if (wasEmpty) {
            post(ThemeScreenFocusTask(this, 1))
        }
    }

    /**
     * Does nothing while the list is empty or FocusListenerRegistry.enabled is set. After the
     * scroll to position 0 the holder may not be laid out yet, so a posted task tries again.
     */
    fun focusFirstItem() {
        if (displayedThemes.isEmpty() || FocusListenerRegistry.enabled) return
        recyclerView.scrollToPosition(0)
        val holder = recyclerView.findViewHolderForAdapterPosition(0)
        if (holder != null) {
            holder.itemView.requestFocus()
        } else {
            recyclerView.post(ThemeScreenTask(this, 0))
        }
    }

    /**
     * Downloads a template's snapshot and warms its slot images, at most once per id at a time.
     * Returns null when there is no repository, the id is blank, or the id was already prefetched
     * and isn't stale. Otherwise it returns a latch that reaches zero when the background work
     * ends, whether it succeeded or failed, so callers can wait on it.
     */
    fun prefetchTheme(themeId: String): CountDownLatch? {
        val repo = themeRepository ?: return null
        if (themeId.isBlank()) return null
        if (prefetchedIds.contains(themeId) && !preferences.isTemplateStale(themeId)) {
            return null
        }
        val existing = prefetchLatches[themeId]
        if (existing != null) return existing
        val latch = CountDownLatch(1)
        // putIfAbsent settles the race between two threads that both saw no latch. The loser
        // returns the winner's latch and starts no thread.
        val prev = prefetchLatches.putIfAbsent(themeId, latch)
        if (prev != null) return prev

        startNamedThread("theme-home-prefetch-$themeId") {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            try {
                // A stale template sends version 0 instead of its stored version, together with
                // the catalog version, so no local version is claimed.
                val localVersion = if (preferences.isTemplateStale(themeId)) {
                    0L
                } else {
                    preferences.getTemplateVersionIfFresh(System.currentTimeMillis(), themeId)
                }
                val globalVersion = preferences.launcherPrefs.getLong("desktop_catalog_version", 0L)
                val freshSnapshot = repo.fetchDesktopConfig(localVersion, globalVersion, themeId)

                val slots = freshSnapshot.slots

                try {
                    // A not-modified reply, or one with no slots, keeps the stored snapshot, yet
                    // the id is still marked prefetched.
                    if (!freshSnapshot.notModified) {
                        if (slots.isNotEmpty()) {
                            preferences.saveTemplateSnapshot(themeId, freshSnapshot)
                            for (slot in slots.values) {
                                // Image source order per slot is localImagePath, localBgPath,
                                // image, backgroundImage, icon. The first non-blank one is loaded
                                // at 520×325.
                                var url = slot.localImagePath.takeIf { s -> s.isNotBlank() }
                                if (url == null) {
                                    url = slot.localBgPath.takeIf { s -> s.isNotBlank() }
                                }
                                if (url == null) {
                                    url = slot.image.takeIf { s -> s.isNotBlank() }
                                }
                                if (url == null) {
                                    url = slot.backgroundImage.takeIf { s -> s.isNotBlank() }
                                }
                                if (url == null) {
                                    url = slot.icon.takeIf { s -> s.isNotBlank() }
                                }
                                url?.let { u ->
                                    if (u.isNotBlank()) {
                                        RemoteImageLoader.load(context, u, 520, 325, EmptyBitmapCallbackA)
                                    }
                                }
                            }
                        }
                    }
                    prefetchedIds.add(themeId)
                } finally {
                    latch.countDown()
                    prefetchLatches.remove(themeId, latch)
                }
            } catch (_: Throwable) {
                latch.countDown()
                prefetchLatches.remove(themeId, latch)
            }
        }
        return latch
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (inputLocked) return true
        return super.dispatchKeyEvent(event)
    }

    /**
     * Marks the theme active in the adapter, rebinding all cards only when the id changed. It then
     * reports the theme to onThemeSelected before warming its assets, and posts a task to run 300
     * ms later.
     */
    fun selectTheme(theme: LauncherThemeSpec, meta: DesktopTemplateMeta?) {
        val id = theme.themeId
        if (adapter.selectedId != id) {
            adapter.selectedId = id
            adapter.notifyDataSetChanged()
        }

        onThemeSelected.invoke(theme)
        // Passes fromSelection=false, so applyTheme also starts prefetchTheme for the
        // alias-resolved id.
        applyTheme(theme, meta, fromSelection = false)
        postDelayed(ThemeScreenTask(this, 2), 300L)
    }

    /**
     * Chooses a background image for the theme and preloads it. A background thread then warms the
     * blurred wallpaper and background and every slot and widget image the template references.
     * The background comes from the skin's localImagePath, then its image, then the stored pack's
     * bg localImagePath or bgImage; for example, a skin with only image set beats a cached pack
     * path.
     */
    fun applyTheme(theme: LauncherThemeSpec, meta: DesktopTemplateMeta?, fromSelection: Boolean) {
        val themeId = ThemePresets.resolveAlias(theme.themeId)
        if (!fromSelection) {
            prefetchTheme(themeId)
        }
        val templateSkinJson = meta?.defaultSkinJson ?: "{}"
        // Malformed or missing skin JSON gives a null object instead of throwing, so the URLs
        // below become empty.
        val bgFromSkin = runCatching {
            JSONObject(templateSkinJson)
        }.getOrNull()?.optJSONObject("background")
        val imageUrl = bgFromSkin?.optString("image").orEmpty().trim()
        val localImagePath = bgFromSkin?.optString("localImagePath").orEmpty().trim()

        var cachedPath: String? = null
        preferences.getThemePackJson(themeId)?.let { packJson ->
            val bg = runCatching { JSONObject(packJson) }.getOrNull()?.optJSONObject("bg")
            if (bg != null) {
                val localPath = bg.optString("localImagePath")
                val remoteUrl = bg.optString("bgImage")
                cachedPath = localPath.takeIf { s -> s.isNotBlank() } ?: remoteUrl.takeIf { s -> s.isNotBlank() }
            }
        }

        var backgroundUrl = cachedPath ?: ""
        if (localImagePath.isNotBlank()) backgroundUrl = localImagePath
        else if (imageUrl.isNotBlank()) backgroundUrl = imageUrl

        var localBgPath: String? = null
        if (backgroundUrl.isNotBlank()) {
            RemoteImageLoader.preload(context, backgroundUrl)
            // Runs only when fromSelection is true and no 1280-wide bitmap is cached. http(s) URLs
            // map to the loader's local file, and other values map to an extracted bundled theme
            // or an existing file path. That file is decoded at 1920×1080 and offered to the cache
            // through putIfLarger.
            if (fromSelection && RemoteImageLoader.getCachedBitmap(1280, backgroundUrl) == null) {
                localBgPath = when {
                    backgroundUrl.startsWith("http://") || backgroundUrl.startsWith("https://") ->
                        RemoteImageLoader.getLocalPath(context, backgroundUrl)
                    else -> BundledThemes.extractBundledTheme(context, backgroundUrl)?.absolutePath
                        ?: if (MediaCodecFilter.fileExists(backgroundUrl)) backgroundUrl else null
                }
                localBgPath?.let { path ->
                    WallpaperImageLoader.loadBitmap(context, path, 1920, 1080, true)?.let {
                        RemoteImageLoader.cacheBitmap(it, backgroundUrl)
                    }
                }
            }
        }

        startNamedThread("theme-assets-preheat") {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            val wallpaperSource = WallpaperLoader.resolveWallpaperSource(context, allowRandom = true)
                as? Background.Image
            val wallpaperUrl = wallpaperSource?.source
            // The wallpaper is blurred first. The theme background is blurred only when it differs
            // from the wallpaper, which avoids a second identical load.
            if (!wallpaperUrl.isNullOrBlank()) {
                BlurCache.loadDefault(context, wallpaperUrl, EmptyBitmapCallbackB)
            }
            if (backgroundUrl.isNotBlank() && backgroundUrl != wallpaperUrl) {
                BlurCache.loadDefault(context, backgroundUrl, EmptyBitmapCallbackC)
            }
            val slots = buildHomeTemplateSlots(themeId)
            // LinkedHashSet drops URLs shared by several slots or widgets, so each image is loaded
            // once.
            val urls = LinkedHashSet<String>()
            slots.values.forEach { slot ->
                val url = slot.localImagePath.takeIf { s -> s.isNotBlank() }
                    ?: slot.localBgPath.takeIf { s -> s.isNotBlank() }
                    ?: slot.image.takeIf { s -> s.isNotBlank() }
                    ?: slot.backgroundImage.takeIf { s -> s.isNotBlank() }
                    ?: slot.icon.takeIf { s -> s.isNotBlank() }
                if (!url.isNullOrBlank()) urls.add(url)
            }
            val widgetsJson = meta?.defaultWidgetsJson ?: "[]"
            // runCatching swallows widget JSON errors, and widgets without a config object are
            // skipped.
            runCatching {
                val arr = JSONArray(widgetsJson)
                for (i in 0 until arr.length()) {
                    val w = arr.optJSONObject(i) ?: continue
                    val cfg = w.optJSONObject("config") ?: continue
                    var imageUrl = cfg.optString("image").takeIf { s -> s.isNotBlank() }
                    if (imageUrl == null) imageUrl = cfg.optString("backgroundImage").takeIf { s -> s.isNotBlank() }
                    if (imageUrl == null) imageUrl = cfg.optString("localImagePath").takeIf { s -> s.isNotBlank() }
                    if (imageUrl == null) imageUrl = cfg.optString("icon").takeIf { s -> s.isNotBlank() }
                    if (!imageUrl.isNullOrBlank()) urls.add(imageUrl)
                }
            }
            // This template also reads the three stored home_focus slots; icon is not a fallback
            // for them.
            if (themeId == "focus_carousel") {
                listOf("home_focus_0", "home_focus_1", "home_focus_2").forEach { slotKey ->
                    val slot = preferences.getSlot(slotKey)
                    var url = slot?.localImagePath.takeIf { s -> !s.isNullOrBlank() }
                    if (url == null) url = slot?.localBgPath.takeIf { s -> !s.isNullOrBlank() }
                    if (url == null) url = slot?.image.takeIf { s -> !s.isNullOrBlank() }
                    if (url == null) url = slot?.backgroundImage.takeIf { s -> !s.isNullOrBlank() }
                    if (!url.isNullOrBlank()) urls.add(url)
                }
            }
            for (url in urls) {
                RemoteImageLoader.load(context, url, 520, 325, EmptyBitmapCallbackD)
            }
        }
    }

    /**
     * Applies the template id, then stores the layout type and params from meta. Params are
     * written only alongside a non-blank layout type, and a null meta leaves earlier layout values
     * untouched.
     */
    fun saveDesktopLayout(templateId: String, meta: DesktopTemplateMeta?) {
        preferences.applyTemplate(templateId)
        meta?.let {
            if (it.layoutType.isNotBlank()) {
                preferences.launcherPrefs.edit().putString("desktop_layout_type", it.layoutType).apply()
                if (it.layoutParamsJson.isNotBlank()) {
                    preferences.launcherPrefs.edit().putString("desktop_layout_params", it.layoutParamsJson).apply()
                }
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Focus goes to the first card on attach. While the list is still empty, focus comes later
        // from updateThemes.
        focusFirstItem()
    }

    override fun onDetachedFromWindow() {
        pendingTask?.let { removeCallbacks(it) }
        pendingTask = null
        super.onDetachedFromWindow()
    }

    /**
     * Focus search entering this screen lands on the first card. If that card isn't bound or
     * refuses focus, normal descendant search runs. Returns false without trying while
     * FocusListenerRegistry.enabled is set.
     */
    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        if (FocusListenerRegistry.enabled) return false
        if (displayedThemes.isNotEmpty()) {
            val holder = recyclerView.findViewHolderForAdapterPosition(0)
            if (holder?.itemView?.requestFocus(direction, previouslyFocusedRect) == true) return true
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect)
    }

    /**
     * Vertical card body. On API 21+ its clipping comes from the outline provider set in
     * ThemeViewHolder, and its overrides only defer to LinearLayout.
     */
    class ClippedLinearLayout(
        context: Context
    ) : LinearLayout(context) {

        private val maskPath = Path()
        private val tmpRectF = RectF()

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
        }

        override fun dispatchDraw(canvas: Canvas) {
            super.dispatchDraw(canvas)
        }
    }

    /**
     * Cover image with rounded top corners. On API 21+ it draws normally; before that, onDraw
     * paints the bitmap itself through a shader.
     */
    class RoundedImageView(context: Context) : ImageView(context) {

        private val cornerRadius = 18f
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        private val shaderMatrix = Matrix()
        private val bounds = RectF()
        private var shaderBitmap: Bitmap? = null

        init {
            scaleType = ScaleType.CENTER_CROP
        }

        override fun onDraw(canvas: Canvas) {
            val drawable = drawable
            val bitmap = (drawable as? BitmapDrawable)?.bitmap
            // Before API 21 there is no outline clipping, so round the top corners with a bitmap shader.
            if (isPreLollipop && bitmap != null && !bitmap.isRecycled
                && width != 0 && height != 0
            ) {
                // The shader is rebuilt only when the bitmap changes, so redraws of the same cover
                // reuse it.
                if (shaderBitmap !== bitmap) {
                    paint.shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                    shaderBitmap = bitmap
                }

                // Reproduces CENTER_CROP. For example, an 800×600 bitmap in a 414×233 view scales
                // by max(0.5175, 0.388) = 0.5175 to 414×310.5 and shifts up by (233 − 310.5) / 2 =
                // −38.75 px.
                val scale = Math.max(
                    width.toFloat() / bitmap.width,
                    height.toFloat() / bitmap.height
                )
                val offsetX = (width - bitmap.width * scale) / 2f
                val offsetY = (height - bitmap.height * scale) / 2f

                shaderMatrix.setScale(scale, scale)
                shaderMatrix.postTranslate(offsetX, offsetY)
                paint.shader.setLocalMatrix(shaderMatrix)

                bounds.set(0f, 0f, width.toFloat(), height.toFloat())

                canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint)

                // Repaints everything below the corner radius as a plain rectangle, squaring the
                // bottom corners so only the top two stay rounded.
                canvas.drawRect(0f, cornerRadius, width.toFloat(), height.toFloat(), paint)
                return
            }
            super.onDraw(canvas)
        }
    }

    /**
     * Binds themes to cover cards. themes and selectedId are replaced from outside, and each
     * change needs notifyDataSetChanged. Card events go to the callbacks passed in, which route to
     * ThemeScreen.
     */
    class ThemeAdapter(
        private var activity: LauncherActivity,
        preferences: DesktopConfigStore,
        var themes: List<LauncherThemeSpec>,
        var selectedId: String,
        private val onCoverMiss: ThemeScreenAction,
        private val onSelected: ThemeDispatchLambda,
        private val onFocused: MultiActionLambda,
        private val onNavigateTo: ThemeScrollLambda
    ) : RecyclerView.Adapter<ThemeAdapter.ThemeViewHolder>() {

        init {
            setHasStableIds(true)
        }

        /**
         * Ids come from themeId hash codes, falling back to the position for an out-of-range
         * index.
         */
        override fun getItemId(position: Int): Long {
            return (themes.getOrNull(position)?.themeId?.hashCode() ?: position).toLong()
        }

        override fun getItemCount() = themes.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThemeViewHolder {
            val root = FrameLayout(activity)
            // Card height is the cover height plus 56 px for the label row, e.g. 233 + 56 = 289 at
            // base width.
            val height = CardHeights.heightRegular
            val margin = 56
            val lp = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height + margin
            )
            root.layoutParams = lp
            root.isFocusable = true
            root.isClickable = true
            root.clipChildren = false
            root.clipToPadding = false
            return ThemeViewHolder(root)
        }

        /**
         * Rebuilds a card's full state from the theme on every bind, since holders are recycled
         * across themes.
         */
        override fun onBindViewHolder(holder: ThemeViewHolder, position: Int) {
            val theme = themes[position]
            val isActive = theme.themeId == selectedId
            val itemCount = themes.size

            val title = theme.themeName
            holder.titleView.text = title

            holder.activeBadge.visibility = if (isActive) View.VISIBLE else View.GONE

            val overlay = holder.coverContainer
            // Placeholder overlay behind the cover, removed once a cached bitmap is shown. Before
            // API 21 its top corners are rounded to match the image.
            overlay.background = run {
                val drawable = GradientDrawable()
                drawable.setColor(colorOverlay)
                if (isPreLollipop) {
                    drawable.cornerRadii = floatArrayOf(18f, 18f, 18f, 18f, 0f, 0f, 0f, 0f)
                }
                drawable
            }

            // A theme without its own cover falls back to its preset's cover. If that is blank
            // too, no image is loaded.
            val coverUrl = theme.coverImage.ifBlank {
                ThemePresets.getThemeOrDefault(theme.themeId).coverImage
            }

            val cachedThumb = if (coverUrl.isNotBlank()) {
                RemoteImageLoader.getCachedBitmap(0, coverUrl)
            } else null

            // The view is tagged with the URL it now expects before any asynchronous load starts.
            holder.coverImage.tag = coverUrl

            val root = holder.root

            // A cached, unrecycled bitmap is shown at once. Otherwise the image is cleared so a
            // recycled card doesn't show another theme's cover, and a 414×233 load starts with
            // onCoverMiss passed to its callback.
            if (cachedThumb != null && !cachedThumb.isRecycled) {
                holder.coverImage.setImageBitmap(cachedThumb)
                overlay.background = null
            } else if (coverUrl.isNotBlank()) {
                holder.coverImage.setImageBitmap(null)
                RemoteImageLoader.load(
                    root.context, coverUrl, 414, 233,
                    ThemeBitmapCallback(holder, coverUrl, onCoverMiss)
                )
            } else {
                holder.coverImage.setImageBitmap(null)
            }

            ThemeViewHolder.applySelectionStyle(holder, isActive, focused = root.isFocused)

            // Unfocused cards are reset to normal scale and zero elevation, so a recycled view
            // doesn't keep the look of a previously focused card.
            if (!root.isFocused) {
                root.scaleX = 1f
                root.scaleY = 1f
                ViewCompat.setTranslationZ(root, 0f)
            }

            root.onFocusChangeListener = ThemeFocusListener(
                onFocused, theme, holder, isActive
            )
            root.setOnClickListener(ClickDispatcher(onSelected, 2, theme))
            val index = position
            // Position and item count are captured at bind time; notifyDataSetChanged rebinds
            // every card, which refreshes them.
            root.setOnKeyListener(
                ThemeKeyListener(onSelected, theme, holder, index, itemCount, onNavigateTo)
            )
        }

        class ThemeViewHolder(val root: FrameLayout) : RecyclerView.ViewHolder(root) {

            companion object {

                 /**
                  * Restyles a card for focus and active state using fresh drawables. Focused cards
                  * get brighter label and body fills and a 4 px ring, emerald for the active theme
                  * and white otherwise. The use button appears only on a focused card that isn't
                  * active, which keeps it apart from the active badge sharing its corner.
                  */
                 fun applySelectionStyle(holder: ThemeViewHolder, isActive: Boolean, focused: Boolean) {
                    holder.labelContainer.background = GradientDrawable().apply {
                        if (isPreLollipop) {
                            // Radii are listed per corner as top-left, top-right, bottom-right and
                            // bottom-left pairs, so only the bottom corners round here, under the
                            // cover.
                            cornerRadii = floatArrayOf(0f, 0f, 0f, 0f, 18f, 18f, 18f, 18f)
                        }
                        setColor(if (focused) Color.argb(55, 255, 255, 255) else Color.argb(32, 255, 255, 255))
                    }

                    holder.contentContainer.run {
                        background = GradientDrawable().apply {
                            cornerRadius = 18f
                            setColor(if (focused) Color.argb(45, 255, 255, 255) else Color.argb(20, 255, 255, 255))
                        }
                    }

                    holder.focusRing.background = if (focused) {
                        GradientDrawable().apply {
                            cornerRadius = 18f
                            setColor(android.graphics.Color.TRANSPARENT)
                            val strokeColor = if (isActive) colorEmerald else Color.WHITE
                            setStroke(4, strokeColor)
                        }
                    } else null

                    holder.titleView.run {
                        setTextColor(if (focused) Color.WHITE else Color.rgb(235, 242, 255))
                        isSelected = focused
                    }

                    holder.useButton.run {
                        if (focused && !isActive) {
                            text = "立即使用"
                            visibility = View.VISIBLE
                        } else {
                            visibility = View.GONE
                        }
                    }
                }
            }

            val contentContainer: ClippedLinearLayout
            val coverContainer: FrameLayout
            val coverImage: RoundedImageView
            val activeBadge: LinearLayout
            val labelContainer: LinearLayout
            val titleView: TextView
            val useButton: TextView
            val focusRing: View

            /**
             * Hierarchy: root holds contentContainer, with the cover above the label, and
             * focusRing is added last so the ring draws over the card.
             */
            init {
                contentContainer = run {
                    val ctx = root.context
                    ClippedLinearLayout(ctx).apply {
                        layoutParams = FrameLayout.LayoutParams(-1, -1)
                        orientation = LinearLayout.VERTICAL
                        clipChildren = true
                        clipToPadding = true
                        if (Build.VERSION.SDK_INT >= 21) {
                            outlineProvider = ClipOutlineProvider(0)
                            translationZ = 0f
                            addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ -> v.invalidateOutline() }
                        }
                    }
                }

                coverContainer = run {
                    val ctx = root.context
                    // Uses the same heightRegular as onCreateViewHolder, so the cover plus the 56
                    // px label fills the card exactly.
                    val heightPx = CardHeights.heightRegular
                    FrameLayout(ctx).apply {
                        layoutParams = LinearLayout.LayoutParams(-1, heightPx)
                        clipChildren = true
                        clipToPadding = true
                    }
                }

                coverImage = run {
                    val ctx = root.context
                    RoundedImageView(ctx).apply {
                        layoutParams = FrameLayout.LayoutParams(-1, -1)
                        scaleType = ImageView.ScaleType.CENTER_CROP
                    }
                }

                activeBadge = run {
                    val ctx = root.context
                    LinearLayout(ctx).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        setPadding(10, 6, 12, 6)
                        background = GradientDrawable().apply {
                            setColor(colorEmerald)
                            cornerRadius = 8f
                        }

                        val checkIcon = LucideIconView(ctx).apply {
                            setImageResource(R.drawable.ic_lucide_check)
                        }
                        val badgeLabel = TextView(ctx).apply {
                            MediaCodecFilter.styleText(this, "当前使用", Color.WHITE, 0, 18f)
                            typeface = Typeface.DEFAULT_BOLD
                            setPadding(6, 0, 0, 0)
                            includeFontPadding = false
                        }

                        addView(checkIcon, LinearLayout.LayoutParams(22, 22))
                        addView(badgeLabel, LinearLayout.LayoutParams(-2, -2))
                    }
                }

                labelContainer = run {
                    val ctx = root.context
                    LinearLayout(ctx).apply {
                        layoutParams = LinearLayout.LayoutParams(-1, 56)
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        setPadding(16, 0, 16, 0)
                    }
                }

                titleView = run {
                    val ctx = root.context
                    TextView(ctx).apply {
                        setTextColor(Color.WHITE)
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, 30f)
                        typeface = Typeface.DEFAULT_BOLD
                        isSingleLine = true
                        ellipsize = TextUtils.TruncateAt.MARQUEE
                        // -1 repeats the marquee forever. It scrolls only while isSelected is
                        // true, which applySelectionStyle sets for focused cards.
                        marqueeRepeatLimit = -1
                        isFocusable = false
                        includeFontPadding = false
                        setShadowLayer(4f, 0f, 2f, Color.argb(140, 0, 0, 0))
                    }
                }

                useButton = run {
                    val ctx = root.context
                    TextView(ctx).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        setTextColor(Color.WHITE)
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, 18f)
                        typeface = Typeface.DEFAULT_BOLD
                        setPadding(12, 6, 12, 6)
                        includeFontPadding = false
                        visibility = View.GONE
                        background = GradientDrawable(
                            GradientDrawable.Orientation.LEFT_RIGHT,
                            intArrayOf(colorBlue, colorSkyBlue)
                        ).apply {
                            cornerRadius = 8f
                        }
                    }
                }

                focusRing = run {
                    val ctx = root.context
                    View(ctx).apply {
                        layoutParams = FrameLayout.LayoutParams(-1, -1)
                        // Decoration only; it must not take focus or clicks away from root.
                        isFocusable = false
                        isClickable = false
                    }
                }

                coverContainer.addView(coverImage)
                val activeParams = FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END).apply {
                    topMargin = 10
                    rightMargin = 10
                }
                // Each child gets its own copy of the shared params. The badge and use button sit
                // in the same top-right corner and are never visible together.
                coverContainer.addView(activeBadge, FrameLayout.LayoutParams(activeParams))
                coverContainer.addView(useButton, FrameLayout.LayoutParams(activeParams))

                labelContainer.addView(titleView, LinearLayout.LayoutParams(-1, -2))

                contentContainer.addView(coverContainer)
                contentContainer.addView(labelContainer)

                root.addView(contentContainer)
                root.addView(focusRing)
            }
        }
    }
}
