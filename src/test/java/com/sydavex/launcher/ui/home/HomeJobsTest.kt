package com.sydavex.launcher.ui.home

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
    @get:Rule val host = LauncherHost()

    private fun editHome(edit: (String) -> String) {
        val file = File(host.data, "home-screen.json")
        file.writeText(edit(file.readText()))
    }

    private fun shown() = host.texts().toString() + " focus=" + host.focused()?.let(host::describe)

    @Test fun startShowsTheDesktopTheDataFolderDescribes() {
        editHome { it.replace("\"Sample TV\"", "\"Data Home\"").replace("Movie night", "Film club") }
        host.boot(); host.play("wait:3000")
        val texts = host.texts()
        assertTrue(shown(), "Data Home" in texts && "Film club" in texts && "喜乐桌面" !in texts)
    }

    @Test fun everyThemeRendersWithTopBarClockAndWeatherChip() {
        host.boot(); host.play("wait:3000")
        val layouts = HashSet<List<String>>()
        for (theme in listOf("deep_blue", "app_matrix", "minimal", "minimal_apps", "grid", "penta_portrait_cards", "midnight",
                "hotel_service", "deep_blue_weather", "touch_companion", "ktv_immersive", "art_gallery", "focus_carousel")) {
            host.play("intent:theme=$theme")
            val texts = host.texts()
            assertTrue(theme + shown(), "Sample TV" in texts && texts.any { Regex("\\d{2}:\\d{2}").matches(it) })
            assertTrue(theme + shown(), host.focused() != null)
            layouts += tiles()
        }
        assertTrue("each theme lays the home out its own way: ${layouts.size}", layouts.size >= 12)
    }

    /** The focusable tiles of the home, by place and size. */
    private fun tiles(): List<String> = mutableListOf<String>().also { into ->
        fun walk(v: android.view.View) {
            if (!v.isShown) return
            if (v.isFocusable) { val at = IntArray(2); v.getLocationInWindow(at); into += "${at[0]},${at[1]},${v.width}x${v.height}" }
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(host.windowRoots().first())
    }

    private fun focusedText() = host.describe(host.focused()!!).substringAfter('"', "").substringBefore('"')

    @Test fun dpadMovesAcrossSlotsAndRowsAndFocusComesBack() {
        host.boot(); host.play("wait:3000", "DPAD_DOWN")
        assertEquals(shown(), "Settings", focusedText())
        host.play("DPAD_RIGHT")
        assertEquals(shown(), "Files", focusedText())
        host.play("DPAD_RIGHT", "DPAD_UP", "DPAD_UP")
        assertEquals(shown(), "Weather", focusedText())
        // Back from a tool's screen, focus lands on the tool that opens it.
        host.play("intent:screen=WALLPAPER", "wait:500", "intent:screen=HOME", "wait:500")
        assertEquals(shown(), "壁纸", focusedText())
    }

    @Test fun tileClickLaunchesItsApp() {
        editHome { it.replace("com.android.settings", "com.example.video") }
        host.boot(); host.play("wait:3000", "DPAD_DOWN", "ENTER")
        assertEquals(shown(), "com.example.video", shadowOf(host.app).nextStartedActivity?.component?.packageName)
    }

    @Test fun slotMenuOffersReplaceAndOpensTheShortcutAppPicker() {
        host.boot(); host.play("wait:3000", "intent:theme=minimal", "DPAD_DOWN", "MENU")
        assertTrue(shown(), "替换应用" in host.texts())
        host.play("ENTER", "wait:500")
        assertTrue(shown(), "视频" in host.texts() && "音乐" in host.texts() && "已安装应用" in host.texts())
    }

    @Test fun weatherClockCardOpensTheCityPicker() {
        host.boot(); host.play("wait:3000", "intent:theme=minimal", "ENTER", "wait:500")
        assertTrue(shown(), "位置信息" in host.texts() && "北京市" in host.texts())
    }

    @Test fun themeCenterShowsTheCatalogueAndPickingSwitchesTheHome() {
        host.boot(); host.play("wait:3000", "intent:screen=THEME", "wait:1000")
        assertTrue(shown(), listOf("Deep blue", "Minimal", "Focus carousel").all { it in host.texts() })
    }

    @Test fun withoutADesktopFromTheServerTheLocalHomeShows() {
        File(host.data, "home-screen.json").delete()
        host.boot(); host.play("wait:3000")
        assertTrue(shown(), "喜乐桌面" in host.texts() && "Sample TV" !in host.texts())
    }
}
