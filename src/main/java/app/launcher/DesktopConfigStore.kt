/*
 * The launcher's settings store over two SharedPreferences files: xile_launcher holds the desktop
 * configuration received from the server (live snapshot, per-template packs, catalog, keymap,
 * sub-screen), the per-template shortcut overrides, weather, network location, screensaver,
 * wallpaper, marquee progress and settings-menu values; xile_focus holds the last focus keys.
 * A template pack ("desktop_theme_pack_<id>") is the JSON copy of the last snapshot fetched for
 * one template, stamped with fetchedAt, so a theme switch can restore its slots and background
 * without a fetch. The live desktop keys are the ones DesktopStateStoreImpl reads back.
 */
package app.launcher

import android.content.Context
import android.content.SharedPreferences
import app.desktop.BootImageConfig
import app.desktop.BootVideoConfig
import app.desktop.CarouselSlideItem
import app.desktop.DesktopBgConfig
import app.desktop.DesktopCanvasSchema
import app.desktop.DesktopHomeSnapshot
import app.desktop.DesktopKeymapSnapshot
import app.desktop.DesktopMarqueeSnapshot
import app.desktop.DesktopSlotItem
import app.desktop.DesktopSubBannerItem
import app.desktop.DesktopSubFeaturedSlot
import app.desktop.DesktopSubScreenSnapshot
import app.desktop.DesktopTemplateMeta
import app.desktop.DesktopTopBarConfig
import app.desktop.DesktopTopToolConfig
import app.desktop.DesktopWidgetInstance
import app.desktop.KeymapRuleItem
import app.desktop.KtvModule
import app.desktop.TextMarqueeConfig
import app.numeric.matchesSnapshotTemplate
import app.settings.KeyCodeMapper
import com.sydavex.launcher.domain.AppGroup
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar

/**
 * Every instance opens the same two preference files, so instances see each other's writes; the
 * template methods that change many keys end with commitEditor, a synchronous commit, while single
 * setters mostly use apply.
 */
class DesktopConfigStore(context: Context) {
    val launcherPrefs: SharedPreferences = context.getSharedPreferences("xile_launcher", Context.MODE_PRIVATE)
    /**
     * Focus keys are kept in their own file, so nothing here that rewrites launcher keys touches
     * them.
     */
    val focusPrefs: SharedPreferences = context.getSharedPreferences("xile_focus", Context.MODE_PRIVATE)

    /**
     * The elvis fallback covers both a missing key and a null from the platform-typed getString;
     * the default is an empty string unless one is given.
     */
    private fun str(key: String, default: String = "") = launcherPrefs.getString(key, default) ?: default

    // ---- active template and the desktop snapshot ----

    fun getActiveTemplateId(): String = str(KEY_ACTIVE_TEMPLATE)

    fun isUserSelectedTheme(): Boolean = launcherPrefs.getBoolean(KEY_USER_THEME, false)

    /**
     * Returns 0 when nothing is stored; hasUserConfig checks for the key itself, so it can tell
     * that case apart from a stored version of 0.
     */
    fun getConfigVersion(): Long = launcherPrefs.getLong(KEY_CONFIG_VERSION, 0L)

    fun hasUserConfig(): Boolean = launcherPrefs.contains(KEY_CONFIG_VERSION)

    fun getLayoutType(): String = str(KEY_LAYOUT_TYPE)

    /**
     * null means no snapshot has stored the list yet; a stored empty array gives an empty set
     * instead.
     */
    fun getAvailableTemplateIds(): Set<String>? =
        launcherPrefs.getString(KEY_AVAILABLE_IDS, null)?.let { json -> strings(JSONArray(json)).toSet() }

    /**
     * Fields are passed by position, in the same order catalogToJson writes them; a missing field
     * reads as an empty string, and stored text that fails to parse gives an empty list through
     * storedObjects.
     */
    fun getTemplateCatalog(): List<DesktopTemplateMeta> =
        storedObjects(KEY_TEMPLATE_CATALOG).map { o ->
            DesktopTemplateMeta(
                o.optString("templateId"), o.optString("name"), o.optString("description"),
                o.optString("category"), o.optString("layoutType"), o.optString("layoutParamsJson"),
                o.optString("status"), o.optString("coverImage"), o.optString("canvasJson"),
                o.optString("defaultWidgetsJson"), o.optString("defaultSkinJson")
            )
        }

    /** Writes the defaults of a first start: the minimal template, until a snapshot replaces it. */
    fun initDefaults() {
        // This writes only when the key is absent, so calling it on every start keeps any template
        // that was chosen or stored later.
        if (!launcherPrefs.contains(KEY_ACTIVE_TEMPLATE)) {
            launcherPrefs.edit().putString(KEY_ACTIVE_TEMPLATE, "minimal").apply()
        }
    }

    /**
     * A missing key and JSON that fails to parse both give the default DesktopBgConfig.
     */
    fun getBgConfig(): DesktopBgConfig =
        launcherPrefs.getString(KEY_BG_CONFIG, null)?.let { runCatching { bgFromJson(JSONObject(it)) }.getOrNull() }
            ?: DesktopBgConfig()

    fun getTopbarConfig(): DesktopTopBarConfig {
        // Any parse failure returns the default top bar; inside a valid object, missing flags
        // default to shown and the time format to HH:mm.
        val o = launcherPrefs.getString(KEY_TOPBAR_CONFIG, null)?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?: return DesktopTopBarConfig()
        val tools = objects(o.optJSONArray("tools")).map { t ->
            DesktopTopToolConfig(
                t.optString("id"), t.optString("label"), t.optString("topToolKey"), t.optBoolean("visible", true),
                t.optString("packageName"), t.optString("icon"), t.optString("appIcon"), t.optString("localIconPath"),
                t.optString("downloadUrl"), t.optLong("versionCode")
            )
        }
        return DesktopTopBarConfig(o.optBoolean("showWeather", true), o.optBoolean("showTime", true), o.optString("timeFormat", "HH:mm"), tools)
    }

    fun getAllSlots(): Map<String, DesktopSlotItem> {
        val slots = LinkedHashMap<String, DesktopSlotItem>()
        // Keys are sorted as strings, so the map order is lexicographic: desktop_slot_home_10
        // comes before desktop_slot_home_2; slots whose JSON fails to parse are left out.
        launcherPrefs.all.keys.filter { it.startsWith(KEY_SLOT_PREFIX) }.sorted().forEach { key ->
            getSlot(key.removePrefix(KEY_SLOT_PREFIX))?.let { slots[key.removePrefix(KEY_SLOT_PREFIX)] = it }
        }
        return slots
    }

    /**
     * Returns null both for a missing key and for JSON that fails to parse.
     */
    fun getSlot(slotKey: String): DesktopSlotItem? =
        launcherPrefs.getString(KEY_SLOT_PREFIX + slotKey, null)?.let { runCatching { slotFromJson(JSONObject(it)) }.getOrNull() }

    /**
     * Blank paths become null, so callers see an absent card or background rather than an empty
     * path.
     */
    fun getKtvModules(): List<KtvModule> = storedObjects(KEY_KTV_MODULES).map { o ->
        KtvModule(o.optString("id"), o.optString("title"), o.optString("packageName"),
            o.optString("cardPath").ifBlank { null }, o.optString("backgroundPath").ifBlank { null })
    }

    fun getCanvasSchema(): DesktopCanvasSchema? =
        launcherPrefs.getString(KEY_CANVAS, null)?.let { runCatching { canvasFromJson(JSONObject(it)) }.getOrNull() }

