/*
 * Keeps one in-memory DesktopState built from the DesktopConfigStore preferences, applies the
 * marquee, layout, weather and catalog data pushed to it, and calls every registered listener with
 * the new state whenever something visible changes. Every write to `state` runs inside
 * synchronized(this), and listeners are called after the lock is released. buildState is the
 * single path from preferences to state, and it repairs slot ownership in preferences before
 * reading them. applyLayout saves each snapshot and then picks one of three outcomes: a partial
 * update for a foreign template, a silent refresh when nothing meaningful changed, or a full
 * replacement. The pending flag is set by isEnabled and cleared by isLocked or by a full layout
 * apply.
 */
package app.desktop

import android.content.SharedPreferences
import app.home.recommend.MultiActionLambda
import app.io.buildHomeTemplateSlots
import app.io.needsBackgroundRefresh
import app.io.shouldUpdateBackground
import app.launcher.DesktopConfigStore
import app.launcher.theme.ThemePresets
import app.numeric.matchesSnapshotTemplate
import com.sydavex.launcher.domain.PageTurnStyles
import com.sydavex.launcher.platform.desktop.HomeWallpaperFallback
import org.json.JSONArray
import org.json.JSONObject
import weather.WeatherSnapshot
import java.util.concurrent.CopyOnWriteArraySet

/**
 * 桌面状态仓库：从偏好构建 [DesktopState]，应用下发的快照并通知监听者。
 */
