/*
 * Runs end-to-end scenarios on the launcher through the LauncherHost rule, on a 960x540dp
 * landscape xhdpi screen. Each test boots the app, drives it with scripted keys, intent commands,
 * broadcasts, touches or direct controller calls, and reads back visible texts, focus, toasts,
 * shared preferences and shadow system services. Installed apps are faked on the shadow
 * PackageManager and announced with package broadcasts. Backend data changes by rewriting JSON
 * files in host.data, then a connectivity broadcast or a restart prompts a refetch. Most scenarios
 * call host.boot() before host.play, whose "wait:" steps are in milliseconds.
 */
package app.launcher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.domain.LauncherScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import run.LauncherHost
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class LauncherStateJobsTest {
    /**
     * The rule provides the app, the activity, the backend data folder and the play/idle helpers
     * for each test.
     */
    @get:Rule val host = LauncherHost()

    /**
     * Reads the shared preferences file named xile_launcher, where the assertions find the synced
     * versions, the PIN hash and the city list.
     */
    private val prefs get() = host.app.getSharedPreferences("xile_launcher", Context.MODE_PRIVATE)
    private fun texts() = host.texts()
    private fun focus() = host.focused()?.let(host::describe) ?: "none"
    /**
     * Used as the assertion message, so a failure prints the visible texts, the focused view and
     * the latest toast.
     */
    private fun seen() = "${texts()} focus=${focus()} toast=${ShadowToast.getTextOfLatestToast()}"

    /**
     * Registers a package with a launcher activity and a MAIN/LAUNCHER intent filter so it can be
     * listed as launchable. Its label comes from nonLocalizedLabel, and passing a higher version
     * imitates an update.
     */
    private fun install(pkg: String, label: String, version: Long = 1L) {
        val info = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        val pm = shadowOf(host.app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info; versionName = "1.0"; longVersionCode = version })
        val component = ComponentName(pkg, "$pkg.MainActivity")
        pm.addActivityIfNotPresent(component).applicationInfo = info
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /**
     * Carries a package: URI, as real package broadcasts do, so the receiver can tell which
     * package changed.
     */
    private fun packageBroadcast(action: String, pkg: String) =
        host.app.sendBroadcast(Intent(action, Uri.parse("package:$pkg")))

    /** Moves focus with the D-pad until the focused view reads [label]. */
    private fun focusOn(label: String, vararg keys: String) {
        // Checks focus before each key, so it stops as soon as the label is reached and presses
        // nothing if it already is. The key list is only the longest path allowed, and the match
        // is by substring of the focused view's description.
        for (key in keys) {
            if (label in focus()) return
            host.play(key)
        }
        assertTrue("no focus on $label: ${seen()}", label in focus())
    }

    /**
     * The label must be missing from the home screen after boot and appear only once the ALL_APPS
     * key opens the page.
     */
    @Test fun appListShowsTheInstalledAppsOnTheAllAppsPage() {
        host.boot(); host.play("wait:1500")
        assertFalse(seen(), "视频" in texts())
        host.play("ALL_APPS", "wait:800")
        assertTrue(seen(), "视频" in texts() && "音乐" in texts())
    }

    /**
     * One package is added and one removed before the page is opened. The one-second wait lets
     * both broadcasts be handled first.
     */
    @Test fun installedAndRemovedPackagesRefreshTheAppList() {
        host.boot(); host.play("wait:1500")
        install("com.example.news", "新闻")
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.news")
        shadowOf(host.app.packageManager).deletePackage("com.example.music")
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.music")
        host.play("wait:1000", "ALL_APPS", "wait:800")
        assertTrue(seen(), "新闻" in texts() && "视频" in texts())
        assertFalse(seen(), "音乐" in texts())
    }

    /** The home's texts without the clock, which may turn over between two looks. */
    private fun home() = texts().filterNot { Regex("\\d{1,2}:\\d{2}").matches(it) }

    /**
     * awaitDesktop waits for the backend desktop, and the extra 500 ms idle lets it lay out before
     * texts are read.
     */
    private fun bootOnTheBackendDesktop() {
        host.boot(); host.awaitDesktop(); host.idle(500)
    }

    /**
     * A plain text replacement on the backend's home-screen.json. A fragment that is not found
     * changes nothing, so each pair must match the file's spacing exactly.
     */
    private fun editDesktop(vararg edits: Pair<String, String>) {
        val desktop = File(host.data, "home-screen.json")
        desktop.writeText(edits.fold(desktop.readText()) { text, (from, to) -> text.replace(from, to) })
    }

    /**
     * Points one home slot at com.example.music. When the package goes, only that slot's text
     * changes to the backend name "Music". Reinstalling brings back the installed label, and an
     * update to version 2 shows the new one. Every other home text must stay the same at each
     * step.
     */
    @Test fun removedInstalledAndUpdatedAppsRefreshOnlyTheirHomeSlot() {
        editDesktop("\"name\": \"Files\", \"packageName\": \"com.android.documentsui\"" to "\"name\": \"Music\", \"packageName\": \"com.example.music\"")
        bootOnTheBackendDesktop(); host.idleUntil(10000) { "21° Sunny" in texts() } // the top bar's weather comes late under load
        val before = home()
        assertTrue(seen(), "音乐" in before)
        shadowOf(host.app.packageManager).apply {
            val component = ComponentName("com.example.music", "com.example.music.MainActivity")
            // The filter, the activity and the package are all removed, so no launcher query can
            // still find the app.
            clearIntentFilterForActivity(component); removeActivity(component); removePackage("com.example.music")
        }
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.music")
        host.idleUntil(5000) { "Music" in texts() }
        assertEquals(before.map { if (it == "音乐") "Music" else it }, home())
        install("com.example.music", "音乐")
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.music")
        host.idleUntil(5000) { "音乐" in texts() }
        assertEquals(before, home())
        install("com.example.music", "音乐 HD", 2L)
        packageBroadcast(Intent.ACTION_PACKAGE_REPLACED, "com.example.music")
        host.idleUntil(5000) { "音乐 HD" in texts() }
        assertEquals(before.map { if (it == "音乐") "音乐 HD" else it }, home())
    }

    /**
     * Swaps the image background for a solid colour. At xhdpi the 960x540dp screen is 1920x1080
     * px, so pixel (960, 1060) lies near the bottom centre. Both values are compared as hex
     * strings so a mismatch prints readable colours.
     */
    @Test fun desktopColourBackgroundShowsBehindTheHome() {
        editDesktop("\"bgType\": \"image\", \"bgImage\": \"/files/wallpaper/blue-hour.png\"" to "\"bgType\": \"color\", \"bgColor\": \"#2E7D32\"")
        bootOnTheBackendDesktop()
        assertEquals(Integer.toHexString(Color.parseColor("#2E7D32")), Integer.toHexString(host.drawFrame()!!.getPixel(960, 1060)))
    }

    @Test fun backendDesktopChangeShowsAfterTheRefresh() {
        bootOnTheBackendDesktop()
        // The version is bumped together with the name change before the connectivity broadcast
        // triggers the refresh.
        editDesktop("\"version\": 3" to "\"version\": 4", "Sample TV" to "Living Room TV")
        host.play("broadcast:android.net.conn.CONNECTIVITY_CHANGE")
        host.idleUntil(10000) { "Living Room TV" in texts() }
        assertTrue(seen(), "Living Room TV" in texts() && "Sample TV" !in texts())
    }

    @Test fun settingsOpensAndBackReturnsHome() {
        host.boot(); host.play("wait:1000", "intent:screen=SETTINGS", "wait:500")
        assertTrue(seen(), "重启桌面" in texts())
        host.play("BACK", "wait:500")
        assertFalse(seen(), "重启桌面" in texts())
        assertTrue(seen(), "添加应用" in texts())
    }

    /**
     * Each screen is opened by intent command and recognised by a text only it shows, then HOME
     * must hide that text again. The screensaver is checked by its focused view instead.
     */
    @Test fun intentCommandsOpenEachScreen() {
        host.boot(); host.play("wait:1000")
        val expected = linkedMapOf("SETTINGS" to "重启桌面", "WALLPAPER" to "我的壁纸", "THEME" to "当前使用",
            "FILE_MANAGER" to "本地文件", "SCREENSAVER" to "我的屏保", "ABOUT" to "隐私保护指引")
        for ((screen, text) in expected) {
            host.play("intent:screen=$screen", "wait:500")
            assertTrue("$screen: ${seen()}", text in texts())
            host.play("intent:screen=HOME", "wait:500")
            assertFalse("HOME after $screen: ${seen()}", text in texts())
        }
        host.play("intent:screen=SHOW_SCREENSAVER", "wait:500")
        assertTrue(seen(), focus().startsWith("ScreensaverView"))
    }

    /**
     * Uses identity (===) so that DPAD_LEFT must return to the very same tile view, not just an
     * equal one.
     */
    @Test fun dpadMovesFocusBetweenHomeTilesAndBack() {
        host.boot(); host.play("wait:1500")
        val first = host.focused()
        assertNotNull(seen(), first)
        host.play("DPAD_RIGHT")
        assertTrue(seen(), host.focused() != null && host.focused() !== first)
        host.play("DPAD_LEFT")
        assertTrue(seen(), host.focused() === first)
    }

    @Test fun remoteKeyFromTheBackendKeymapLaunchesItsApp() {
        // Keycodes 183 and 184 are Android's PROG_RED and PROG_GREEN. Red maps to an installed app
        // and must start its activity. Green names a package with a download URL and must show the
        // install toast.
        File(host.data, "keymap.json").writeText("""{"version": 2, "items": [
            {"id": "k1", "keyName": "Red", "keyCode": 183, "appName": "视频", "packageName": "com.example.video", "status": 1},
            {"id": "k2", "keyName": "Green", "keyCode": 184, "appName": "Player", "packageName": "com.example.player",
             "downloadUrl": "/files/apks/player.apk", "status": 1}]}""")
        host.boot(); host.play("wait:2000")
        host.play("PROG_RED")
        assertEquals(seen(), "com.example.video", shadowOf(host.app).nextStartedActivity?.component?.packageName)
        host.play("PROG_GREEN")
        assertTrue(seen(), ShadowToast.showedToast("正在为您安装 Player…"))
    }

    /** Types the digits on the remote, then confirms on the dialog's 确认 key. */
    private fun enterPin(pin: String) {
        // Each PIN digit is sent as its own key name.
        host.play(*pin.map { it.toString() }.toTypedArray())
        focusOn("确认", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT")
        host.play("ENTER", "wait:500")
    }

    /**
     * Opens the PIN lock directly through the activity's controller, posted on the UI thread, then
     * waits for it to show.
     */
    private fun openPinLock() {
        val activity = host.activity as LauncherActivity
        activity.runOnUiThread { activity.controller.showScreen(LauncherScreen.PIN_LOCK) }
        host.play("wait:500")
    }

    /**
     * Sets a PIN by entering it twice, then opens the settings tile, where a wrong PIN must be
     * refused and settings must stay closed. It reopens the lock, takes the turn-off action and
     * enters the right PIN, after which pin_hash must be gone from the preferences.
     */
    @Test fun pinLockSetsAPinThatGuardsSettingsAndTurnsOff() {
        host.boot(); host.play("wait:1500")
        openPinLock()
        assertTrue(seen(), "设置 4 位密码" in texts())
        host.play("ENTER", "wait:300")
        assertTrue(seen(), "输入新的 4 位密码" in texts())
        enterPin("1234")
        assertTrue(seen(), "再次输入 4 位密码" in texts())
        enterPin("1234")
        assertEquals(seen(), "密码锁已启用", ShadowToast.getTextOfLatestToast())
        focusOn("设置", "DPAD_UP", "DPAD_UP", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT")
        host.play("ENTER", "wait:300")
        assertTrue(seen(), "输入密码以继续" in texts())
        enterPin("0000")
        assertEquals(seen(), "密码错误", ShadowToast.getTextOfLatestToast())
        assertFalse(seen(), "重启桌面" in texts())
        openPinLock()
        assertTrue(seen(), "关闭密码锁" in texts())
        host.play("DPAD_RIGHT", "ENTER", "wait:300")
        assertTrue(seen(), "输入密码以继续" in texts())
        enterPin("1234")
        assertFalse(seen(), prefs.contains("pin_hash"))
    }

    /**
     * After a three-second start, the keymap and sub-screen versions and the restart policy must
     * be stored in the preferences.
     */
    @Test fun startupSyncsStoreTheBackendConfig() {
        host.boot(); host.play("wait:3000")
        assertEquals(1L, prefs.getLong("desktop_keymap_version", 0L))
        assertEquals(1L, prefs.getLong("desktop_sub_screen_version", 0L))
        assertNotNull(prefs.getString("restart_policy_json", null))
    }

    @Test fun weatherCitySyncFillsTheCityPicker() {
        // Goes online and waits 31 s so the weather city sync has time to run before the city
        // picker is opened.
        host.online(); host.boot(); host.play("wait:31000")
        assertTrue(prefs.getString("weather_cities_json", "").orEmpty().isNotBlank())
        host.play("intent:theme=minimal", "ENTER", "wait:500") // the weather-clock card's city picker
        assertTrue(seen(), "Shanghai" in texts()) // the server's list (the bundled one reads 上海市)
    }

    @Test fun wallpaperScreenFetchesTheRemotePushConfig() {
        host.online(); host.boot(); host.play("wait:1000", "intent:screen=WALLPAPER", "wait:1000")
        assertTrue(prefs.getLong("remote_push_config_version", 0L) > 0L)
    }

    @Test fun swipeUpOnHomeOpensAllAppsAndSwipeDownReturns() {
        host.boot(); host.play("wait:1500")
        swipe(900f, 200f)
        host.play("wait:800")
        assertTrue(seen(), "视频" in texts())
        swipe(200f, 900f)
        host.play("wait:800")
        assertFalse(seen(), "视频" in texts())
    }

    /**
     * Sends DOWN at time 0, six MOVE events 10 ms apart moving linearly, and UP at 70 ms, all at x
     * = 960. For a swipe from 900 to 200, step 3 is at y = 900 + (200 − 900) · 3 / 6 = 550.
     */
    private fun swipe(fromY: Float, toY: Float) {
        val start = SystemClock.uptimeMillis()
        val steps = 6
        fun event(action: Int, i: Int, y: Float) = MotionEvent.obtain(start, start + i * 10L, action, 960f, y, 0)
            .also { host.activity.dispatchTouchEvent(it) }
        event(MotionEvent.ACTION_DOWN, 0, fromY)
        for (i in 1..steps) event(MotionEvent.ACTION_MOVE, i, fromY + (toY - fromY) * i / steps)
        event(MotionEvent.ACTION_UP, steps + 1, toY)
    }

    @Test fun restartFromSettingsSchedulesTheRelaunchAndEndsTheProcess() {
        host.boot(); host.play("wait:1000", "intent:screen=SETTINGS", "wait:500")
        // Allows up to twelve DPAD_DOWN presses to reach the restart entry in the settings list.
        focusOn("重启桌面", *Array(12) { "DPAD_DOWN" })
        host.play("ENTER", "wait:500")
        focusOn("立即重启桌面", "DPAD_RIGHT", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN")
        host.play("ENTER", "wait:2500")
        // A relaunch alarm must be scheduled and the process killed, and the host must record that
        // the process ended.
        val alarm = shadowOf(host.app.getSystemService(android.app.AlarmManager::class.java)).nextScheduledAlarm
        assertNotNull(seen(), alarm)
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()))
        assertTrue(host.processEnded)
    }

    @Test fun aTemplateTheBoxAlreadyFetchedIsRelaidFromTheCacheWhenTheBackendSwitchesBackToIt() {
        // Switches the backend template to minimal, whose weather shows Beijing, then switches
        // back to deep_blue and restarts. The cached deep_blue layout with "Movie night" must
        // return.
        host.online(); bootOnTheBackendDesktop()
        editDesktop("\"activeTemplateId\": \"deep_blue\"" to "\"activeTemplateId\": \"minimal\"")
        host.play("broadcast:android.net.conn.CONNECTIVITY_CHANGE")
        host.idleUntil(10000) { "Beijing" in texts() }
        assertFalse(seen(), "Movie night" in texts())
        // Within the refresh window the start's sync gets "not modified" naming deep_blue, which the box has cached.
        editDesktop("\"activeTemplateId\": \"minimal\"" to "\"activeTemplateId\": \"deep_blue\"")
        host.restart(); host.idleUntil(6000) { "Movie night" in texts() }
        assertTrue(seen(), "Movie night" in texts() && "Beijing" !in texts())
    }
}