    /**
     * The index i counts only the parsed objects, because storedObjects drops entries that are not
     * objects, so a generated widget_<i> id follows the surviving widgets; a missing size gives
     * 100 by 100 with zIndex 1 and type poster.
     */
    fun getWidgets(): List<DesktopWidgetInstance> = storedObjects(KEY_WIDGETS).mapIndexed { i, o ->
        val config = o.optJSONObject("config")
        // Values are copied with opt, so nested objects and arrays stay JSONObject and JSONArray
        // inside the map.
        val map = HashMap<String, Any?>().apply { config?.keys()?.forEach { k -> put(k, config.opt(k)) } }
        DesktopWidgetInstance(o.optString("instanceId").ifBlank { "widget_$i" }, o.optString("widgetType", "poster"),
            o.optInt("x", 0), o.optInt("y", 0), o.optInt("w", 100), o.optInt("h", 100), o.optInt("zIndex", 1), map)
    }

    fun getMarqueeConfig(): DesktopMarqueeSnapshot {
        // No stored config, or bad JSON, gives the default snapshot; a valid config that lacks a
        // section reads that section from an empty object, so every field of it takes the default
        // below.
        val o = launcherPrefs.getString(KEY_MARQUEE, null)?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?: return DesktopMarqueeSnapshot()
        val t = o.optJSONObject("textMarquee") ?: JSONObject()
        val img = o.optJSONObject("bootImage") ?: JSONObject()
        val vid = o.optJSONObject("bootVideo") ?: JSONObject()
        return DesktopMarqueeSnapshot(
            o.optLong("version", 1L),
            TextMarqueeConfig(
                t.optBoolean("enabled"), t.optString("content"), t.optString("styleTheme", "frosted_crystal"),
                t.optBoolean("showPrefix"), t.optString("prefixStyle", "none"), t.optString("prefixText"),
                t.optString("position", "top"), t.optString("direction", "left"), t.optInt("speed", 24),
                t.optDouble("fontSize", 40.0).toFloat(), t.optString("textColor", "#CCFFFFFF"), t.optString("bgColor"),
                t.optInt("loopCount", 0), t.optString("displayScope", "desktop")
            ),
            o.optString("bootPopupType", "none"),
            BootImageConfig(img.optString("imageUrl"), img.optInt("duration", 5), img.optBoolean("allowSkip", true), img.optString("localImagePath")),
            BootVideoConfig(vid.optString("videoUrl"), vid.optInt("duration", 10), vid.optBoolean("allowSkip", true),
                vid.optBoolean("muted"), vid.optString("localVideoPath"))
        )
    }

    /**
     * This writes the same keys getMarqueeConfig reads; fontSize is stored as a double and read
     * back as a float.
     */
    fun saveMarquee(snapshot: DesktopMarqueeSnapshot) {
        val t = snapshot.textMarquee
        val img = snapshot.bootImage
        val vid = snapshot.bootVideo
        val json = JSONObject().put("version", snapshot.version).put("bootPopupType", snapshot.bootPopupType)
            .put("textMarquee", JSONObject().put("enabled", t.enabled).put("content", t.content).put("styleTheme", t.styleTheme)
                .put("showPrefix", t.showPrefix).put("prefixStyle", t.prefixStyle).put("prefixText", t.prefixText)
                .put("position", t.position).put("direction", t.direction).put("speed", t.speed)
                .put("fontSize", t.fontSize.toDouble()).put("textColor", t.textColor).put("bgColor", t.bgColor)
                .put("loopCount", t.loopCount).put("displayScope", t.displayScope))
            .put("bootImage", JSONObject().put("imageUrl", img.imageUrl).put("duration", img.duration)
                .put("allowSkip", img.allowSkip).put("localImagePath", img.localImagePath))
            .put("bootVideo", JSONObject().put("videoUrl", vid.videoUrl).put("duration", vid.duration)
                .put("allowSkip", vid.allowSkip).put("muted", vid.muted).put("localVideoPath", vid.localVideoPath))
        launcherPrefs.edit().putString(KEY_MARQUEE, json.toString()).apply()
    }

    /**
     * Stores a snapshot as the live desktop and as its template's pack. When the user picked a
     * theme and the snapshot belongs to another template, only the pack and the fields shared by
     * all templates (catalog, brand, top bar, sub screen, page animation) are written.
     */
    fun saveFullSnapshot(snapshot: DesktopHomeSnapshot) {
        // A snapshot without a template id is filed under the template that is active now.
        val templateId = snapshot.activeTemplateId.ifBlank { getActiveTemplateId() }
        // The pack is saved first because applySlotsForTemplate, reached through applyPack, reads
        // the slots back from the stored pack; apply updates the in-memory preferences at once, so
        // that read already sees the new pack.
        saveTemplateSnapshot(templateId, snapshot)
        // These shared fields are written on every save, whichever template the snapshot belongs
        // to.
        val editor = launcherPrefs.edit()
            .putLong(KEY_CATALOG_VERSION, snapshot.catalogVersion)
            .putString(KEY_AVAILABLE_IDS, JSONArray(snapshot.availableTemplateIds).toString())
            .putString(KEY_TEMPLATE_CATALOG, catalogToJson(snapshot.templateCatalog).toString())
            .putString(KEY_SUB_SCREEN_MODE, snapshot.subScreenMode)
            .putBoolean(KEY_PAGE_ANIMATION_ENABLED, snapshot.pageAnimationEnabled)
            .putString(KEY_PAGE_ANIMATION_STYLE, snapshot.pageAnimationStyle)
            .putString(KEY_BRAND_CONFIG, brandToJson(snapshot).toString())
            .putString(KEY_TOPBAR_CONFIG, topbarToJson(snapshot.topbarConfig).toString())
        // getActiveTemplateId reads the stored value, not this uncommitted editor, so the check
        // compares against the template that was active before this save.
        if (matchesSnapshotTemplate(getActiveTemplateId(), templateId, isUserSelectedTheme())) {
            // Only in this branch do the version, active template, palette and widget bindings
            // become live, together with the pack's layout, background, canvas, widgets and slots.
            editor.putLong(KEY_CONFIG_VERSION, snapshot.version)
                .putString(KEY_ACTIVE_TEMPLATE, templateId)
                .putString(KEY_ACTIVE_PALETTE, snapshot.activePaletteId)
                .putString(KEY_WIDGET_BINDINGS, snapshot.widgetBindingsJson)
            // Layout, background, canvas, widgets and flags come from this freshly built pack
            // JSON, while the slots are read from the stored pack saved above.
            applyPack(editor, templateId, packToJson(templateId, snapshot))
        }
        // One synchronous commit writes the shared keys and any live keys together.
        commitEditor(editor)
    }

    /** Archives a snapshot as its template's pack without touching the live desktop. */
    fun saveSnapshot(snapshot: DesktopHomeSnapshot) =
        saveTemplateSnapshot(snapshot.activeTemplateId.ifBlank { getActiveTemplateId() }, snapshot)

    /**
     * This uses its own apply, separate from any editor the caller holds, and packToJson stamps
     * fetchedAt with the current time.
     */
    fun saveTemplateSnapshot(templateId: String, snapshot: DesktopHomeSnapshot) {
        launcherPrefs.edit().putString(KEY_PACK_PREFIX + templateId, packToJson(templateId, snapshot).toString()).apply()
    }

    /**
     * Returns the raw pack text, or null when no pack was ever saved for the template.
     */
    fun getThemePackJson(templateId: String): String? = launcherPrefs.getString(KEY_PACK_PREFIX + templateId, null)

    private fun pack(templateId: String): JSONObject? = getThemePackJson(templateId)?.let { runCatching { JSONObject(it) }.getOrNull() }

