/*
 * Drives the settings overlay, the remote lock, the screensaver and a few home features through
 * LauncherHost in a 960x540dp landscape configuration. Before boot, tests rewrite the backend JSON
 * in the host's data folder or the "xile_launcher" preferences. They reach screens by intent steps
 * or through openEntry's sidebar navigation. Results are checked in shown texts, stored
 * preferences, started activities, toasts, scheduled alarms, or pixel colours of a drawn frame.
 */
package com.sydavex.launcher.ui.settings

import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.graphics.drawable.BitmapDrawable
import android.content.Intent
import com.sydavex.launcher.R
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.ui.common.FlipDigitCardView
import com.sydavex.launcher.ui.common.NetworkStatusIconView
import org.json.JSONArray
import org.json.JSONObject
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

    /**
     * These are the built-in sidebar titles in sidebar order; openEntry's index counts into this
     * list, so index 8 is "设备信息" and index 10 is "重启桌面".
     */
    private val entries = listOf("网络设置", "外观风格", "应用直达", "开机启动", "屏保设置", "智能清理", "网络检测",
        "系统设置", "设备信息", "关于我们", "重启桌面")

    private fun texts() = host.texts()

    /**
     * Boots and opens settings as intent:screen=SETTINGS does; the first DPAD_DOWN focuses the sidebar's first
     * entry, the next ones move down to entry [index], which ENTER opens.
     */
    private fun openEntry(index: Int, vararg then: String) {
        host.boot()
        // Array(index + 1) gives index 0 one DOWN, which focuses the first entry, and index 3 four
        // DOWNs, which reach "开机启动". The then-steps run after a 1500 ms wait.
        host.play("wait:2000", "intent:screen=SETTINGS", *Array(index + 1) { "DPAD_DOWN" }, "ENTER", "wait:1500", *then)
    }

    @Test fun settingsOverlayShowsTheElevenBuiltInEntriesWhenTheServerSendsNone() {
        // No settings-menu.json is written here, so the built-in entries show.
        host.boot(); host.play("wait:2000", "intent:screen=SETTINGS")
        assertTrue(texts().toString(), texts().containsAll(entries))
    }

    @Test fun settingsSidebarFollowsTheServerMenu() {
        // The disabled "外观" item must stay hidden, and the built-in title "外观风格" must not appear
        // in its place.
        File(host.data, "settings-menu.json").writeText("""{"version": 2, "menuTitle": "设置中心", "items": [
            {"key": "network", "title": "联网", "enabled": true}, {"key": "about", "title": "关于本机", "enabled": true},
            {"key": "theme", "title": "外观", "enabled": false}]}""")
        host.boot(); host.play("wait:2000", "intent:screen=SETTINGS", "wait:1000")
        assertTrue(texts().toString(), texts().containsAll(listOf("设置中心", "联网", "关于本机")))
        assertFalse(texts().toString(), "外观" in texts() || "外观风格" in texts())
    }

    /** The backend's lock.json locks this box. */
    private fun lockTheBox() = File(host.data, "lock.json").let { it.writeText(it.readText().replace("\"isLocked\": false", "\"isLocked\": true")) }

    @Test fun theRemoteLockShowsItsTemplate() {
        // The lock is set before boot, so the launcher starts locked.
        lockTheBox()
        host.boot(); host.play("wait:3000")
        assertTrue(texts().toString(), "This TV is locked" in texts())
    }

    @Test fun fiveOkPressesOpenTheLockPinPanelAndTheServersPinUnlocks() {
        lockTheBox()
        host.boot(); host.idleUntil(5000) { "This TV is locked" in texts() }
        // Four presses are not enough; the fifth ENTER (below) opens the PIN panel.
        host.play("ENTER", "ENTER", "ENTER", "ENTER")
        assertFalse(texts().toString(), "应急解锁" in texts())
        host.play("ENTER")
        assertTrue(texts().toString(), "应急解锁" in texts())
        // A wrong six-digit PIN shows "密码错误"; the second entry is the PIN the backend's lock
        // accepts, and the lock template then goes away.
        host.play("1", "2", "3", "4", "5", "6")
        host.idleUntil(5000) { "密码错误" in texts() }
        assertTrue(texts().toString(), "密码错误" in texts())
        host.play("1", "3", "5", "7", "9", "0")
        host.idleUntil(5000) { "This TV is locked" !in texts() }
        assertFalse(texts().toString(), "This TV is locked" in texts())
    }

    @Test fun desktopToolsSwitchTurnsTheNetSpeedMeterOn() {
        host.boot(); host.play("wait:2000", "intent:screen=SETTINGS")
        // No sidebar entry leads to the desktop tools (see README): the test opens them as settings' BACK does.
        (host.activity as LauncherActivity).settingsScreen!!.expandToDestination(SettingsDestination.DESKTOP_TOOLS)
        host.play("wait:500", "ENTER") // the panel opens with the focus on 实时网速
        // ENTER on the focused row stores net_speed_enabled as true at once.
        assertTrue(host.app.getSharedPreferences("xile_launcher", Context.MODE_PRIVATE).getBoolean("net_speed_enabled", false))
        // Two BACKs leave settings, and the wait lets the meter show a rate in the form "↓ …/s".
        host.play("BACK", "BACK", "wait:2500")
        assertTrue(texts().toString(), texts().any { it.startsWith("↓ ") && it.endsWith("/s") })
    }

    @Test fun networkPanelShowsTheWiredRowTheWifiSwitchAndTheVisibleNetworks() {
        openEntry(0)
        // The first entry's panel shows the wired row, the Wi‑Fi switch and both visible networks.
        assertTrue(texts().toString(), texts().containsAll(listOf("有线网络", "Wi‑Fi 开关", "Home", "Guest")))
    }

    @Test fun bootStartupPanelListsTheInstalledApps() {
        openEntry(3)
        assertTrue(texts().toString(), texts().containsAll(listOf("不设置开机启动", "视频", "音乐")))
    }

    @Test fun themePanelStoresTheDarkMode() {
        // Two UPs reach the panel's top option, DOWN moves one below it, and ENTER stores "dark"
        // as settings_theme_mode.
        openEntry(1, "DPAD_UP", "DPAD_UP", "DPAD_DOWN", "ENTER")
        val prefs = host.app.getSharedPreferences("xile_launcher", Context.MODE_PRIVATE)
        assertEquals("dark", prefs.getString("settings_theme_mode", null))
    }

    @Test fun sevenPressesOnTheChannelRowOpenTheEngineeringMode() {
        // On "设备信息", seven ENTERs on the row reached by UP, UP, DOWN start the activity named in
        // the assertion.
        openEntry(8, "DPAD_UP", "DPAD_UP", "DPAD_DOWN", "ENTER", "ENTER", "ENTER", "ENTER", "ENTER", "ENTER", "ENTER")
        val started = shadowOf(host.app).nextStartedActivity
        assertEquals("com.sydavex.launcher.ui.developer.BackdoorActivity", started?.component?.className)
    }

    @Test fun aboutOpensTheAboutScreen() {
        openEntry(9)
        assertTrue(texts().toString(), "配置地址" in texts())
    }

    @Test fun aSecuredNetworkAsksForItsPassword() {
        // DOWN from the panel's initial row reaches the secured network Home, whose password
        // dialog is titled "连接到 Home".
        openEntry(0, "DPAD_DOWN", "ENTER")
        assertTrue(texts().toString(), "连接到 Home" in texts())
    }

    @Test fun networkDiagnosisRunsItsChecks() {
        // The extra wait gives the diagnosis time to run its checks.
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
        // ENTER on "重启桌面" shows the warning toast and schedules an alarm, and the shadow
        // AlarmManager exposes that alarm.
        openEntry(10, "ENTER")
        assertEquals("桌面即将自动重启，可能会黑屏几秒钟", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(host.app.getSystemService(android.app.AlarmManager::class.java)).nextScheduledAlarm != null)
    }

    @Test fun theNetworkPanelOpenedAgainFromTheSidebarListsTheNetworks() {
        // LEFT returns to the sidebar and ENTER reopens the network panel, which must list the
        // networks again.
        openEntry(0, "DPAD_LEFT", "ENTER", "wait:1500")
        assertTrue(texts().toString(), texts().containsAll(listOf("Home", "Guest")))
    }

    @Test fun theWifiSwitchTurnsWifiOffAndOn() {
        val wifi = host.app.getSystemService(WifiManager::class.java)!!
        // ENTER on the initially focused Wi‑Fi switch turns Wi‑Fi off and hides the networks; the
        // next ENTER turns it back on.
        openEntry(0, "ENTER")
        assertFalse(wifi.isWifiEnabled)
        assertFalse(texts().toString(), "Home" in texts())
        host.play("ENTER")
        assertTrue(wifi.isWifiEnabled)
    }

    @Test fun theWiredRowOpensTheEthernetDetail() {
        // UP from the Wi‑Fi switch reaches the wired row, whose detail lists the address fields.
        openEntry(0, "DPAD_UP", "ENTER")
        assertTrue(texts().toString(), texts().containsAll(listOf("网络详情", "IPV4 地址", "子网掩码", "默认网关", "DNS 服务器")))
    }

    @Test fun theTopBarNetworkIconFollowsTheConnection() {
        host.boot(); host.awaitDesktop(); host.idle(500)
        // Compares the first NetworkStatusIconView's bitmap with the resource's bitmap using
        // sameAs; first() throws if no such view is shown.
        fun shows(res: Int) = (host.windowRoots().flatMap(host::views).filterIsInstance<NetworkStatusIconView>().first().drawable as BitmapDrawable).bitmap
            .sameAs((host.app.getDrawable(res) as BitmapDrawable).bitmap)
        assertTrue(shows(R.drawable.ic_lucide_network)) // run.device.json: online on Ethernet
        // After going offline, the connectivity broadcast makes the icon re-read the state and
        // switch to the Wi‑Fi-off drawable.
        host.offline()
        host.app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION)); host.idle(500)
        assertTrue(shows(R.drawable.ic_lucide_wifi_off))
    }

    @Test fun anInstalledAppWithANewerVersionOnTheBackendShowsTheUpdateBadge() {
        // Prepends an appList entry for the installed com.example.video with versionCode 5, which
        // the test expects to be newer than the installed version.
        File(host.data, "home-screen.json").let { f -> f.writeText(f.readText().replace("\"appList\": [",
            "\"appList\": [{\"name\": \"视频\", \"packageName\": \"com.example.video\", \"versionCode\": 5, \"downloadUrl\": \"/files/apk/video.apk\"}, ")) }
        host.boot(); host.awaitDesktop(); host.play("ALL_APPS", "wait:600")
        assertTrue(texts().toString(), texts().containsAll(listOf("视频", "更新", "Player", "精选")))
    }

    /** Sets keys of the backend's screensaver.json, boots and brings the screensaver up. */
    private fun showScreensaver(set: Map<String, Any>, vararg before: String) {
        // Parses screensaver.json, puts each given key (adding keys that are missing) and writes
        // it back. The before-steps run between the boot wait and the screensaver intent.
        File(host.data, "screensaver.json").let { f -> f.writeText(JSONObject(f.readText()).apply { set.forEach { (k, v) -> put(k, v) } }.toString()) }
        host.boot(); host.play("wait:3000", *before, "intent:screen=SHOW_SCREENSAVER")
    }

    /** The texts on the screensaver (it has the focus), not those of the home under it. */
    private fun screensaverTexts(): List<String> = host.views(host.focused()!!).filterIsInstance<android.widget.TextView>()
        .filter { it.isShown }.map { it.text.toString().trim() }.filter { it.isNotEmpty() }

    /** Whether the screen's top left (the clock sits bottom right) shows the image colour r, g, b under the 90 % brightness veil. */
    private fun shows(r: Int, g: Int, b: Int): Boolean {
        // drawFrame()!! throws if no frame could be drawn.
        val pixel = host.drawFrame()!!.getPixel(40, 40)
        // Each channel must be within 12 of c*230/255 in integer math: red 96 gives 22080/255 =
        // 86, so a seen red of 74 to 98 passes.
        return listOf(Color.red(pixel) to r, Color.green(pixel) to g, Color.blue(pixel) to b).all { (seen, c) -> Math.abs(seen - c * 230 / 255) <= 12 }
    }

    @Test fun theWallpaperScreensaverShowsTheCurrentWallpaper() {
        // Nothing in the launcher stores this type (see README): the test stores it, with a picture as the wallpaper.
        host.app.getSharedPreferences("xile_launcher", Context.MODE_PRIVATE).edit().putString("screensaver_type", "wallpaper")
            .putString("wallpaper", File(host.data, "files/wallpaper/ember.png").path).commit()
        showScreensaver(emptyMap())
        // The ember colour 96, 36, 24 must appear within 3000 ms.
        host.idleUntil(3000) { shows(96, 36, 24) }
        assertTrue(shows(96, 36, 24))
    }

    @Test fun theCuratedScreensaverShowsTheBackendImagesInTurn() {
        // Two images at a 3 s interval: the dawn colour shows first, then within 5000 ms the
        // carousel turns to ember.
        showScreensaver(mapOf("carouselInterval" to 3, "images" to JSONArray("""[{"id": "a", "url": "/files/screensaver/dawn.png"},
            {"id": "b", "url": "/files/wallpaper/ember.png"}]""")))
        host.idleUntil(3000) { shows(200, 120, 60) }
        assertTrue(shows(200, 120, 60))
        host.idleUntil(5000) { shows(96, 36, 24) }
        assertTrue(shows(96, 36, 24))
    }

    @Test fun aScreensaverPushedToTheBoxIsShownAsTheCustomScreensaver() {
        host.online() // so the screensaver screen polls the cloud push
        File(host.data, "push-tasks").mkdirs()
        // A push task of type screensaver names ember.png as its file.
        File(host.data, "push-tasks/t1.json").writeText("""{"type": "screensaver", "fileName": "ember.png", "fileUrl": "/files/wallpaper/ember.png"}""")
        // The screensaver settings screen is opened first and given 8000 ms to poll the push
        // before the screensaver is shown.
        showScreensaver(emptyMap(), "intent:screen=SCREENSAVER", "wait:8000")
        host.idleUntil(3000) { shows(96, 36, 24) }
        assertTrue(shows(96, 36, 24))
    }

    @Test fun theCyberNeonClockShowsSecondsAndTheYear() {
        showScreensaver(mapOf("clockStyle" to "cyber_neon"))
        val shown = screensaverTexts()
        // The time must read HH:MM:SS, and the date must be a four-digit year with 年, then month
        // 月, day 日, and 星期 plus one character, inside "[ " and " ]".
        assertTrue(shown.toString(), shown.any { Regex("\\d{2}:\\d{2}:\\d{2}").matches(it) } && shown.any { Regex("\\[ \\d{4}年\\d+月\\d+日 星期. ]").matches(it) })
    }

    @Test fun theVintageFlipBoardClockShowsTheTimeOnFlipCards() {
        showScreensaver(mapOf("clockStyle" to "vintage_flip_board"))
        // Exactly two visible flip cards sit under the focused screensaver.
        assertEquals(2, host.views(host.focused()!!).count { it is FlipDigitCardView && it.isShown })
        val shown = screensaverTexts()
        // A date line is shown but no HH:MM text, so the time appears only on the flip cards.
        assertTrue(shown.toString(), shown.any { Regex("\\d+月\\d+日 星期.").matches(it) } && shown.none { Regex("\\d{2}:\\d{2}").matches(it) })
    }

    @Test fun aDigitBoundInAppDirectLaunchesItsAppFromTheHome() {
        openEntry(2, "ENTER", "wait:800", "ENTER", "wait:800", "BACK", "wait:500", "BACK", "wait:800") // 数字键 1: the picker's first app, 视频
        // On the home, digit 1 starts the app bound to it.
        host.play("1", "wait:800")
        assertEquals("com.example.video", shadowOf(host.app).nextStartedActivity?.component?.packageName)
    }
}
