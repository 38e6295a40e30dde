/*
 * Exercises the home screen through LauncherHost in a 960x540dp landscape configuration. Tests
 * that change the backend's JSON in the host's data folder do so before host.boot(). They then
 * drive the launcher with key, wait and intent steps through play, and read back the shown texts
 * and the focused view. The cases cover the data-driven desktop, every theme, D-pad focus paths,
 * the slot and card menus with the shortcut picker, dynamic canvas widgets, the all-apps page and
 * the local fallback home.
 */
package com.sydavex.launcher.ui.home

import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.domain.HomeShortcut
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import run.LauncherHost
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class HomeJobsTest {
    /**
     * As a JUnit rule, the host is applied around each test method.
     */
    @get:Rule val host = LauncherHost()

    /**
     * The edit is a plain text transform of home-screen.json. A replacement that matches nothing
     * leaves the file unchanged, and only the test's assertions reveal that.
     */
    private fun editHome(edit: (String) -> String) {
        val file = File(host.data, "home-screen.json")
        file.writeText(edit(file.readText()))
    }

    /**
     * Builds a failure message from the visible texts plus the focused view's description, or
     * "focus=null" when nothing has focus.
     */
    private fun shown() = host.texts().toString() + " focus=" + host.focused()?.let(host::describe)

    @Test fun startShowsTheDesktopTheDataFolderDescribes() {
        // The absence of "喜乐桌面", the local home's title (see the test near the end without
        // home-screen.json), shows the desktop came from the data folder.
        editHome { it.replace("\"Sample TV\"", "\"Data Home\"").replace("Movie night", "Film club") }
        host.boot(); host.play("wait:3000")
        val texts = host.texts()
        assertTrue(shown(), "Data Home" in texts && "Film club" in texts && "喜乐桌面" !in texts)
    }

    @Test fun everyThemeRendersWithTopBarClockAndWeatherChip() {
        host.boot(); host.play("wait:3000")
        val layouts = HashSet<List<String>>()
        // There are fourteen themes; each theme's focusable-tile geometry goes into a set, so
        // themes that share a layout count once.
        for (theme in listOf("deep_blue", "app_matrix", "minimal", "minimal_apps", "grid", "penta_portrait_cards", "midnight",
                "hotel_service", "deep_blue_weather", "touch_companion", "ktv_immersive", "art_gallery", "focus_carousel", "dual_cards")) {
            host.play("intent:theme=$theme")
            val texts = host.texts()
            // The regex needs two digits on each side, so "09:05" matches and "9:05" does not.
            assertTrue(theme + shown(), "Sample TV" in texts && texts.any { Regex("\\d{2}:\\d{2}").matches(it) })
            assertTrue(theme + shown(), host.focused() != null)
            layouts += tiles()
            // One DOWN and then four UPs are more UPs than the home has rows, so focus should end
            // on the top bar whatever the theme's depth.
            host.play("DPAD_DOWN", "DPAD_UP", "DPAD_UP", "DPAD_UP", "DPAD_UP")
            assertTrue("UP reaches the top bar on $theme" + shown(), topBar().any { it.view.hasFocus() })
        }
        // At least 12 distinct layouts among 14 themes allows at most two themes to repeat
        // another's geometry.
        assertTrue("each theme lays the home out its own way: ${layouts.size}", layouts.size >= 12)
    }

    /** The focusable tiles of the home, by place and size. */
    private fun tiles(): List<String> = mutableListOf<String>().also { into ->
        fun walk(v: android.view.View) {
            // A hidden view's whole subtree is skipped.
            if (!v.isShown) return
            // Each focusable view is recorded as "x,y,WxH" in window coordinates, so the same
            // geometry compares equal across themes. Focusable groups are still walked into.
            if (v.isFocusable) { val at = IntArray(2); v.getLocationInWindow(at); into += "${at[0]},${at[1]},${v.width}x${v.height}" }
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        // Only the first window root is walked.
        walk(host.windowRoots().first())
    }

    /**
     * Lists the nodes the home's focus engine can reach whose key starts with "home_top_". The
     * cast and homeScreen!! throw if the home screen is not up.
     */
    private fun topBar() = (host.activity as com.sydavex.launcher.app.LauncherActivity).homeScreen!!.focusEngine.reachableNodes().filter { it.key.startsWith("home_top_") }

    /**
     * Returns the text between the first pair of double quotes in the focused view's description,
     * or "" when there is no quote. A description holding "Files" in quotes yields Files.
     */
    private fun focusedText() = host.describe(host.focused()!!).substringAfter('"', "").substringBefore('"')

    @Test fun leftAndRightOnTheTopBarStayOnIt() {
        // Two UPs from the first row land on the top bar.
        host.boot(); host.play("wait:3000", "DPAD_UP", "DPAD_UP")
        fun barKey() = topBar().firstOrNull { it.view.hasFocus() }?.key
        val first = barKey()
        host.play("DPAD_LEFT")
        // A LEFT from where the UPs land leaves the same bar key focused.
        assertEquals(shown(), first, barKey())
        // Presses RIGHT once per top-bar node and records the focused key after each press.
        val keys = topBar().map { host.play("DPAD_RIGHT"); barKey() }
        // With n nodes and n RIGHT presses, focus stops at the right end. From the left end of
        // nodes a, b, c the keys are [b, c, c]: n-1 distinct, none null, and the last two equal.
        assertTrue(shown() + keys, null !in keys && keys.distinct().size == keys.size - 1 && keys.last() == keys[keys.size - 2])
    }

    @Test fun dpadMovesAcrossSlotsAndRowsAndFocusComesBack() {
        host.boot(); host.play("wait:3000", "DPAD_DOWN")
        // The first DOWN from the initial focus lands on the first app slot.
        assertEquals(shown(), "Settings", focusedText())
        host.play("DPAD_RIGHT")
        assertEquals(shown(), "Files", focusedText())
        // RIGHT and then two UPs lead from Files up to the Weather tile.
        host.play("DPAD_RIGHT", "DPAD_UP", "DPAD_UP")
        assertEquals(shown(), "Weather", focusedText())
        // Back from a tool's screen, focus lands on the tool that opens it.
        host.play("intent:screen=WALLPAPER", "wait:500", "intent:screen=HOME", "wait:500")
        assertEquals(shown(), "壁纸", focusedText())
    }

    @Test fun tileClickLaunchesItsApp() {
        // Pointing the first slot's package at com.example.video makes ENTER start that app; the
        // shadow application records the started intent.
        editHome { it.replace("com.android.settings", "com.example.video") }
        host.boot(); host.play("wait:3000", "DPAD_DOWN", "ENTER")
        assertEquals(shown(), "com.example.video", shadowOf(host.app).nextStartedActivity?.component?.packageName)
    }

    @Test fun slotMenuOffersReplaceAndOpensTheShortcutAppPicker() {
        // Under the minimal theme, MENU on the first slot opens the slot menu.
        host.boot(); host.play("wait:3000", "intent:theme=minimal", "DPAD_DOWN", "MENU")
        assertTrue(shown(), "替换应用" in host.texts())
        host.play("ENTER", "wait:500")
        // The picker lists the installed test apps 视频 and 音乐 under "已安装应用".
        assertTrue(shown(), "视频" in host.texts() && "音乐" in host.texts() && "已安装应用" in host.texts())
    }

    /** Boots and waits for the backend's desktop, then focuses its first app slot (Settings). */
    private fun bootOnTheSettingsSlot() {
        // awaitDesktop waits for the backend's desktop rather than a fixed delay; the short idle
        // then lets it settle before the first key.
        host.boot(); host.awaitDesktop(); host.idle(500)
        host.play("DPAD_DOWN")
        assertEquals(shown(), "Settings", focusedText())
    }

    @Test fun anAppPickedInTheShortcutPickerFillsTheSlot() {
        bootOnTheSettingsSlot()
        // MENU then ENTER opens the picker through the menu's first entry. RIGHT moves from 视频 to
        // 音乐, and ENTER picks it.
        host.play("MENU", "ENTER", "wait:500", "DPAD_RIGHT", "ENTER", "wait:500")
        assertEquals(shown(), "音乐", focusedText())
        // Settings has left the slot, and "系统应用" being gone shows the picker has closed.
        assertTrue(shown(), "Settings" !in host.texts() && "系统应用" !in host.texts())
    }

    @Test fun restoreDefaultGivesTheSlotBackItsDesktopApp() {
        bootOnTheSettingsSlot()
        // This picks the first app, 视频, then reopens the menu, which now also offers "恢复默认应用".
        host.play("MENU", "ENTER", "wait:500", "ENTER", "wait:500", "MENU")
        assertTrue(shown(), "视频" in host.texts() && "恢复默认应用" in host.texts())
        // Two DOWNs reach the restore entry; choosing it puts the desktop's Settings back in the
        // slot.
        host.play("DPAD_DOWN", "DPAD_DOWN", "ENTER", "wait:500")
        assertEquals(shown(), "Settings", focusedText())
    }

    @Test fun removeEmptiesTheSlot() {
        bootOnTheSettingsSlot()
        // The second menu entry removes the app, leaving the "添加应用" placeholder focused.
        host.play("MENU", "DPAD_DOWN", "ENTER", "wait:500")
        assertEquals(shown(), "添加应用", focusedText())
        assertTrue(shown(), "Settings" !in host.texts())
    }

    /** The title of the focused tile: the first text shown under the focused view or its nearest parents. */
    private fun focusedTitle(): String? = generateSequence(host.focused()) { it.parent as? android.view.View }.take(3)
        .firstNotNullOfOrNull { v -> host.views(v).firstNotNullOfOrNull { (it as? android.widget.TextView)?.text?.toString()?.ifBlank { null } } }

    @Test fun aSystemAppIsOfferedNoUninstall() {
        // The all-apps page's featured slot names the device's system app 设置.
        File(host.data, "sub-screen.json").let { it.writeText(it.readText().replace("com.example.player", "com.android.tv.settings")) }
        host.boot(); host.awaitDesktop()
        // idleUntil gives the sub-screen up to 10000 ms to bring its featured slot.
        host.play("ALL_APPS", "wait:600"); host.idleUntil(10000) { "设置" in host.texts() } // the featured slot comes with the sub-screen
        // Up to four LEFTs, stopping once 设置 has focus; the assertion below fails if it was never
        // reached.
        repeat(4) { if (focusedTitle() != "设置") host.play("DPAD_LEFT") }
        assertEquals(shown(), "设置", focusedTitle())
        host.play("MENU", "wait:300")
        // The menu for a system app offers "添加到分组" but not "卸载应用".
        assertTrue(shown(), "添加到分组" in host.texts() && "卸载应用" !in host.texts())
    }

    @Test fun aSlotsIconAndDownloadAddressesKeepTheirSchemeAndQuery() {
        host.boot()
        val url = "https://cdn.launcher.example/icons/player.png?sign=1"
        // Both the icon and the download address are absolute https URLs with a query.
        val slot = HomeShortcut("home_slot_0", "Player", listOf("com.example.player"), 0, true, iconUrl = url, downloadUrl = url)
        // Both addresses must come back unchanged, with the scheme and the query kept.
        val bound = (host.activity as LauncherActivity).normalizeHomeShortcutUrls(slot, false)
        assertEquals(listOf(url, url), listOf(bound.iconUrl, bound.downloadUrl))
    }

    @Test fun weatherClockCardOpensTheCityPicker() {
        // On the minimal theme, ENTER on the initially focused weather-clock card opens the city
        // picker.
        host.boot(); host.play("wait:3000", "intent:theme=minimal", "ENTER", "wait:500")
        assertTrue(shown(), "位置信息" in host.texts() && "北京市" in host.texts())
    }

    @Test fun themeCenterShowsTheCatalogueAndPickingSwitchesTheHome() {
        host.boot(); host.play("wait:3000", "intent:screen=THEME", "wait:1000")
        assertTrue(shown(), listOf("Deep blue", "Minimal", "Focus carousel").all { it in host.texts() })
        // RIGHT selects the catalogue's second theme. After the switch, Beijing shows and both the
        // old desktop card and the theme centre's header are gone.
        host.play("DPAD_RIGHT", "ENTER", "wait:8000")
        assertTrue(shown(), "Beijing" in host.texts() && "Movie night" !in host.texts() && "主题中心 · 3款精选主题" !in host.texts())
    }

    @Test fun withoutADesktopFromTheServerTheLocalHomeShows() {
        // Deleting the server's desktop file makes the launcher fall back to its local home.
        File(host.data, "home-screen.json").delete()
        host.boot(); host.play("wait:3000")
        assertTrue(shown(), "喜乐桌面" in host.texts() && "Sample TV" !in host.texts())
    }

    @Test fun aDynamicCanvasDesktopShowsItsWidgetsInPlaceOfTheThemeTiles() {
        // replaceFirst("{") inserts layoutType and widgets right after the top-level brace, and
        // the trailing comma keeps the existing keys valid. The poster sits at x 60 and the app
        // card at x 1000, so RIGHT from the poster reaches the app card.
        editHome { it.replaceFirst("{", """{"layoutType": "dynamic_canvas", "widgets": [
            {"instanceId": "canvas_poster", "widgetType": "poster", "x": 60, "y": 140, "w": 900, "h": 500, "config": {"title": "Canvas poster"}},
            {"instanceId": "canvas_app", "widgetType": "app_card", "x": 1000, "y": 140, "w": 400, "h": 500, "config": {"title": "Canvas app"}}],""") }
        host.boot(); host.awaitDesktop(); host.idle(500); host.play("DPAD_RIGHT")
        val texts = host.texts()
        // Neither the theme's card nor its "添加应用" slots are shown, and focus has moved to the app
        // card.
        assertTrue(shown(), "Canvas poster" in texts && "Movie night" !in texts && "添加应用" !in texts && focusedText() == "Canvas app")
    }

    @Test fun allAppsOpenedByAJumpCardOrTheTileTurnsBackHomeOnBack() {
        // ENTER on the initially focused jump card opens the all-apps page, which shows "系统应用".
        host.boot(); host.awaitDesktop(); host.idle(500); host.play("ENTER", "wait:800")
        assertTrue(shown(), "系统应用" in host.texts())
        host.play("BACK", "wait:800")
        // BACK returns home with focus on the card that opened the page.
        assertTrue(shown(), "系统应用" !in host.texts() && focusedText() == "Movie night")
        // DOWN and two RIGHTs reach the "All apps" tile, which opens the same page.
        host.play("DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT", "ENTER", "wait:800")
        assertTrue(shown(), "系统应用" in host.texts())
        host.play("BACK", "wait:800")
        assertTrue(shown(), "系统应用" !in host.texts() && focusedText() == "All apps")
    }

    @Test fun menuOnACardLeavesTheShortcutRowAlone() {
        // Turning the first card's jumpType 3 into a packageName makes it an app card, whose menu
        // offers replace but not remove.
        editHome { it.replaceFirst("\"jumpType\": 3", "\"packageName\": \"com.example.video\"") }
        host.boot(); host.awaitDesktop(); host.idle(500); host.play("MENU")
        assertTrue(shown(), "替换应用" in host.texts() && "移除" !in host.texts())
        host.play("ENTER", "wait:500", "DPAD_RIGHT", "ENTER", "wait:500")
        // Replacing the card's app leaves the shortcut row alone: Settings is still shown and 音乐
        // went only into the card.
        assertTrue(shown(), "Settings" in host.texts() && "音乐" !in host.texts())
    }

    @Test fun backClosesTheCardMenuAndFocusReturnsToTheCard() {
        editHome { it.replaceFirst("\"jumpType\": 3", "\"packageName\": \"com.example.video\"") }
        host.boot(); host.awaitDesktop(); host.idle(500); host.play("MENU")
        assertTrue(shown(), "替换应用" in host.texts())
        host.play("BACK", "wait:500")
        // BACK closes the menu and focus returns to the card it was opened on.
        assertTrue(shown(), "替换应用" !in host.texts() && focusedText() == "Movie night")
    }

    @Test fun lingdongMatrixTakesPickedAppsAndItsSlotMenuMovesAndRemovesThem() {
        host.boot(); host.awaitDesktop()
        // The weather-clock card's city comes over the network, as late as the desktop under load.
        host.play("intent:theme=lingdong"); host.idleUntil(10000) { "Beijing" in host.texts() }
        // Fills the first matrix slot with the picker's first app, 视频, and the next slot with 音乐
        // (RIGHT inside the picker). LEFT then returns to the first slot and MENU opens its menu.
        host.play("wait:1000", "DPAD_RIGHT", "ENTER", "wait:500", "ENTER", "wait:500",
            "DPAD_RIGHT", "ENTER", "wait:500", "DPAD_RIGHT", "ENTER", "wait:500", "DPAD_LEFT", "MENU")
        /** The first three tiles of the matrix, after the weather-clock card and before the top bar. */
        fun matrix() = host.texts().let { it.subList(it.indexOf("Beijing") + 1, it.indexOf("Sample TV")).take(3) }
        // matrix() reads the three texts after "Beijing", so it relies on the card's city having
        // arrived.
        assertEquals(shown(), listOf("视频", "音乐", "添加应用"), matrix())
        // The first slot's menu offers only a move to the right.
        assertTrue(shown(), "向右移动" in host.texts() && "向左移动" !in host.texts())
        // DOWN then ENTER moves 视频 right, swapping the first two tiles.
        host.play("DPAD_DOWN", "ENTER", "wait:500")
        assertEquals(shown(), listOf("音乐", "视频", "添加应用"), matrix())
        // The menu's third entry removes an app, which leaves 视频 first and two empty slots after
        // it.
        host.play("DPAD_LEFT", "MENU", "DPAD_DOWN", "DPAD_DOWN", "ENTER", "wait:500")
        assertEquals(shown(), listOf("视频", "添加应用", "添加应用"), matrix())
        host.play("intent:theme=touch_floating", "wait:1000")
        // Under touch_floating the same three tiles are all empty, so apps picked under lingdong
        // do not carry over.
        assertEquals(shown(), listOf("添加应用", "添加应用", "添加应用"), matrix())
    }
}