    /**
     * Returns 0 when there is no pack, when the pack fails to parse, or when it has no fetchedAt.
     */
    fun getFetchedAt(templateId: String): Long = pack(templateId)?.optLong("fetchedAt", 0L) ?: 0L

    /** The pack's version while it is younger than the 25-minute refresh window, otherwise 0. */
    fun getTemplateVersionIfFresh(now: Long, templateId: String): Long {
        val pack = pack(templateId) ?: return 0L
        val fetchedAt = pack.optLong("fetchedAt", 0L)
        // FRESH_MS is 1,500,000 ms. Example: fetchedAt 1,000,000 and now 2,400,000 differ by
        // 1,400,000, so the version is returned; at now 2,500,000 the gap equals the window and 0
        // is returned. A fetchedAt later than now also counts as fresh.
        return if (fetchedAt > 0L && now - fetchedAt < FRESH_MS) pack.optLong("version", 0L) else 0L
    }

    fun isTemplateStale(templateId: String): Boolean {
        val fetchedAt = getFetchedAt(templateId)
        // This reads the clock itself, unlike getTemplateVersionIfFresh, and a template with no
        // pack or no fetchedAt is always stale.
        return fetchedAt <= 0L || System.currentTimeMillis() - fetchedAt >= FRESH_MS
    }

    /** The background that the template's own pack carries, or null without a pack. */
    fun buildTemplateConfig(templateId: String): DesktopBgConfig? =
        pack(templateId)?.optJSONObject("bg")?.let { bgFromJson(it) }

    /** Makes a template the user's choice and restores its layout from its pack when one exists. */
    fun applyTemplate(templateId: String) {
        // This sets the user-selected flag that saveFullSnapshot passes to
        // matchesSnapshotTemplate.
        val editor = launcherPrefs.edit().putString(KEY_ACTIVE_TEMPLATE, templateId).putBoolean(KEY_USER_THEME, true)
        val pack = pack(templateId)
        if (pack != null) {
            applyPack(editor, templateId, pack)
        } else {
            // Without a pack, only the layout type and the canvas flag are reset; the slots,
            // background, widgets and canvas that are live stay as they are.
            editor.remove(KEY_LAYOUT_TYPE).putBoolean(KEY_IS_DYNAMIC_CANVAS, false)
        }
        commitEditor(editor)
    }

    /**
     * Applies a catalog template that is a dynamic canvas: its widgets, canvas and skin become the
     * live desktop. Returns false, writing nothing, for a template without widgets.
     */
    fun applyDynamicTemplate(meta: DesktopTemplateMeta): Boolean {
        // Widget JSON that is empty or fails to parse returns false before an editor is opened, so
        // nothing changes.
        val widgets = runCatching { JSONArray(meta.defaultWidgetsJson) }.getOrNull()
        if (widgets == null || widgets.length() == 0) return false
        // Blank layout params or skin are stored as {}; the slots and the background are not
        // touched.
        val editor = launcherPrefs.edit()
            .putString(KEY_ACTIVE_TEMPLATE, meta.templateId)
            .putBoolean(KEY_USER_THEME, true)
            .putString(KEY_LAYOUT_TYPE, meta.layoutType)
            .putString(KEY_LAYOUT_PARAMS, meta.layoutParamsJson.ifBlank { "{}" })
            .putBoolean(KEY_IS_DYNAMIC_CANVAS, true)
            .putString(KEY_WIDGETS, widgets.toString())
            .putString(KEY_SKIN_CONFIG, meta.defaultSkinJson.ifBlank { "{}" })
        // A blank canvas removes the stored one, so the previous template's canvas does not stay
        // live.
        if (meta.canvasJson.isNotBlank()) editor.putString(KEY_CANVAS, meta.canvasJson) else editor.remove(KEY_CANVAS)
        commitEditor(editor)
        return true
    }

    /** Key-order independent text of a JSON value, for comparing two configs. */
    fun stringifyJsonValue(value: Any?): String = when (value) {
        is JSONObject -> value.keys().asSequence().sorted()
            .joinToString(",", "{", "}") { JSONObject.quote(it) + ":" + stringifyJsonValue(value.opt(it)) }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { stringifyJsonValue(value.opt(it)) }
        is String -> JSONObject.quote(value)
        // JSONObject.NULL is not a Kotlin null, so it falls to the else branch, whose text is also
        // null. Example: {"b":1,"a":[2,"x"]} and the same object with its keys in another order
        // both give {"a":[2,"x"],"b":1}.
        null -> "null"
        else -> value.toString()
    }

    /** The hotel fields of the hotel template's stored info slot, which a preset layout keeps. */
    fun hotelZeroPreset(): DesktopSlotItem? {
        // This reads the hotel_service pack directly, whichever template is active; no pack, or a
        // pack with no slots, gives null.
        val slots = pack("hotel_service")?.optJSONObject("slots") ?: return null
        // hotel_info is preferred; home_recommend_top is used only when hotel_info is missing or
        // is not an object.
        val info = slots.optJSONObject("hotel_info") ?: slots.optJSONObject("home_recommend_top") ?: return null
        // The Wi-Fi password is not among the tested fields, so a slot whose only hotel text is
        // the password gives null.
        return slotFromJson(info).takeIf { it.hotelWelcomeTitle.isNotBlank() || it.hotelRoomSubtitle.isNotBlank() ||
            it.hotelWifiSsid.isNotBlank() || it.hotelFrontDeskPhone.isNotBlank() }
    }

    /** Writes the slots of the template's pack as the live slots, owned by that template. */
    fun applySlotsForTemplate(editor: SharedPreferences.Editor, templateId: String, hotelPreset: DesktopSlotItem?) {
        val slots = LinkedHashMap<String, DesktopSlotItem>()
        // When there is no pack, or the pack has no slots, the map stays empty, and every live
        // slot is cleared below.
        pack(templateId)?.optJSONObject("slots")?.let { json ->
            json.keys().forEach { key -> json.optJSONObject(key)?.let { slots[key] = slotFromJson(it) } }
        }
        if (hotelPreset != null) {
            // Preset texts replace the pack's texts only where the preset field is not blank, and
            // only in those of the two hotel slot keys that are present.
            for (key in listOf("home_recommend_top", "hotel_info")) slots[key]?.let { slots[key] = mergeHotelSlot(it, hotelPreset) }
        }
        // The Editor contract applies all removals before any put, so a slot key removed here and
        // written again below keeps its new value, while keys the pack lacks are gone.
        removeSlotPrefs(editor)
        slots.forEach { (key, item) -> editor.putString(KEY_SLOT_PREFIX + key, slotToJson(item).toString()) }
        // The KTV list is rebuilt from the same map, so it matches the slots just written.
        saveKtvModules(editor, slots)
        // Records which template the live slots were taken from.
        editor.putString(KEY_SLOTS_OWNER, templateId)
    }

    /** Drops a stored background that belongs to another template and is not meant for all. */
    fun clearBgIfNeeded(editor: SharedPreferences.Editor, templateId: String) {
        val bg = getBgConfig()
        // Example: a stored background with templateId hotel_service and applyToAll false is
        // dropped when switching to minimal; one with a blank templateId, or with applyToAll true,
        // stays.
        if (launcherPrefs.contains(KEY_BG_CONFIG) && !bg.applyToAll && bg.templateId.isNotBlank() && bg.templateId != templateId) {
            editor.remove(KEY_BG_CONFIG)
        }
    }

    fun removeSlotPrefs(editor: SharedPreferences.Editor) {
        // This looks only at keys already stored, not at puts still pending in the editor.
        launcherPrefs.all.keys.filter { it.startsWith(KEY_SLOT_PREFIX) }.forEach { editor.remove(it) }
    }

