package com.sydavex.launcher.ui.settings

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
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
}
