package com.sydavex.launcher.ui.settings

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowToast
import run.LauncherHost
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class SettingsJobsTest {
    @get:Rule val host = LauncherHost()

    private val entries = listOf("网络设置", "外观风格", "应用直达", "开机启动", "屏保设置", "智能清理", "网络检测",
        "系统设置", "设备信息", "关于我们", "重启桌面")

    private fun texts() = host.texts()

    /**
     * Boots and opens settings as intent:screen=SETTINGS does; the first DPAD_DOWN focuses the sidebar's first
     * entry, the next ones move down to entry [index], which ENTER opens.
     */
    private fun openEntry(index: Int, vararg then: String) {
        host.boot()
        host.play("wait:2000", "intent:screen=SETTINGS", *Array(index + 1) { "DPAD_DOWN" }, "ENTER", "wait:1500", *then)
    }

    @Test fun settingsOverlayShowsTheElevenBuiltInEntriesWhenTheServerSendsNone() {
        host.boot(); host.play("wait:2000", "intent:screen=SETTINGS")
        assertTrue(texts().toString(), texts().containsAll(entries))
    }

    @Test fun settingsSidebarFollowsTheServerMenu() {
        File(host.data, "settings-menu.json").writeText("""{"version": 2, "menuTitle": "设置中心", "items": [
            {"key": "network", "title": "联网", "enabled": true}, {"key": "about", "title": "关于本机", "enabled": true},
            {"key": "theme", "title": "外观", "enabled": false}]}""")
        host.boot(); host.play("wait:2000", "intent:screen=SETTINGS", "wait:1000")
        assertTrue(texts().toString(), texts().containsAll(listOf("设置中心", "联网", "关于本机")))
        assertFalse(texts().toString(), "外观" in texts() || "外观风格" in texts())
    }

    @Test fun theRemoteLockShowsItsTemplate() {
        File(host.data, "lock.json").writeText(File(host.data, "lock.json").readText().replace("\"isLocked\": false", "\"isLocked\": true"))
        host.boot(); host.play("wait:3000")
        assertTrue(texts().toString(), "This TV is locked" in texts())
    }

    @Test fun networkPanelShowsTheWiredRowTheWifiSwitchAndTheVisibleNetworks() {
        openEntry(0)
        assertTrue(texts().toString(), texts().containsAll(listOf("有线网络", "Wi‑Fi 开关", "Home", "Guest")))
    }

    @Test fun bootStartupPanelListsTheInstalledApps() {
        openEntry(3)
        assertTrue(texts().toString(), texts().containsAll(listOf("不设置开机启动", "视频", "音乐")))
    }

    @Test fun themePanelStoresTheDarkMode() {
        openEntry(1, "DPAD_UP", "DPAD_UP", "DPAD_DOWN", "ENTER")
        val prefs = host.app.getSharedPreferences("xile_launcher", Context.MODE_PRIVATE)
        assertEquals("dark", prefs.getString("settings_theme_mode", null))
    }

    @Test fun sevenPressesOnTheChannelRowOpenTheEngineeringMode() {
        openEntry(8, "DPAD_UP", "DPAD_UP", "DPAD_DOWN", "ENTER", "ENTER", "ENTER", "ENTER", "ENTER", "ENTER", "ENTER")
        val started = shadowOf(host.app).nextStartedActivity
        assertEquals("com.sydavex.launcher.ui.developer.BackdoorActivity", started?.component?.className)
    }

    @Test fun aboutOpensTheAboutScreen() {
        openEntry(9)
        assertTrue(texts().toString(), "配置地址" in texts())
    }

    @Test fun aSecuredNetworkAsksForItsPassword() {
        openEntry(0, "DPAD_DOWN", "ENTER")
        assertTrue(texts().toString(), "连接到 Home" in texts())
    }

    @Test fun networkDiagnosisRunsItsChecks() {
        openEntry(6, "wait:3000")
        assertTrue(texts().toString(), texts().containsAll(listOf("网络连接质量与链路诊断", "局域网连接")))
    }

    @Test fun smartCleanPanelOffersTheScan() {
        openEntry(5)
        assertTrue(texts().toString(), "开始扫描" in texts())
    }

    @Test fun digitKeyPanelListsTheKeys() {
        openEntry(2)
        assertTrue(texts().toString(), "数字键遥控器直达" in texts() && texts().any { it.startsWith("数字键 ") })
    }

    @Test fun screensaverSettingsShowTheDelayAndTheTheme() {
        openEntry(4)
        assertTrue(texts().toString(), texts().containsAll(listOf("屏保启动时间", "屏保主题")))
    }

    @Test fun restartDesktopWarnsAndArmsTheRelaunch() {
        openEntry(10, "ENTER")
        assertEquals("桌面即将自动重启，可能会黑屏几秒钟", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(host.app.getSystemService(android.app.AlarmManager::class.java)).nextScheduledAlarm != null)
    }
}