    private fun applyPack(editor: SharedPreferences.Editor, templateId: String, pack: JSONObject) {
        // A pack without a background leaves the live background in place.
        pack.optJSONObject("bg")?.let { editor.putString(KEY_BG_CONFIG, it.toString()) }
        // A missing layoutType is stored as an empty string, and missing params, skin or widgets
        // as empty JSON, so even a partial pack overwrites the previous template's values.
        editor.putString(KEY_LAYOUT_TYPE, pack.optString("layoutType"))
            .putString(KEY_LAYOUT_PARAMS, pack.optString("layoutParamsJson", "{}"))
            .putString(KEY_SKIN_CONFIG, pack.optString("skinConfigJson", "{}"))
            .putBoolean(KEY_IS_DYNAMIC_CANVAS, pack.optBoolean("isDynamicCanvas"))
            .putString(KEY_WIDGETS, (pack.optJSONArray("widgets") ?: JSONArray()).toString())
            .putBoolean(KEY_SLOTS_FROM_PRESET, false)
        // The canvas is removed when the pack has none, which is the case whenever the saved
        // snapshot had a null canvas.
        pack.optJSONObject("canvas")?.let { editor.putString(KEY_CANVAS, it.toString()) } ?: editor.remove(KEY_CANVAS)
        // With a null preset, the slots are copied from the pack without any hotel merging.
        applySlotsForTemplate(editor, templateId, null)
    }

    private fun packToJson(templateId: String, s: DesktopHomeSnapshot): JSONObject {
        val slots = JSONObject()
        s.slots.forEach { (key, item) -> slots.put(key, slotToJson(item)) }
        val widgets = JSONArray()
        // Width and height are stored under w and h, the names getWidgets reads back.
        s.widgets.forEach { w ->
            widgets.put(JSONObject().put("instanceId", w.instanceId).put("widgetType", w.widgetType).put("x", w.x)
                .put("y", w.y).put("w", w.width).put("h", w.height).put("zIndex", w.zIndex).put("config", JSONObject(w.config as Map<*, *>)))
        }
        // fetchedAt is the save time, so every saved pack starts a new freshness window for
        // getTemplateVersionIfFresh and isTemplateStale.
        return JSONObject().put("templateId", templateId).put("version", s.version).put("fetchedAt", System.currentTimeMillis())
            .put("layoutType", s.layoutType).put("layoutParamsJson", s.layoutParamsJson).put("skinConfigJson", s.skinConfigJson)
            .put("isDynamicCanvas", s.isDynamicCanvas).put("bg", bgToJson(s.bgConfig)).put("slots", slots).put("widgets", widgets)
            .apply { s.canvas?.let { put("canvas", canvasToJson(it)) } }
    }

    // ---- per-template shortcut overrides (mode "default", "custom" or "empty") ----

    fun setShortcut(index: Int, packageName: String, title: String, templateId: String) {
        // The custom mode, package and title are stored per template and index, so an override on
        // one template does not show on another.
        launcherPrefs.edit().putString(shortcutKey("mode", index, templateId), "custom")
            .putString(shortcutKey("pkg", index, templateId), packageName)
            .putString(shortcutKey("title", index, templateId), title).apply()
    }

    fun getShortcutPackage(index: Int, templateId: String): String? = launcherPrefs.getString(shortcutKey("pkg", index, templateId), null)

    fun getShortcutTitle(index: Int, templateId: String): String? = launcherPrefs.getString(shortcutKey("title", index, templateId), null)

    /**
     * An unset mode reads as default, which is also the state removeShortcut returns to.
     */
    fun getShortcutMode(index: Int, templateId: String): String = str(shortcutKey("mode", index, templateId), "default")

    /** Back to the template's own slot content. */
    fun removeShortcut(index: Int, templateId: String) {
        // All three keys are removed, so the mode falls back to default, and the package and title
        // read as null.
        launcherPrefs.edit().remove(shortcutKey("mode", index, templateId)).remove(shortcutKey("pkg", index, templateId))
            .remove(shortcutKey("title", index, templateId)).apply()
    }

    /** Leaves the slot empty, hiding the template's own app. */
    fun clearShortcut(index: Int, templateId: String) {
        // Unlike removeShortcut, this keeps the mode set, as empty, while the package and title
        // are removed.
        launcherPrefs.edit().putString(shortcutKey("mode", index, templateId), "empty").remove(shortcutKey("pkg", index, templateId))
            .remove(shortcutKey("title", index, templateId)).apply()
    }

    /**
     * Example: field pkg, index 3 and template minimal give shortcut_pkg_minimal_3.
     */
    private fun shortcutKey(field: String, index: Int, templateId: String) = "shortcut_${field}_${templateId}_$index"

    // ---- app chosen by the user for a recommendation grid tile, by the tile's key ----

    fun setGridCustom(key: String, packageName: String, title: String) {
        // Keyed by the tile key alone, so the choice is shared by all templates.
        launcherPrefs.edit().putString("grid_custom_pkg_$key", packageName).putString("grid_custom_title_$key", title).apply()
    }

    fun getGridCustomPkg(key: String): String? = launcherPrefs.getString("grid_custom_pkg_$key", null)

    fun getGridCustomTitle(key: String): String? = launcherPrefs.getString("grid_custom_title_$key", null)

    fun removeGridCustom(key: String) {
        launcherPrefs.edit().remove("grid_custom_pkg_$key").remove("grid_custom_title_$key").apply()
    }

    /** Weather card look and clock tile alignment used when a slot names none. */
    data class WeatherCardStyle(val layoutId: String, val colorId: String)
    data class HomeLayout(val weatherClockAlign: String)

    /**
     * Read on each access, with defaults light_card and clean_white, the same defaults
     * slotFromJson gives a slot.
     */
    val globalWeatherConfig: WeatherCardStyle
        get() = WeatherCardStyle(str("weather_layout_id", "light_card"), str("weather_color_id", "clean_white"))

    /**
     * Defaults to left when unset.
     */
    fun homeLayout() = HomeLayout(str("weather_clock_align", "left"))

    // ---- focus ----

    var focusHome: String?
        get() = focusPrefs.getString("focus_home", null)
        set(value) { focusPrefs.edit().putString("focus_home", value).apply() }

    /**
     * Stored in the focus file under focus_zone_<zone>.
     */
    fun setFocusZone(zone: String, key: String) {
        focusPrefs.edit().putString("focus_zone_$zone", key).apply()
    }

    /**
     * Returns -1 when no position was saved for the zone.
     */
    fun getFocusPosition(zone: String): Int = focusPrefs.getInt("focus_pos_$zone", -1)

    fun setFocusPosition(position: Int, zone: String) {
        focusPrefs.edit().putInt("focus_pos_$zone", position).apply()
    }

    // ---- app groups ----

    val appGroups: List<AppGroup>
        get() = storedObjects("app_groups").map { o ->
            AppGroup(o.optString("id"), o.optString("name"), o.optJSONArray("packageNames")?.let { strings(it) } ?: emptyList())
        }

    /**
     * The whole group list is rewritten on each call.
     */
    fun saveAppGroups(groups: List<AppGroup>) {
        val array = JSONArray()
        groups.forEach { g -> array.put(JSONObject().put("id", g.id).put("name", g.name).put("packageNames", JSONArray(g.packageNames))) }
        launcherPrefs.edit().putString("app_groups", array.toString()).apply()
    }

    /**
     * The whole list is read, changed and written back; a package already in the group, or an
     * unknown group id, leaves the list as it was, though it is still written.
     */
    fun addPackageToGroup(groupId: String, packageName: String) =
        saveAppGroups(appGroups.map { if (it.id == groupId && packageName !in it.packageNames) it.copy(packageNames = it.packageNames + packageName) else it })