class DesktopStateStoreImpl(
    private val preferences: DesktopConfigStore
) : DesktopHost {

    /**
     * A copy-on-write set lets notifyListeners iterate while other threads add or remove
     * listeners. Adding the same lambda instance twice stores it only once.
     */
    private val listeners = CopyOnWriteArraySet<(DesktopState) -> Any?>()
    @Volatile private var state: DesktopState = buildState()
    /**
     * Set to true only by isEnabled. Cleared by isLocked and by the full-replacement branch of
     * applyLayout. isReady exposes it as is.
     */
    @Volatile private var pending = false
    /**
     * Matches a path segment of exactly twelve digits followed by a segment of exactly 32 hex
     * characters, each bounded by slashes. normalizePath collapses such a pair to a single slash.
     */
    private val pathIdPattern = Regex("/\\d{12}/[0-9a-fA-F]{32}/")

    /**
     * Returns the cached state without reading preferences again. getRootConfig is the method that
     * rebuilds it.
     */
    override fun getDefaultConfig(): DesktopState = state

    override fun applyPreset(snapshot: DesktopMarqueeSnapshot): DesktopState {
        val changed: Boolean
        synchronized(this) {
            // The comparison is made before saving, and the snapshot is saved even when it equals
            // the current marquee.
            changed = state.marquee != snapshot
            preferences.saveMarquee(snapshot)
            if (changed) {
                state = state.copy(marquee = snapshot)
            }
        }
        // Notification happens outside the lock so a listener that calls back into this store
        // cannot deadlock on its monitor.
        if (changed) notifyListeners()
        return state
    }

    /**
     * Returns the state after the update. A snapshot for another template only touches shared
     * style fields. A matching snapshot with no meaningful difference refreshes decorative fields
     * without notifying. Anything else replaces the state and notifies.
     */
    override fun applyLayout(snapshot: DesktopHomeSnapshot): DesktopState {
        // A not-modified snapshot changes nothing: it is not saved, and the catalog is not
        // applied.
        if (snapshot.notModified) return state

        // Applied first so the comparisons below see any dynamic template it installs. It can
        // notify listeners by itself, so one call may notify twice.
        applyCatalog(snapshot.templateCatalog)

        val isUserSkin = preferences.isUserSelectedTheme()
        val localActiveId = preferences.getActiveTemplateId()
        val activeTemplateMatched = matchesSnapshotTemplate(localActiveId, snapshot.activeTemplateId, isUserSkin)

        if (!activeTemplateMatched) {
            // 快照指向别的模板：入库后只更新副屏、翻页动画、背景、品牌与顶栏
            preferences.saveFullSnapshot(snapshot)
            // Compares only the sub-screen mode and the two page-animation fields, because these
            // are kept even when the snapshot belongs to a different template.
            val styleChanged =
                snapshot.subScreenMode != state.subScreenMode ||
                snapshot.pageAnimationEnabled != state.pageAnimationEnabled ||
                snapshot.pageAnimationStyle != state.pageAnimationStyle
            // Read again after saveFullSnapshot, so the background decision uses whatever that
            // save left in preferences rather than the value read before.
            val isUserSkinNow = preferences.isUserSelectedTheme()
            val previewBgUpdated = isBackgroundUpdated(snapshot, state.bgConfig, isUserSkinNow)
            // A reset is considered only when no full update applies. It keeps the live main
            // background and takes only the sub background from the snapshot.
            val subBgReset = !previewBgUpdated && isBackgroundReset(snapshot, state.bgConfig, isUserSkinNow)
            val previewBg = when {
                previewBgUpdated -> snapshot.bgConfig
                subBgReset -> state.bgConfig.withSubBackground(snapshot.bgConfig)
                else -> state.bgConfig
            }
            // When neither an update nor a reset applies, previewBg is the live config itself, so
            // this is false.
            val previewsChanged = previewBg != state.bgConfig
            val domainChanged =
                snapshot.brandConfig != state.brandConfig ||
                snapshot.topbarConfig != state.topbarConfig
            // Template-owned fields such as slots, widgets, canvas, template id and palette stay
            // untouched in this branch. Listeners are notified only if one of the three groups
            // changed.
            if (styleChanged || previewsChanged || domainChanged) {
                synchronized(this) {
                    state = state.copy(
                        subScreenMode = snapshot.subScreenMode,
                        pageAnimationEnabled = snapshot.pageAnimationEnabled,
                        pageAnimationStyle = snapshot.pageAnimationStyle,
                        bgConfig = previewBg,
                        brandConfig = snapshot.brandConfig,
                        topbarConfig = snapshot.topbarConfig
                    )
                }
                notifyListeners()
            }
            return state
        }

        // Evaluated once by the check below. Version 0 or below never counts as equal. A catalog
        // version of 0 or below skips the catalog check. For a user-selected skin, the
        // template-owned fields (layout type, dynamic canvas, template, palette, widgets, canvas)
        // are ignored. URLs are compared after normalizePath, so two addresses that differ only in
        // query string or id segments still count as equal.
        val snapsEqual by lazy {
            snapshot.version > 0 && snapshot.version == state.version &&
            (snapshot.catalogVersion <= 0 ||
                snapshot.catalogVersion == preferences.launcherPrefs.getLong("desktop_catalog_version", 0L)) &&
            snapshot.subScreenMode == state.subScreenMode &&
            snapshot.pageAnimationEnabled == state.pageAnimationEnabled &&
            snapshot.pageAnimationStyle == state.pageAnimationStyle &&
            (isUserSkin || (
                snapshot.isDynamicCanvas == state.isDynamicCanvas &&
                (snapshot.layoutType.isBlank() || snapshot.layoutType == state.layoutType)
            )) &&
            normalizeBackground(
                when {
                    // Uses the same precedence as the applying branches below: a full update
                    // first, then a sub-background reset, otherwise the live config.
                    isBackgroundUpdated(snapshot, state.bgConfig, isUserSkin) -> snapshot.bgConfig
                    isBackgroundReset(snapshot, state.bgConfig, isUserSkin) -> state.bgConfig.withSubBackground(snapshot.bgConfig)
                    else -> state.bgConfig
                }
            ) == normalizeBackground(state.bgConfig) &&
            normalizeBrand(snapshot.brandConfig) == normalizeBrand(state.brandConfig) &&
            normalizeWidgets(snapshot.topbarConfig) == normalizeWidgets(state.topbarConfig) &&
            (isUserSkin || (
                snapshot.activeTemplateId.ifBlank { state.activeTemplateId } == state.activeTemplateId &&
                snapshot.activePaletteId == state.activePaletteId
            )) &&
            normalizeSlots(snapshot.slots) == normalizeSlots(state.slots) &&
            snapshot.ktvModules == state.ktvModules &&
            (isUserSkin || (snapshot.widgets == state.widgets && snapshot.canvas == state.canvas))
        }
        // No meaningful change: the snapshot is still saved, and the decorative fields are
        // refreshed so fresh URLs replace the old ones. The version, the pending flag and the
        // listeners are left alone.
        if (snapsEqual) {
            synchronized(this) {
                preferences.saveFullSnapshot(snapshot)
                val isUserSkinNow = preferences.isUserSelectedTheme()
                // Captured inside the lock, so the background decision and the copy below work
                // from the same state.
                val liveBgConfig = state.bgConfig
                val bgConfig = when {
                    isBackgroundUpdated(snapshot, liveBgConfig, isUserSkinNow) -> snapshot.bgConfig
                    isBackgroundReset(snapshot, liveBgConfig, isUserSkinNow) -> liveBgConfig.withSubBackground(snapshot.bgConfig)
                    else -> liveBgConfig
                }
                state = state.copy(
                    bgConfig = bgConfig,
                    brandConfig = snapshot.brandConfig,
                    topbarConfig = snapshot.topbarConfig,
                    slots = snapshot.slots
                )
            }
            return state
        }

        // A full apply clears pending, so a later isLocked call returns false until isEnabled sets
        // pending again.
        synchronized(this) {
            pending = false
            preferences.saveFullSnapshot(snapshot)
            val isUserSkinNow = preferences.isUserSelectedTheme()
            val liveBgConfig = state.bgConfig
            val bgConfig = when {
                isBackgroundUpdated(snapshot, liveBgConfig, isUserSkinNow) -> snapshot.bgConfig
                isBackgroundReset(snapshot, liveBgConfig, isUserSkinNow) -> liveBgConfig.withSubBackground(snapshot.bgConfig)
                else -> liveBgConfig
            }
            // A user-selected skin keeps its local template, palette, layout JSON, canvas and
            // widgets. Only the fields it shares with the server snapshot are replaced.
            state = if (isUserSkinNow) {
                state.copy(
                    version = snapshot.version,
                    subScreenMode = snapshot.subScreenMode,
                    pageAnimationEnabled = snapshot.pageAnimationEnabled,
                    pageAnimationStyle = snapshot.pageAnimationStyle,
                    bgConfig = bgConfig,
                    brandConfig = snapshot.brandConfig,
                    topbarConfig = snapshot.topbarConfig,
                    slots = snapshot.slots,
                    ktvModules = snapshot.ktvModules
                )
            } else {
                // A blank template id in the snapshot keeps the current one. For example, "" with
                // local "minimal" stays "minimal". Every other field is taken from the snapshot,
                // even when it is empty.
                state.copy(
                    version = snapshot.version,
                    activeTemplateId = snapshot.activeTemplateId.ifBlank { state.activeTemplateId },
                    activePaletteId = snapshot.activePaletteId,
                    layoutType = snapshot.layoutType,
                    layoutParamsJson = snapshot.layoutParamsJson,
                    widgetBindingsJson = snapshot.widgetBindingsJson,
                    skinConfigJson = snapshot.skinConfigJson,
                    subScreenMode = snapshot.subScreenMode,
                    pageAnimationEnabled = snapshot.pageAnimationEnabled,
                    pageAnimationStyle = snapshot.pageAnimationStyle,
                    bgConfig = bgConfig,
                    brandConfig = snapshot.brandConfig,
                    topbarConfig = snapshot.topbarConfig,
                    slots = snapshot.slots,
                    ktvModules = snapshot.ktvModules,
                    isDynamicCanvas = snapshot.isDynamicCanvas,
                    canvas = snapshot.canvas,
                    widgets = snapshot.widgets
                )
            }
        }
        // The state is re-read after notifying, so a listener that changed the state makes this
        // method return that newer value.
        notifyListeners()
        return state
    }

    /**
     * The new snapshot is always stored, so fields outside the comparison, such as observedAt or
     * stale, are refreshed too. Listeners run only when a compared field differs.
     */
    override fun applyStyle(weather: WeatherSnapshot): DesktopState {
        val changed: Boolean
        synchronized(this) {
            changed = state.weather.asWeatherChanged(weather)
            state = state.copy(weather = weather)
        }
        if (changed) notifyListeners()
        return state
    }

    /**
     * Compares six fields through safe calls, so null against null counts as unchanged and null
     * against any snapshot counts as changed. For example, the same temperature with humidity
     * going from 60 to 62 returns true. Observation time, staleness, attribution and network IP
     * are ignored.
     */
    private fun WeatherSnapshot?.asWeatherChanged(next: WeatherSnapshot?): Boolean {
        val prev = this
        return !(prev?.temperature == next?.temperature &&
                 prev?.condition == next?.condition &&
                 prev?.conditionCode == next?.conditionCode &&
                 prev?.region == next?.region &&
                 prev?.feelsLike == next?.feelsLike &&
                 prev?.humidity == next?.humidity)
    }

    override fun isEnabled(): Boolean {
        synchronized(this) {
            // Returns false without touching anything when pending is already set and the state is
            // the static "minimal" template. Any other case resets to defaults, even when pending
            // is already set.
            if (pending && state.activeTemplateId == "minimal" && !state.isDynamicCanvas) {
                return false
            }
            pending = true
            // Defaults are written before buildState, so the rebuilt state reflects them.
            preferences.initDefaults()
            val freshState = buildState()
            val sanitized = DefaultLayouts.sanitizeConfig(freshState)
            // The weather is carried over from memory because buildState reads it from preferences
            // and may return null.
            state = sanitized.copy(weather = state.weather)
        }
        notifyListeners()
        return true
    }

    override fun isLocked(): Boolean {
        synchronized(this) {
            // Does nothing and returns false unless isEnabled or another path left pending set.
            if (!pending) return false
            pending = false
            val currentWeather = state.weather
            var freshState = buildState().copy(weather = currentWeather)
            val canonicalTemplate = ThemePresets.resolveAlias(freshState.activeTemplateId)
            // The minimal-theme background fallback applies only when no stored background
            // override exists, the template has no config of its own, and the background is either
            // a solid color or resolves to a blank URL.
            val hasBackgroundOverride = preferences.launcherPrefs.contains("desktop_bg_config")
            val hasTemplateFallback = preferences.buildTemplateConfig(canonicalTemplate) != null
            if (!hasBackgroundOverride && !hasTemplateFallback && HomeWallpaperFallback.isMinimalTheme(canonicalTemplate) &&
                (freshState.bgConfig.bgColor != null ||
                    HomeWallpaperFallback.resolveBackgroundUrl(freshState.bgConfig, true).isBlank())
            ) {
                // Only bgConfig is taken from the sanitized copy. The rest of the rebuilt state
                // stays as read from preferences.
                freshState = freshState.copy(
                    bgConfig = DefaultLayouts.sanitizeConfig(freshState).bgConfig
                )
            }
            state = freshState
        }
        notifyListeners()
        return true
    }

    /**
     * Rebuilds from preferences without notifying listeners. This can also rewrite slot
     * preferences when slot ownership does not match.
     */
    override fun getRootConfig(): DesktopState {
        synchronized(this) {
            state = buildState()
        }
        return state
    }

    /**
     * Reloads the stored desktop into the state, keeping the weather held in memory as isLocked
     * does, and notifies the listeners.
     */
    override fun reloadFromCache(): Boolean {
        synchronized(this) {
            state = buildState().copy(weather = state.weather)
        }
        notifyListeners()
        return true
    }

    override fun restoreState(): Boolean = reloadFromCache()

    override fun resyncSlots() {
        reloadFromCache()
    }

    /** Rebuilds the state from preferences (keeping the weather in memory) and notifies every listener. */
    fun refresh() {
        reloadFromCache()
    }

    override fun addListener(listener: MultiActionLambda) {
        // Registered listeners receive the full state after every notifying change, on the thread
        // that made the change.
        listeners += listener
    }

    override fun removeListener(listener: MultiActionLambda) {
        listeners -= listener
    }

    override fun isReady(): Boolean = pending

    /**
     * Reads the whole state from preferences. If the stored slots belong to a different template,
     * it first rewrites them and commits the rewrite, so the reads below see the repaired slots.
     */
    private fun buildState(): DesktopState {
        val activeTemplateIdTrimmed = preferences.getActiveTemplateId().trim()
        // Surrounding blanks are trimmed before the alias lookup, and a blank result falls back to
        // "minimal".
        val activeTemplateId = ThemePresets.resolveAlias(activeTemplateIdTrimmed).ifBlank { "minimal" }
        val launcherPreferences = preferences.launcherPrefs
        val slotsOwnerRaw = launcherPreferences.getString(KEY_SLOTS_OWNER, null)?.trim()
        val slotsOwner = slotsOwnerRaw?.let { ThemePresets.resolveAlias(it) }
        // Both ids are alias-resolved before comparing. For example, with owner "hotel_service"
        // and active "minimal", this is false and the slots are rewritten below.
        val slotsOwnerConfirmed = slotsOwner == activeTemplateId

        if (!slotsOwnerConfirmed) {
            // The store preset applies only to the "hotel_service" template.
            val hotelPreset = if (activeTemplateId == "hotel_service") preferences.hotelZeroPreset() else null
            val preferencesEditor = launcherPreferences.edit()
            val templatePackJson = preferences.getThemePackJson(activeTemplateId)?.let { copyText ->
                runCatching { JSONObject(copyText) }.getOrNull()
            }
            // A hotel pack that was never fetched (fetchedAt of 0 or less) and holds only default
            // slots is treated like a missing pack, so the preset layout is used instead.
            val templatePackLooksDefault = activeTemplateId == "hotel_service" &&
                templatePackJson != null && templatePackJson.optLong("fetchedAt", 0L) <= 0L &&
                DesktopConfigStore.isHotelSlotsDefault(templatePackJson)
            // A usable pack supplies the slots, and the preset flag is cleared to mark the slots
            // as coming from the pack.
            if (templatePackJson != null && !templatePackLooksDefault) {
                preferences.applySlotsForTemplate(preferencesEditor, activeTemplateId, hotelPreset)
                preferencesEditor.putBoolean(KEY_SLOTS_FROM_PRESET, false)
            } else {
                // Without a usable pack, old slot keys are removed, and the preset layout is
                // written under the active template's ownership and marked as coming from the
                // preset.
                preferences.clearBgIfNeeded(preferencesEditor, activeTemplateId)
                preferences.removeSlotPrefs(preferencesEditor)
                preferencesEditor.putString(KEY_SLOTS_OWNER, activeTemplateId)
                preferencesEditor.putBoolean(KEY_SLOTS_FROM_PRESET, true)
                val presetLayout = buildHomeTemplateSlots(activeTemplateId).toMutableMap()
                // 酒店模板：把门店预设叠加到推荐位与酒店信息插槽
                if (activeTemplateId == "hotel_service" && hotelPreset != null) {
                    for (slotId in listOf("home_recommend_top", "hotel_info")) {
                        val base = presetLayout[slotId]
                            ?: DesktopSlotItem(id = slotId, type = "card")
                        presetLayout[slotId] = DesktopConfigStore.mergeHotelSlot(base, hotelPreset)
                    }
                }
                // Each slot is stored as JSON under the prefix plus its id, for example
                // "desktop_slot_hotel_info".
                presetLayout.forEach { (slotId, item) ->
                    preferencesEditor.putString(KEY_SLOT_PREFIX + slotId, DesktopConfigStore.slotToJson(item).toString())
                }
                DesktopConfigStore.saveKtvModules(preferencesEditor, presetLayout)
            }
            // Commits the edit here so that getAllSlots and the other reads below see the
            // rewritten keys.
            DesktopConfigStore.commitEditor(preferencesEditor)
        }

        val weatherTemp = preferences.weatherTemp
        // Weather exists only when a temperature is stored and does not start with "--". Otherwise
        // the state carries null weather.
        val currentWeather = if (weatherTemp.isNotBlank() && !weatherTemp.startsWith("--")) {
            val icon = kotlin.collections.C_2.e(preferences.weatherConditionCode, preferences.weatherCondition)
            // Falls back to the location name when no region is stored.
            val region = preferences.weatherRegion.ifBlank { preferences.weatherLocationName }
            WeatherSnapshot(
                temperature = weatherTemp,
                condition = icon,
                region = region,
                conditionCode = preferences.weatherConditionCode,
                observedAt = launcherPreferences.getString("weather_observed_at", "") ?: "",
                stale = launcherPreferences.getBoolean("weather_stale", true),
                attribution = launcherPreferences.getString("weather_attribution", "和风天气") ?: "和风天气",
                publicIp = preferences.getNetworkPublicIp(),
                feelsLike = preferences.weatherFeelsLike,
                humidity = launcherPreferences.getInt("weather_humidity", -1)
            )
        } else {
            null
        }

        // activeTemplateId here is the raw stored value, not the trimmed and alias-resolved id
        // used above for slot ownership.
        return DesktopState(
            version = preferences.getConfigVersion(),
            activeTemplateId = preferences.getActiveTemplateId(),
            activePaletteId = launcherPreferences.getString(KEY_ACTIVE_PALETTE, "default") ?: "default",
            layoutType = preferences.getLayoutType(),
            layoutParamsJson = launcherPreferences.getString(KEY_LAYOUT_PARAMS, "{}") ?: "{}",
            widgetBindingsJson = launcherPreferences.getString(KEY_WIDGET_BINDINGS, "{}") ?: "{}",
            skinConfigJson = launcherPreferences.getString(KEY_SKIN_CONFIG, "{}") ?: "{}",
            subScreenMode = launcherPreferences.getString(KEY_SUB_SCREEN_MODE, "secondary_screen") ?: "secondary_screen",
            pageAnimationEnabled = PageTurnStyles.isAnimated(
                PageTurnStyles.normalize(
                    launcherPreferences.getString(KEY_PAGE_ANIMATION_STYLE, null),
                    launcherPreferences.getBoolean(KEY_PAGE_ANIMATION_ENABLED, true)
                ),
                launcherPreferences.getBoolean(KEY_PAGE_ANIMATION_ENABLED, true)
            ),
            pageAnimationStyle = PageTurnStyles.normalize(
                launcherPreferences.getString(KEY_PAGE_ANIMATION_STYLE, null),
                launcherPreferences.getBoolean(KEY_PAGE_ANIMATION_ENABLED, true)
            ),
            bgConfig = preferences.getBgConfig(),
            brandConfig = launcherPreferences.getString(KEY_BRAND_CONFIG, null)?.let { brandJson ->
                runCatching {
                    // Wrapped so that a malformed stored brand JSON yields a default
                    // DesktopBrandConfig instead of an exception. localLogoPath is copied from the
                    // raw JSON because the parser reads only the nested object.
                    DesktopConfigParser.parseBrandConfig(JSONObject().put("brandConfig", JSONObject(brandJson)))
                        .copy(localLogoPath = JSONObject(brandJson).optString("localLogoPath"))
                }.getOrNull() ?: DesktopBrandConfig()
            } ?: DesktopBrandConfig(),
            topbarConfig = preferences.getTopbarConfig(),
            slots = preferences.getAllSlots(),
            ktvModules = preferences.getKtvModules(),
            marquee = preferences.getMarqueeConfig(),
            weather = currentWeather,
            isDynamicCanvas = launcherPreferences.getBoolean(KEY_IS_DYNAMIC_CANVAS, false),
            canvas = preferences.getCanvasSchema(),
            widgets = preferences.getWidgets()
        )
    }

    private fun notifyListeners() {
        // Read once, so every listener in this pass receives the same state instance even if
        // another thread replaces it mid-loop.
        val currentState = state
        listeners.forEach { listener ->
            listener(currentState)
        }
    }

    /**
     * 目录推送：当前模板处于动态画布且远端组件或皮肤与本地不同时，应用远端模板并通知监听者。
     */
    private fun applyCatalog(catalog: List<DesktopTemplateMeta>) {
        // Acts only for a user-selected theme whose stored state marks it as a dynamic canvas.
        // Otherwise it returns without changes.
        if (!preferences.isUserSelectedTheme()) return
        preferences.launcherPrefs.takeIf { it.getBoolean(KEY_IS_DYNAMIC_CANVAS, false) } ?: return

        // The catalog entry must match the raw active template id exactly, with no alias
        // resolution.
        val remoteTemplate = catalog.firstOrNull { meta -> meta.templateId == preferences.getActiveTemplateId() } ?: return
        // 远端组件为空或无法解析时不再比较皮肤
        val needsRecomputation = preferences.launcherPrefs.getBoolean(KEY_IS_DYNAMIC_CANVAS, false) &&
                remoteTemplate.templateId == preferences.getActiveTemplateId() &&
                runCatching { JSONArray(remoteTemplate.defaultWidgetsJson) }.getOrNull()?.takeIf { array -> array.length() != 0 }
                    ?.let { remoteArray ->
                        val localArray = runCatching { JSONArray(preferences.launcherPrefs.getString(KEY_WIDGETS, "[]")) }.getOrNull()
                        // Different widgets, or unparsable local widgets, force a recompute.
                        // Identical widgets fall through to the skin comparison, where an empty or
                        // unparsable remote skin means no recompute.
                        if (localArray == null || preferences.stringifyJsonValue(remoteArray) != preferences.stringifyJsonValue(localArray)) {
                            true
                        } else {
                            runCatching { JSONObject(remoteTemplate.defaultSkinJson) }.getOrNull()?.takeIf { obj -> obj.length() != 0 }
                                ?.let { remoteSkin ->
                                    val localSkin = runCatching { JSONObject(preferences.launcherPrefs.getString(KEY_SKIN_CONFIG, "{}") ?: "{}") }.getOrNull()
                                    localSkin == null || preferences.stringifyJsonValue(remoteSkin) != preferences.stringifyJsonValue(localSkin)
                                } == true
                        }
                    } == true
        if (!needsRecomputation) return
        // If applyDynamicTemplate returns false, the in-memory state is left untouched and no one
        // is notified.
        if (!preferences.applyDynamicTemplate(remoteTemplate)) return

        synchronized(this) {
            // Only the fields written by the dynamic template are re-read, and isDynamicCanvas is
            // forced to true.
            state = state.copy(
                slots = preferences.getAllSlots(),
                canvas = preferences.getCanvasSchema(),
                widgets = preferences.getWidgets(),
                skinConfigJson = preferences.launcherPrefs.getString(KEY_SKIN_CONFIG, "{}") ?: "{}",
                isDynamicCanvas = true
            )
        }
        notifyListeners()
    }

    /**
     * Delegates to shouldUpdateBackground, passing the stored wallpaper value and the current
     * template id from state, not from the snapshot.
     */
    private fun isBackgroundUpdated(
        snapshot: DesktopHomeSnapshot,
        liveBgConfig: DesktopBgConfig,
        isUserSkin: Boolean
    ): Boolean {
        return shouldUpdateBackground(
            incoming = snapshot.bgConfig,
            currentBg = liveBgConfig,
            folderUri = preferences.getWallpaper(),
            activeTemplateId = state.activeTemplateId,
            snapshotActiveTemplateId = snapshot.activeTemplateId,
            forceApply = isUserSkin
        )
    }

    /**
     * Delegates to needsBackgroundRefresh, which decides whether only the sub background should
     * follow the snapshot.
     */
    private fun isBackgroundReset(
        snapshot: DesktopHomeSnapshot,
        liveBgConfig: DesktopBgConfig,
        isUserSkin: Boolean
    ): Boolean {
        return needsBackgroundRefresh(
            incoming = snapshot.bgConfig,
            currentBg = liveBgConfig,
            activeTemplateId = state.activeTemplateId,
            snapshotActiveTemplateId = snapshot.activeTemplateId,
            refreshForced = isUserSkin
        )
    }

    // 去掉查询串和带时间戳/哈希的路径段，便于比较资源地址
    private fun normalizePath(copyText: String): String {
        // For example, "/img/123456789012/" + 32 hex characters + "/a.png?x=1" becomes
        // "/img/a.png".
        return copyText.substringBefore('?').replace(pathIdPattern, "/")
    }

    /**
     * The local image path is kept only when there is no remote image, so a downloaded copy of the
     * same image does not make two configs compare as unequal.
     */
    private fun normalizeBackground(bgConfig: DesktopBgConfig): DesktopBgConfig {
        return bgConfig.copy(
            bgImage = normalizePath(bgConfig.bgImage),
            localImagePath = if (bgConfig.bgImage.isBlank()) bgConfig.localImagePath else ""
        )
    }

    /**
     * Same rule as for the background: the local logo path counts only when there is no logo URL.
     */
    private fun normalizeBrand(brandConfig: DesktopBrandConfig): DesktopBrandConfig {
        return brandConfig.copy(
            logoUrl = normalizePath(brandConfig.logoUrl),
            localLogoPath = if (brandConfig.logoUrl.isBlank()) brandConfig.localLogoPath else ""
        )
    }

    /**
     * The local icon path counts only when both the icon and the app icon are blank. The download
     * URL is normalized too.
     */
    private fun normalizeWidgets(topbarConfig: DesktopTopBarConfig): DesktopTopBarConfig {
        return topbarConfig.copy(tools = topbarConfig.tools.map { topToolConfig ->
            topToolConfig.copy(
                icon = normalizePath(topToolConfig.icon),
                appIcon = normalizePath(topToolConfig.appIcon),
                localIconPath = if (topToolConfig.appIcon.isBlank() && topToolConfig.icon.isBlank()) topToolConfig.localIconPath else "",
                downloadUrl = normalizePath(topToolConfig.downloadUrl)
            )
        })
    }

    /**
     * Builds a normalized copy for comparison only. Map equality ignores key order, so slot order
     * does not affect the result.
     */
    private fun normalizeSlots(slots: Map<String, DesktopSlotItem>): LinkedHashMap<String, DesktopSlotItem> {
        // Sized to the input map, and insertion order is kept.
        val result = LinkedHashMap<String, DesktopSlotItem>(slots.size)
        slots.forEach { (slotId, slotItem) ->
            result[slotId] = slotItem.copy(
                image = normalizePath(slotItem.image),
                localImagePath = if (slotItem.image.isBlank() && slotItem.icon.isBlank()) slotItem.localImagePath else "",
                backgroundImage = normalizePath(slotItem.backgroundImage),
                localBgPath = if (slotItem.backgroundImage.isBlank()) slotItem.localBgPath else "",
                icon = normalizePath(slotItem.icon),
                localIconPath = if (slotItem.icon.isBlank()) slotItem.localIconPath else "",
                downloadUrl = normalizePath(slotItem.downloadUrl),
                carouselItems = slotItem.carouselItems.map { slideItem ->
                    CarouselSlideItem(
                        id = slideItem.id,
                        image = normalizePath(slideItem.image),
                        localImagePath = if (slideItem.image.isBlank()) slideItem.localImagePath else "",
                        title = slideItem.title,
                        subtitle = slideItem.subtitle,
                        actionButtonText = slideItem.actionButtonText,
                        actionButtonIcon = slideItem.actionButtonIcon,
                        jumpType = slideItem.jumpType,
                        targetApp = slideItem.targetApp,
                        packageName = slideItem.packageName,
                        downloadUrl = normalizePath(slideItem.downloadUrl),
                        versionCode = slideItem.versionCode,
                        icon = normalizePath(slideItem.icon),
                        versionName = slideItem.versionName
                    )
                }
            )
        }
        return result
    }

    /**
     * Preference keys read directly by this store. Other keys live inside DesktopConfigStore.
     */
    private companion object {
        const val KEY_ACTIVE_PALETTE = "active_palette_id"
        const val KEY_LAYOUT_PARAMS = "desktop_layout_params"
        const val KEY_WIDGET_BINDINGS = "desktop_widget_bindings"
        const val KEY_SUB_SCREEN_MODE = "sub_screen_mode"
        const val KEY_PAGE_ANIMATION_ENABLED = "enable_page_animation"
        const val KEY_PAGE_ANIMATION_STYLE = "page_animation_style"
        const val KEY_BRAND_CONFIG = "desktop_brand_config"
        const val KEY_SLOT_PREFIX = "desktop_slot_"
        const val KEY_SLOTS_OWNER = "desktop_slots_owner"
        const val KEY_SLOTS_FROM_PRESET = "desktop_slots_from_preset"
        const val KEY_SKIN_CONFIG = "desktop_skin_config"
        const val KEY_WIDGETS = "desktop_widgets_json"
        const val KEY_IS_DYNAMIC_CANVAS = "desktop_is_dynamic_canvas"
    }
}