    // ---- weather ----

    val weatherTemp: String get() = str("weather_temp")
    /**
     * Each weather value reads as an empty string until something stores it.
     */
    val weatherCondition: String get() = str("weather_condition")
    val weatherConditionCode: String get() = str("weather_condition_code")
    val weatherRegion: String get() = str("weather_region")
    val weatherFeelsLike: String get() = str("weather_feels_like")
    val weatherLocationId: String get() = str("weather_location_id")
    val weatherLocationName: String get() = str("weather_location_name")

    // ---- network location ----

    fun getNetworkPublicIp(): String = str("network_public_ip")
    fun getNetworkRegion(): String = str("network_region")
    fun getNetworkProvince(): String = str("network_province")
    fun getNetworkCountry(): String = str("network_country")

    /**
     * All five fields go into one apply, which the Editor contract performs as one atomic change
     * in memory.
     */
    fun saveNetworkInfo(publicIp: String, region: String, province: String, country: String, confidence: String) {
        launcherPrefs.edit().putString("network_public_ip", publicIp).putString("network_region", region)
            .putString("network_province", province).putString("network_country", country)
            .putString("network_confidence", confidence).apply()
    }

    /** The cached location stays for display, but no longer counts as confirmed. */
    fun markNetworkLost() {
        // Only the confidence changes; the address, region, province and country are kept.
        launcherPrefs.edit().putString("network_confidence", "lost").apply()
    }

    // ---- screensaver ----

    fun getScreensaverMinutes(): Int = launcherPrefs.getInt("screensaver_minutes", 5)

    /** userSet marks a local choice, which then wins over the server's value. */
    fun setScreensaverMinutes(minutes: Int, userSet: Boolean = true) {
        // The user flag is set only when userSet is true and is never cleared here, so one local
        // choice keeps the value marked as user-configured.
        launcherPrefs.edit().putInt("screensaver_minutes", minutes)
            .apply { if (userSet) putBoolean("user_configured_screensaver_minutes", true) }.apply()
    }

    /**
     * Defaults to 10 when unset; the setter stores the value in seconds.
     */
    fun getScreensaverSlideInterval(): Int = launcherPrefs.getInt("screensaver_slide_interval", 10)

    fun setScreensaverSlideInterval(seconds: Int) {
        // Unlike the minutes setter, every call here marks the interval as user-configured.
        launcherPrefs.edit().putInt("screensaver_slide_interval", seconds)
            .putBoolean("user_configured_screensaver_interval", true).apply()
    }

    /** "curated", "custom" (files in the screensaver cache) or "wallpaper". */
    fun getScreensaverType(): String = str("screensaver_type", "curated")

    fun setScreensaverType(type: String) {
        launcherPrefs.edit().putString("screensaver_type", type).apply()
    }

    /** The custom file shown in single mode, or "all". */
    fun getScreensaverCustomMode(): String = str("screensaver_custom_mode", "all")

    fun setScreensaverCustomMode(mode: String) {
        launcherPrefs.edit().putString("screensaver_custom_mode", mode).apply()
    }

    /**
     * Defaults to carousel when unset.
     */
    fun getScreensaverPlayMode(): String = str("screensaver_play_mode", "carousel")

    // ---- wallpaper ----

    /** The chosen wallpaper: "default", a local path or a URL, with "video:" before a video. */
    fun getWallpaper(): String = str("wallpaper")

    fun setWallpaper(wallpaper: String) {
        launcherPrefs.edit().putString("wallpaper", wallpaper).apply()
    }

    fun getWallpaperConfigJson(): String = str("wallpaper_config_json")

    /**
     * The poster and the record of its source are removed together.
     */
    fun clearWallpaperVideoPoster() {
        launcherPrefs.edit().remove("wallpaper_video_poster").remove("wallpaper_video_poster_source").apply()
    }

    // ---- marquee progress (cleared at boot) ----

    fun setMarqueeCompleted(sessionId: Long, content: String) {
        // commit writes before returning, unlike apply; the session id and the text that finished
        // are stored as a pair.
        launcherPrefs.edit().putLong("marquee_completed_version", sessionId).putString("marquee_completed_content", content).commit()
    }

    /**
     * Both the session id and the text must match, so a new session or changed text counts as not
     * completed.
     */
    fun isMarqueeCompleted(sessionId: Long, content: String): Boolean =
        launcherPrefs.getLong("marquee_completed_version", -1L) == sessionId && str("marquee_completed_content") == content

    /** Loops left of the given text from an interrupted run, or -1 when none was saved. */
    fun getMarqueeRemainingCount(content: String): Int =
        if (content.isNotBlank() && str("marquee_remaining_content") == content) launcherPrefs.getInt("marquee_remaining_count", -1) else -1

    /**
     * The remaining-count and completed keys are removed in one synchronous commit, after which
     * getMarqueeRemainingCount returns -1.
     */
    fun clearMarqueeState() {
        launcherPrefs.edit().remove("marquee_remaining_content").remove("marquee_remaining_count")
            .remove("marquee_completed_version").remove("marquee_completed_content").commit()
    }

    // ---- boot startup app ----

    fun getBootStartupPackage(): String = str("boot_startup_package").trim()

    /** Clears the pending boot launch; true when one was pending. */
    @Synchronized
    fun consumeBootStartupPending(): Boolean {
        // Synchronized on this instance, so two calls on it cannot both see the pending flag; a
        // missing flag counts as not pending.
        if (!launcherPrefs.getBoolean("boot_startup_pending", false)) return false
        // The flag is cleared with commit before true is returned.
        launcherPrefs.edit().putBoolean("boot_startup_pending", false).commit()
        return true
    }

    /** Forgets the state of this launch before the launcher restarts itself. */
    fun prepareForRestart() = clearMarqueeState()

    // ---- digit keys bound to apps ----

    fun getAppDirectPackage(keyIndex: Int): String = str("app_direct_$keyIndex").trim()

    fun removeAppDirect(keyIndex: Int) {
        launcherPrefs.edit().remove("app_direct_$keyIndex").apply()
    }

    /** The package bound to a digit key, found by the key's code; blank for any other key. */
    fun keyAppPackage(keyCode: Int): String = KeyCodeMapper.toSlot(keyCode)?.let { getAppDirectPackage(it) }.orEmpty()

    /**
     * A key code that KeyCodeMapper maps to no slot leaves every binding unchanged.
     */
    fun clearKeyApp(keyCode: Int) {
        KeyCodeMapper.toSlot(keyCode)?.let { removeAppDirect(it) }
    }

    // ---- settings menu ----

    /** "light", "dark" or "auto". userSet marks a local choice, which the server then leaves. */
    fun getSettingsThemeMode(): String = str("settings_theme_mode", "light")

    /**
     * As with the screensaver minutes, the user flag is only ever set here and never cleared.
     */
    fun setSettingsThemeMode(mode: String, userSet: Boolean) {
        launcherPrefs.edit().putString("settings_theme_mode", mode)
            .apply { if (userSet) putBoolean("user_configured_settings_theme", true) }.apply()
    }

    /**
     * This key is separate from the settings_theme_mode that isNightMode reads.
     */
    fun setMenuTheme(theme: String) {
        launcherPrefs.edit().putString("settings_menu_theme", theme).apply()
    }

    /** Dark mode, or auto mode between 19:00 and 07:00. */
    fun isNightMode(now: Long): Boolean = when (getSettingsThemeMode()) {
        "dark" -> true
        "auto" -> Calendar.getInstance().apply { timeInMillis = now }.get(Calendar.HOUR_OF_DAY).let { it >= 19 || it < 7 }
        else -> false
    }

    /** Whether the launcher's own settings menu is offered. */
    fun hasSettingsEntry(): Boolean = launcherPrefs.getBoolean("settings_menu_enabled", true)

    /**
     * A null package name removes the key, since putString with null works the same as remove.
     */
    fun setDefaultVideoPlayer(packageName: String?) {
        launcherPrefs.edit().putString("file_default_video_player", packageName).apply()
    }

    fun setDefaultAudioPlayer(packageName: String?) {
        launcherPrefs.edit().putString("file_default_audio_player", packageName).apply()
    }

    /**
     * Returns the raw stored JSON text, or an empty string when unset.
     */
    fun getRemotePushConfig(): String = str("remote_push_config_json")

    /** The channel and packages of the last blocked-apps sync. */
    fun getBlockedChannel(): String = str("blocked_packages_channel")

    /**
     * A missing key reads as [], and text that fails to parse also gives an empty set.
     */
    fun getBlockedPackages(): Set<String> =
        runCatching { strings(JSONArray(str("blocked_packages", "[]"))).toSet() }.getOrDefault(emptySet())

    /**
     * The channel, version and list are replaced together, with the set stored as a JSON array in
     * its iteration order.
     */
    fun saveBlockedPackages(channel: String, version: String, packages: Set<String>) {
        launcherPrefs.edit().putString("blocked_packages_channel", channel).putString("blocked_packages_version", version)
            .putString("blocked_packages", JSONArray(packages.toList()).toString()).apply()
    }

    // ---- remote-key keymap and sub screen ----

    fun getKeymapConfig(): DesktopKeymapSnapshot = DesktopKeymapSnapshot(
        launcherPrefs.getLong("desktop_keymap_version", 0L),
        storedObjects("desktop_keymap_json").map { o ->
            KeymapRuleItem(o.optString("id"), o.optString("keyName"), o.optString("keyBadge"), o.optInt("keyCode"),
                o.optString("appName"), o.optString("packageName"), o.optString("downloadUrl"), o.optLong("versionCode"),
                o.optString("iconBg"), o.optInt("status", 1))
        }
    )

    /**
     * Every save also stamps desktop_keymap_fetched_at with the current time; status is read back
     * with a default of 1.
     */
    fun saveKeymap(config: DesktopKeymapSnapshot) {
        val items = JSONArray()
        config.items.forEach { r ->
            items.put(JSONObject().put("id", r.id).put("keyName", r.keyName).put("keyBadge", r.keyBadge).put("keyCode", r.keyCode)
                .put("appName", r.appName).put("packageName", r.packageName).put("downloadUrl", r.downloadUrl)
                .put("versionCode", r.versionCode).put("iconBg", r.iconBg).put("status", r.status))
        }
        launcherPrefs.edit().putLong("desktop_keymap_version", config.version).putLong("desktop_keymap_fetched_at", System.currentTimeMillis())
            .putString("desktop_keymap_json", items.toString()).apply()
    }

    fun getSubScreenConfig(): DesktopSubScreenSnapshot {
        // Missing or unparsable JSON gives the default snapshot.
        val o = launcherPrefs.getString("desktop_sub_screen_json", null)?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?: return DesktopSubScreenSnapshot()
        // The third argument is always false when read here, because saveSubScreen stores no value
        // for it; the enabled and show flags default to true, and a featured slot index defaults
        // to 1.
        return DesktopSubScreenSnapshot(
            o.optLong("version", 1L), o.optBoolean("enabled", true), false,
            objects(o.optJSONArray("banners")).map { b ->
                DesktopSubBannerItem(b.optString("id"), b.optString("title"), b.optString("imageUrl"), b.optString("localImagePath"),
                    b.optString("packageName"), b.optString("targetApp"), b.optString("downloadUrl"), b.optLong("versionCode"),
                    b.optBoolean("enabled", true), b.optBoolean("showTitle", true), b.optBoolean("showIcon", true), b.optBoolean("isLocked"))
            },
            objects(o.optJSONArray("featuredSlots")).map { f ->
                DesktopSubFeaturedSlot(f.optString("id"), f.optInt("slotIndex", 1), f.optString("title"), f.optString("appName"),
                    f.optString("packageName"), f.optString("icon"), f.optString("coverPath"), f.optString("iconBg"),
                    f.optString("version"), f.optString("downloadUrl"), f.optLong("versionCode"), f.optBoolean("isLocked"))
            },
            o.optBoolean("isPro"), o.optBoolean("policyKnown")
        )
    }

    /** fetched stamps the fetch time, which starts a new 25-minute refresh window. */
    fun saveSubScreen(snapshot: DesktopSubScreenSnapshot, fetched: Boolean) {
        // With fetched false, the earlier fetch time is kept, so a save that was not a fetch does
        // not restart the window.
        val banners = JSONArray()
        snapshot.banners.forEach { b ->
            banners.put(JSONObject().put("id", b.id).put("title", b.title).put("imageUrl", b.imageUrl).put("localImagePath", b.localImagePath)
                .put("packageName", b.packageName).put("targetApp", b.targetApp).put("downloadUrl", b.downloadUrl)
                .put("versionCode", b.versionCode).put("enabled", b.enabled).put("showTitle", b.showTitle)
                .put("showIcon", b.showIcon).put("isLocked", b.isLocked))
        }
        val featured = JSONArray()
        snapshot.featuredSlots.forEach { f ->
            featured.put(JSONObject().put("id", f.id).put("slotIndex", f.slotIndex).put("title", f.title).put("appName", f.appName)
                .put("packageName", f.packageName).put("icon", f.icon).put("coverPath", f.coverPath).put("iconBg", f.iconBg)
                .put("version", f.version).put("downloadUrl", f.downloadUrl).put("versionCode", f.versionCode).put("isLocked", f.isLocked))
        }
        val json = JSONObject().put("version", snapshot.version).put("enabled", snapshot.enabled).put("banners", banners)
            .put("featuredSlots", featured).put("isPro", snapshot.isPro).put("policyKnown", snapshot.policyKnown)
        // The version is written twice: under its own key and inside the JSON.
        launcherPrefs.edit().putLong("desktop_sub_screen_version", snapshot.version).putString("desktop_sub_screen_json", json.toString())
            .apply { if (fetched) putLong("desktop_sub_screen_fetched_at", System.currentTimeMillis()) }.apply()
    }

    // ---- JSON helpers ----

    private fun storedObjects(key: String): List<JSONObject> =
        objects(launcherPrefs.getString(key, null)?.let { runCatching { JSONArray(it) }.getOrNull() })

    /**
     * Entries that are not JSON objects are skipped, so the positions in the returned list can
     * differ from those in the array.
     */
    private fun objects(array: JSONArray?): List<JSONObject> =
        if (array == null) emptyList() else (0 until array.length()).mapNotNull { array.optJSONObject(it) }

    /**
     * optString turns entries that are not strings, such as numbers, into their text.
     */
    private fun strings(array: JSONArray): List<String> = (0 until array.length()).map { array.optString(it) }

    /**
     * The key names match the reads in getTemplateCatalog one for one.
     */
    private fun catalogToJson(catalog: List<DesktopTemplateMeta>) = JSONArray().apply {
        catalog.forEach { m ->
            put(JSONObject().put("templateId", m.templateId).put("name", m.name).put("description", m.description)
                .put("category", m.category).put("layoutType", m.layoutType).put("layoutParamsJson", m.layoutParamsJson)
                .put("status", m.status).put("coverImage", m.coverImage).put("canvasJson", m.canvasJson)
                .put("defaultWidgetsJson", m.defaultWidgetsJson).put("defaultSkinJson", m.defaultSkinJson))
        }
    }

    /**
     * The brand fields are stored as one JSON object under desktop_brand_config.
     */
    private fun brandToJson(s: DesktopHomeSnapshot): JSONObject = s.brandConfig.let { b ->
        JSONObject().put("desktopName", b.desktopName).put("showTitle", b.showTitle).put("colorMode", b.colorMode)
            .put("solidColor", b.solidColor).put("activeGradientId", b.activeGradientId).put("customGradFrom", b.customGradFrom)
            .put("customGradTo", b.customGradTo).put("showLogo", b.showLogo).put("logoUrl", b.logoUrl)
            .put("localLogoPath", b.localLogoPath).put("brandColor", b.brandColor)
    }

    /**
     * Mirrors getTopbarConfig key for key.
     */
    private fun topbarToJson(t: DesktopTopBarConfig): JSONObject {
        val tools = JSONArray()
        t.tools.forEach { x ->
            tools.put(JSONObject().put("id", x.id).put("label", x.label).put("topToolKey", x.topToolKey).put("visible", x.visible)
                .put("packageName", x.packageName).put("icon", x.icon).put("appIcon", x.appIcon).put("localIconPath", x.localIconPath)
                .put("downloadUrl", x.downloadUrl).put("versionCode", x.versionCode))
        }
        return JSONObject().put("showWeather", t.showWeather).put("showTime", t.showTime).put("timeFormat", t.timeFormat).put("tools", tools)
    }

    private fun bgToJson(b: DesktopBgConfig): JSONObject =
        JSONObject().put("bgType", b.bgType).put("bgColor", b.bgColor).put("bgImage", b.bgImage).put("gradientStart", b.gradientStart)
            .put("gradientEnd", b.gradientEnd).put("gradientAngle", b.gradientAngle).put("localImagePath", b.localImagePath)
            .put("applyToAll", b.applyToAll).put("templateId", b.templateId).put("subBgType", b.subBgType)
            .put("subBgColor", b.subBgColor).put("isCustomBg", b.isCustomBg)

    /**
     * Defaults for missing fields: type color with #454545, a 135 degree gradient from #1E3A5F to
     * #0F172A, and a blur sub background.
     */
    private fun bgFromJson(o: JSONObject) = DesktopBgConfig(
        o.optString("bgType", "color"), o.optString("bgColor", "#454545"), o.optString("bgImage"),
        o.optString("gradientStart", "#1E3A5F"), o.optString("gradientEnd", "#0F172A"), o.optInt("gradientAngle", 135),
        o.optString("localImagePath"), o.optBoolean("applyToAll"), o.optString("templateId"),
        o.optString("subBgType", "blur"), o.optString("subBgColor"), o.optBoolean("isCustomBg")
    )

    private fun canvasToJson(c: DesktopCanvasSchema): JSONObject =
        JSONObject().put("canvasType", c.canvasType).put("width", c.width).put("height", c.height).put("columns", c.columns)
            .put("rows", c.rows).put("gap", c.gap).put("paddingX", c.paddingX).put("paddingY", c.paddingY)
            .put("topBarHeight", c.topBarHeight).put("bottomBarHeight", c.bottomBarHeight)

    /**
     * The defaults describe a 1920 by 1080 grid with 24 columns and 12 rows.
     */
    private fun canvasFromJson(c: JSONObject) = DesktopCanvasSchema(
        c.optString("canvasType", "grid"), c.optInt("width", 1920), c.optInt("height", 1080), c.optInt("columns", 24),
        c.optInt("rows", 12), c.optInt("gap", 16), c.optInt("paddingX", 40), c.optInt("paddingY", 24),
        c.optInt("topBarHeight", 68), c.optInt("bottomBarHeight", 140)
    )

    companion object {
        // 25 minutes in milliseconds: 25 × 60 × 1000 = 1,500,000.
        private const val FRESH_MS = 25 * 60 * 1000L
        private const val KEY_ACTIVE_TEMPLATE = "desktop_active_template_id"
        private const val KEY_USER_THEME = "desktop_user_selected_theme"
        private const val KEY_CONFIG_VERSION = "desktop_config_version"
        private const val KEY_CATALOG_VERSION = "desktop_catalog_version"
        private const val KEY_AVAILABLE_IDS = "desktop_available_template_ids"
        private const val KEY_TEMPLATE_CATALOG = "desktop_template_catalog"
        private const val KEY_PACK_PREFIX = "desktop_theme_pack_"
        private const val KEY_LAYOUT_TYPE = "desktop_layout_type"
        private const val KEY_LAYOUT_PARAMS = "desktop_layout_params"
        private const val KEY_ACTIVE_PALETTE = "active_palette_id"
        private const val KEY_WIDGET_BINDINGS = "desktop_widget_bindings"
        private const val KEY_SKIN_CONFIG = "desktop_skin_config"
        private const val KEY_SUB_SCREEN_MODE = "sub_screen_mode"
        private const val KEY_PAGE_ANIMATION_ENABLED = "enable_page_animation"
        private const val KEY_PAGE_ANIMATION_STYLE = "page_animation_style"
        private const val KEY_BG_CONFIG = "desktop_bg_config"
        private const val KEY_BRAND_CONFIG = "desktop_brand_config"
        private const val KEY_TOPBAR_CONFIG = "desktop_topbar_config"
        private const val KEY_SLOT_PREFIX = "desktop_slot_"
        private const val KEY_SLOTS_OWNER = "desktop_slots_owner"
        private const val KEY_SLOTS_FROM_PRESET = "desktop_slots_from_preset"
        private const val KEY_KTV_MODULES = "desktop_ktv_modules"
        private const val KEY_IS_DYNAMIC_CANVAS = "desktop_is_dynamic_canvas"
        private const val KEY_CANVAS = "desktop_canvas_schema"
        private const val KEY_WIDGETS = "desktop_widgets_json"
        private const val KEY_MARQUEE = "desktop_marquee_config"
        // matches needs the whole key to fit, so home_ktv_3 counts, while home_ktv_3a or a key
        // with a prefix does not.
        private val KTV_KEY = Regex("home_ktv_\\d+")

        fun commitEditor(editor: SharedPreferences.Editor) {
            // This is a synchronous commit, used by the methods that write many keys at once.
            editor.commit()
        }

        /** The base slot with the hotel card texts of the preset. */
        fun mergeHotelSlot(base: DesktopSlotItem, preset: DesktopSlotItem): DesktopSlotItem = base.copy(
            hotelWelcomeTitle = preset.hotelWelcomeTitle.ifBlank { base.hotelWelcomeTitle },
            hotelRoomSubtitle = preset.hotelRoomSubtitle.ifBlank { base.hotelRoomSubtitle },
            hotelWifiSsid = preset.hotelWifiSsid.ifBlank { base.hotelWifiSsid },
            hotelWifiPassword = preset.hotelWifiPassword.ifBlank { base.hotelWifiPassword },
            hotelFrontDeskPhone = preset.hotelFrontDeskPhone.ifBlank { base.hotelFrontDeskPhone }
        )

        /** True when no slot of the pack names an app, an image or a hotel text. */
        fun isHotelSlotsDefault(pack: JSONObject): Boolean {
            // A pack without slots counts as default; the test looks at package, image, background
            // image and three hotel texts, and the phone and password are not among them.
            val slots = pack.optJSONObject("slots") ?: return true
            return slots.keys().asSequence().mapNotNull { slots.optJSONObject(it) }.none { s ->
                listOf("packageName", "image", "backgroundImage", "hotelWelcomeTitle", "hotelRoomSubtitle", "hotelWifiSsid")
                    .any { s.optString(it).isNotBlank() }
            }
        }

        /** The KTV rooms are the slots keyed home_ktv_<n>, in the order of n. */
        fun saveKtvModules(editor: SharedPreferences.Editor, slots: Map<String, DesktopSlotItem>) {
            // Each room prefers the local card and background paths and falls back to the remote
            // image fields when those are blank.
            val rooms = JSONArray()
            // Rooms are sorted by the number after the last underscore, so home_ktv_10 follows
            // home_ktv_2, the reverse of plain string order.
            slots.filterKeys { KTV_KEY.matches(it) }.toList().sortedBy { it.first.substringAfterLast('_').toIntOrNull() }
                .forEach { (key, s) ->
                    rooms.put(JSONObject().put("id", key).put("title", s.title).put("packageName", s.packageName)
                        .put("cardPath", s.localImagePath.ifBlank { s.image }).put("backgroundPath", s.localBgPath.ifBlank { s.backgroundImage }))
                }
            // Written into the caller's editor, so the list lands in the same commit as the slot
            // writes.
            editor.putString(KEY_KTV_MODULES, rooms.toString())
        }

        // The keys here mirror slotFromJson; a DesktopSlotItem field left out of either side is
        // lost whenever a slot passes through a pack or the live slot keys.
        fun slotToJson(s: DesktopSlotItem): JSONObject {
            val carousel = JSONArray()
            // Carousel slides are nested as an array of objects, each with its own app and
            // download fields.
            s.carouselItems.forEach { c ->
                carousel.put(JSONObject().put("id", c.id).put("image", c.image).put("localImagePath", c.localImagePath)
                    .put("title", c.title).put("subtitle", c.subtitle).put("actionButtonText", c.actionButtonText)
                    .put("actionButtonIcon", c.actionButtonIcon).put("jumpType", c.jumpType).put("targetApp", c.targetApp)
                    .put("packageName", c.packageName).put("downloadUrl", c.downloadUrl).put("versionCode", c.versionCode)
                    .put("icon", c.icon).put("versionName", c.versionName))
            }
            return JSONObject().put("id", s.id).put("type", s.type).put("displayMode", s.displayMode).put("isCarousel", s.isCarousel)
                .put("carouselInterval", s.carouselInterval).put("carouselItems", carousel).put("title", s.title)
                .put("subtitle", s.subtitle).put("actionButtonText", s.actionButtonText).put("actionButtonIcon", s.actionButtonIcon)
                .put("showInfo", s.showInfo).put("showShortcutName", s.showShortcutName).put("image", s.image)
                .put("localImagePath", s.localImagePath).put("backgroundImage", s.backgroundImage).put("localBgPath", s.localBgPath)
                .put("icon", s.icon).put("localIconPath", s.localIconPath).put("showIcon", s.showIcon).put("showTitle", s.showTitle)
                .put("showSubtitle", s.showSubtitle).put("jumpType", s.jumpType).put("targetApp", s.targetApp)
                .put("packageName", s.packageName).put("downloadUrl", s.downloadUrl).put("versionCode", s.versionCode)
                .put("isDefaultFocus", s.isDefaultFocus).put("isLocked", s.isLocked).put("cmsLocked", s.cmsLocked)
                .put("allAppsAction", s.allAppsAction).put("weatherLayoutId", s.weatherLayoutId).put("weatherColorId", s.weatherColorId)
                .put("weatherCity", s.weatherCity).put("weatherShowWeather", s.weatherShowWeather)
                .put("weatherShowClock", s.weatherShowClock).put("weatherShowDate", s.weatherShowDate)
                .put("weatherShowLocation", s.weatherShowLocation).put("weatherCardWidth", s.weatherCardWidth)
                .put("weatherSlotAlign", s.weatherSlotAlign).put("hotelWelcomeTitle", s.hotelWelcomeTitle)
                .put("hotelRoomSubtitle", s.hotelRoomSubtitle).put("hotelWifiSsid", s.hotelWifiSsid)
                .put("hotelWifiPassword", s.hotelWifiPassword).put("hotelFrontDeskPhone", s.hotelFrontDeskPhone)
                .put("hotelCardAlign", s.hotelCardAlign).put("hotelCardStyle", s.hotelCardStyle).put("versionName", s.versionName)
        }

        // Defaults for missing fields: single_app display, jump type none (app for a carousel
        // slide), info and shortcut name shown, icon, title and subtitle hidden, light_card
        // weather and luxury_gold hotel card; carousel entries that are not objects are skipped.
        fun slotFromJson(o: JSONObject): DesktopSlotItem = DesktopSlotItem(
            id = o.optString("id"), type = o.optString("type"), displayMode = o.optString("displayMode", "single_app"),
            isCarousel = o.optBoolean("isCarousel"), carouselInterval = o.optInt("carouselInterval"),
            carouselItems = (0 until (o.optJSONArray("carouselItems")?.length() ?: 0)).mapNotNull { o.optJSONArray("carouselItems")?.optJSONObject(it) }
                .map { c ->
                    CarouselSlideItem(c.optString("id"), c.optString("image"), c.optString("localImagePath"), c.optString("title"),
                        c.optString("subtitle"), c.optString("actionButtonText"), c.optString("actionButtonIcon"),
                        c.optString("jumpType", "app"), c.optString("targetApp"), c.optString("packageName"),
                        c.optString("downloadUrl"), c.optLong("versionCode"), c.optString("icon"), c.optString("versionName"))
                },
            title = o.optString("title"), subtitle = o.optString("subtitle"), actionButtonText = o.optString("actionButtonText"),
            actionButtonIcon = o.optString("actionButtonIcon"), showInfo = o.optBoolean("showInfo", true),
            showShortcutName = o.optBoolean("showShortcutName", true), image = o.optString("image"),
            localImagePath = o.optString("localImagePath"), backgroundImage = o.optString("backgroundImage"),
            localBgPath = o.optString("localBgPath"), icon = o.optString("icon"), localIconPath = o.optString("localIconPath"),
            showIcon = o.optBoolean("showIcon"), showTitle = o.optBoolean("showTitle"), showSubtitle = o.optBoolean("showSubtitle"),
            jumpType = o.optString("jumpType", "none"), targetApp = o.optString("targetApp"), packageName = o.optString("packageName"),
            downloadUrl = o.optString("downloadUrl"), versionCode = o.optLong("versionCode"),
            isDefaultFocus = o.optBoolean("isDefaultFocus"), isLocked = o.optBoolean("isLocked"), cmsLocked = o.optBoolean("cmsLocked"),
            allAppsAction = o.optString("allAppsAction"), weatherLayoutId = o.optString("weatherLayoutId", "light_card"),
            weatherColorId = o.optString("weatherColorId", "clean_white"), weatherCity = o.optString("weatherCity"),
            weatherShowWeather = o.optBoolean("weatherShowWeather", true), weatherShowClock = o.optBoolean("weatherShowClock", true),
            weatherShowDate = o.optBoolean("weatherShowDate", true), weatherShowLocation = o.optBoolean("weatherShowLocation", true),
            weatherCardWidth = o.optString("weatherCardWidth", "60%"), weatherSlotAlign = o.optString("weatherSlotAlign", "left"),
            hotelWelcomeTitle = o.optString("hotelWelcomeTitle"), hotelRoomSubtitle = o.optString("hotelRoomSubtitle"),
            hotelWifiSsid = o.optString("hotelWifiSsid"), hotelWifiPassword = o.optString("hotelWifiPassword"),
            hotelFrontDeskPhone = o.optString("hotelFrontDeskPhone"), hotelCardAlign = o.optString("hotelCardAlign", "left"),
            hotelCardStyle = o.optString("hotelCardStyle", "luxury_gold"), versionName = o.optString("versionName")
        )
    }
}
