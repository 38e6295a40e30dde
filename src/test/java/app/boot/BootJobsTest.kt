/*
 * Drives the whole launcher under Robolectric through the LauncherHost rule: boot-time jobs,
 * taking over from another home app, remote commands and pushes read from files under host.data,
 * upgrade and missing-app downloads, the Wi-Fi panel and analytics. Each test first arranges state
 * in preferences, JSON files in host.data folders, and the shadow package, usage and Wi-Fi
 * services. It then boots the launcher or plays broadcasts, keys and waits. Finally it checks the
 * started intents, the JSONL records, preferences or the texts shown. The @Before hook runs before
 * every test, and the companion counters carry their values from one test to the next.
 */
package app.boot

import android.app.ActivityManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import android.widget.TextView
import com.sydavex.launcher.ui.common.AppDownloadProgressOverlay
import com.umeng.analytics.MobclickAgent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowUsageStatsManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import run.LauncherHost
import java.io.File
import java.time.Duration

/**
 * Robolectric runs each test on a landscape 960x540dp xhdpi screen with native graphics, and it
 * creates the application lazily, only when a test first reaches it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class BootJobsTest {
    @get:Rule val host = LauncherHost()
    /**
     * Both counters last for the whole JVM run, not for one test. otherHomeOnTop advances the
     * clock by minutes and then adds 10, so its first, second and third calls advance 10, 20 and
     * 30 minutes. playerOnTheDesktop pre-increments desktopVersion, so its first call writes 101.
     */
    companion object { var minutes = 10L; var desktopVersion = 100 }

    /**
     * The launcher's own preferences file: tests write boot options into it and read back what the
     * syncs stored.
     */
    private fun prefs() = host.app.getSharedPreferences("xile_launcher", Context.MODE_PRIVATE)
    /**
     * Drains Robolectric's queue of started intents, because each nextStartedActivity call removes
     * the intent it returns. A second call to started() or launcherStarted() in the same test
     * therefore sees only activities started since the first call.
     */
    private fun started() = generateSequence { shadowOf(host.app).nextStartedActivity }.toList()
    /**
     * One recorded request per line. A missing file reads as no lines, so firstOrNull falls back
     * to an empty string, which fails every contains check.
     */
    private fun records(name: String) = File(host.data, "records/$name.jsonl").takeIf { it.isFile }?.readLines() ?: emptyList()
    /** The box is on Ethernet with internet access (Robolectric's default network reports none) and has free storage. */
    @Before fun onlineWithFreeSpace() {
        host.online()
        // The root path gets 1,000,000 blocks, with 500,000 free and 500,000 available.
        ShadowStatFs.registerStats("/", 1_000_000, 500_000, 500_000)
    }

    /** Another home app installed, and on top of the screen now. */
    private fun otherHomeOnTop(pkg: String = "com.example.otherhome", home: Boolean = true) {
        val component = ComponentName(pkg, "$pkg.Home")
        shadowOf(host.app.packageManager).addActivityIfNotPresent(component)
        if (home) shadowOf(host.app.packageManager).addIntentFilterForActivity(component,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT) })
        HomeRegistry(host.app)  // the home apps as the process finds them at its start
        // The running-process list is emptied, so the foreground change comes from the usage event
        // added below, stamped one millisecond before now.
        shadowOf(host.app.getSystemService(ActivityManager::class.java)).setProcesses(emptyList())
        // A fresh process: each test's clock runs later than the last, so the launcher's state from earlier tests lies in the past.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(minutes)); minutes += 10
        shadowOf(host.app.getSystemService(UsageStatsManager::class.java)).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent()
            .setPackage(pkg).setClass("$pkg.Home").setTimeStamp(System.currentTimeMillis() - 1)
            .setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build())
    }

    /** Moves down the list until the row the user looks for holds the focus. */
    private fun moveDownTo(text: String) = repeat(4) { if (host.focused()?.let(host::describe)?.contains(text) != true) host.step("DPAD_DOWN") }

    private fun launcherStarted() = started().any { it.component?.className == "com.sydavex.launcher.app.LauncherActivity" }

    /**
     * Writes one queued item as host.data/<folder>/<id>.json, making the folder first. Tests queue
     * cloud push tasks and remote app commands this way before booting.
     */
    private fun queue(folder: String, id: String, json: String) = File(host.data, "$folder/$id.json").apply { parentFile.mkdirs() }.writeText(json)

    @Test fun bootOpensTheBootStartupAppOnce() {
        host.boot()
        // The startup package is written after boot but before the BOOT_COMPLETED broadcast, so
        // handling that broadcast reads it.
        prefs().edit().putString("boot_startup_package", "com.example.video").commit()
        host.play("broadcast:android.intent.action.BOOT_COMPLETED", "wait:2000")
        assertTrue(started().any { it.`package` == "com.example.video" || it.component?.packageName == "com.example.video" })
        // getBoolean defaults to true here, so the check passes only if the launcher wrote the
        // pending flag as false, not merely if it never wrote it.
        assertTrue(!prefs().getBoolean("boot_startup_pending", true))
    }

    @Test fun bootSwitchesWifiOn() {
        val wifi = host.app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // There is no boot call: only the broadcast handling runs, and Wi-Fi is switched off
        // beforehand so that turning it on is visible.
        wifi.isWifiEnabled = false
        host.play("broadcast:android.intent.action.BOOT_COMPLETED")
        assertTrue(wifi.isWifiEnabled)
    }

    @Test fun networkChangeInTheBootWindowBringsTheDesktopUp() {
        otherHomeOnTop()
        BootWindow.instance.apply { startTime = -1; initialized = false }  // the process starts now
        // No host.boot() runs here either, so any LauncherActivity start seen afterwards follows
        // the connectivity broadcast.
        host.play("broadcast:android.net.conn.CONNECTIVITY_CHANGE", "wait:500")
        assertTrue(launcherStarted())
    }

    @Test fun anotherHomeAppOnTopIsPreempted() {
        otherHomeOnTop()
        host.play("broadcast:android.intent.action.USER_PRESENT", "wait:3500")
        assertTrue(launcherStarted())
    }

    @Test fun anotherHomeAppComingUpAfterTheFirstCheckIsPreempted() {
        otherHomeOnTop()
        val usage = shadowOf(host.app.getSystemService(UsageStatsManager::class.java))
        fun toFront(pkg: String) = usage.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg).setClass("$pkg.Home")
            .setTimeStamp(System.currentTimeMillis()).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build())
        shadowOf(host.app.packageManager).addActivityIfNotPresent(ComponentName("com.example.video", "com.example.video.Home"))
        toFront("com.example.video")  // an ordinary app in front when the user comes back
        // The one-second wait plus the later 2.5 s add up to the 3.5 s that the single-check test
        // waits, with the other home moved to the front in between.
        host.play("broadcast:android.intent.action.USER_PRESENT", "wait:1000")
        toFront("com.example.otherhome")  // the other home comes up before the next check
        host.play("wait:2500")
        assertTrue(launcherStarted())
    }

    @Test fun anOrdinaryAppOnTopIsLeftAlone() {
        // Passing home false registers the package without a HOME filter, so the app in front is
        // an ordinary one and no launcher start is expected.
        otherHomeOnTop("com.example.video", home = false)
        host.play("broadcast:android.intent.action.USER_PRESENT", "wait:3500")
        assertTrue(!launcherStarted())
    }

    @Test fun usbStorageInsertShowsTheNotice() {
        host.boot()
        // The box up for a minute; the stick of run.device.json is inserted.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60))
        host.app.sendBroadcast(Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(File("target/run/storage/AB12-34CD").absoluteFile)))
        host.idle(1000)
        assertTrue(host.texts().toString(), host.texts().any { "U盘" in it })
    }

    @Test fun deviceRegistersWithItsIdentity() {
        host.boot(); host.idle(6000)
        val line = records("registrations").firstOrNull() ?: ""
        // Passing the line as the message shows what was recorded when the test fails.
        assertTrue(line, "\"deviceKey\"" in line && "XTV_" in line)
    }

    @Test fun cloudPushTaskIsFetchedSavedAndCompleted() {
        queue("push-tasks", "t1", """{"type": "wallpaper", "fileName": "ember.png", "fileUrl": "/files/wallpaper/ember.png"}""")
        queue("push-tasks", "t2", """{"type": "screensaver", "fileName": "dawn.png", "fileUrl": "/files/screensaver/dawn.png"}""")
        // The wallpaper screen opens three seconds after boot and then gets eight seconds. Both t1
        // and t2 must each appear, by their quoted id, in some completion record.
        host.boot(); host.play("wait:3000", "intent:screen=WALLPAPER", "wait:8000")
        assertTrue(records("push-sessions").isNotEmpty())
        assertEquals(listOf(true, true), listOf("t1", "t2").map { id -> records("push-completions").any { "\"$id\"" in it } })
        assertTrue(host.texts().toString(), host.texts().any { it.startsWith("(1/20)") })
    }

    @Test fun remoteUninstallOfAMissingAppIsReported() {
        queue("app-commands", "c1", """{"action": "uninstall", "packageName": "com.example.gone"}""")
        host.boot(); host.idle(8000)
        val line = records("app-command-results").firstOrNull() ?: ""
        assertTrue(line, "\"c1\"" in line && "应用未安装或已卸载" in line)
    }

    @Test fun remoteInstallWithABadChecksumIsReported() {
        File(host.data, "files/apks").mkdirs(); File(host.data, "files/apks/player.apk").writeText("player build 2")
        queue("app-commands", "c2", """{"action": "install", "name": "Player", "packageName": "com.example.player",
            "apkUrl": "/files/apks/player.apk", "fileMd5": "00000000000000000000000000000000"}""")
        host.boot(); host.idle(8000)
        val line = records("app-command-results").firstOrNull() ?: ""
        assertTrue(line, "\"c2\"" in line && "安装包MD5校验失败" in line)
    }

    @Test fun remoteInstallOpensTheInstallerAndReportsTheInstall() {
        File(host.data, "files/apks").mkdirs(); File(host.data, "files/apks/player.apk").writeText("player build 2")
        queue("app-commands", "c3", """{"action": "install", "name": "Player", "packageName": "com.example.player",
            "apkUrl": "/files/apks/player.apk"}""")
        host.boot(); host.idle(8000)
        assertTrue(started().any { it.type == "application/vnd.android.package-archive" })
        // The package shows up in the package manager only after the installer intent, and the
        // result for c3 must then report the user's confirmed install.
        shadowOf(host.app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.player" })
        host.idle(12000)
        val line = records("app-command-results").firstOrNull() ?: ""
        assertTrue(line, "\"c3\"" in line && "用户已确认安装" in line)
    }

    @Test fun upgradeCheckShowsTheDialogAndUpdateInstallsTheDownload() {
        // Raises the served upgrade from versionCode 104 and 1.0.4 to 105 and 1.0.5 and changes
        // its MANUAL mode to NORMAL, so the check after boot finds a newer build to offer.
        File(host.data, "upgrade.json").writeText(File(host.data, "upgrade.json").readText()
            .replace("\"versionCode\": 104", "\"versionCode\": 105").replace("1.0.4", "1.0.5")
            .replace("MANUAL", "NORMAL"))
        File(host.data, "files/apks").mkdirs(); File(host.data, "files/apks/launcher.apk").writeText("launcher build 105")
        host.boot(); host.idle(31000)  // the check runs 10-30 s after the start
        assertTrue(host.texts().toString(), "Launcher 1.0.5" in host.texts())
        // The box has no touch screen: its windows are out of touch mode, so the dialog's button holds the focus.
        host.windowRoots().forEach { ReflectionHelpers.callInstanceMethod<Any>(it.viewRootImpl, "ensureTouchModeLocally", ClassParameter.from(Boolean::class.javaPrimitiveType, false)) }
        // ENTER presses the focused dialog button, and the installer intent must follow within
        // three seconds.
        host.play("ENTER", "wait:3000")
        assertTrue(started().any { it.type == "application/vnd.android.package-archive" })
    }

    @Test fun networkLocationIsSynced() {
        host.boot(); host.idle(6000)
        // Six seconds after boot, the region stored under network_region must match the one the
        // backend data gives.
        assertEquals("Beijing", prefs().getString("network_region", ""))
    }

    @Test fun aboutShowsThePublicIp() {
        File(host.data, "network-location.json").writeText("""{"region": "Beijing", "publicIp": "203.0.113.7"}""")
        host.boot(); host.play("intent:screen=ABOUT", "wait:2000")
        assertTrue(host.texts().toString(), host.texts().any { "203.0.113.7" in it })
    }

    @Test fun aKeyMappedToAMissingAppDownloadsAndInstallsIt() {
        File(host.data, "files/apks").mkdirs(); File(host.data, "files/apks/player.apk").writeText("player build 2")
        // Key code 183 is Android's KEYCODE_PROG_RED, the same key the test plays as PROG_RED.
        File(host.data, "keymap.json").writeText("""{"version": 2, "items": [{"id": "k_red", "keyName": "Red", "keyCode": 183,
            "appName": "Player", "packageName": "com.example.player", "downloadUrl": "/files/apks/player.apk", "status": 1}]}""")
        host.boot(); host.play("wait:3000", "PROG_RED", "wait:3000")
        assertTrue(started().any { it.type == "application/vnd.android.package-archive" })
    }

    /** The backend's desktop on the given template, its old text naming Player instead: not installed, its APK on the server. */
    private fun playerOnTheDesktop(template: String, old: String, new: String) {
        File(host.data, "files/apks").mkdirs(); File(host.data, "files/apks/player.apk").writeText("player build 2")
        // Each replace is a plain text substitution: if old is absent nothing changes, and Player
        // would not appear on the desktop.
        File(host.data, "home-screen.json").writeText(File(host.data, "home-screen.json").readText()
            .replace("\"activeTemplateId\": \"deep_blue\"", "\"activeTemplateId\": \"$template\"").replace(old, new)
            .replace("\"version\": 3,", "\"version\": ${++desktopVersion},"))  // a changed desktop: the launcher takes it
        // Waits up to ten seconds until Player is shown, then idles half a second more.
        host.boot(); host.idleUntil(10000) { "Player" in host.texts() }; host.idle(500)
    }
    /**
     * Ends with the closing brace of the JSON object, so a replacement built with it closes the
     * entry it replaced. In the hero case, it replaces everything from the title value to the end
     * of that entry.
     */
    private val player = "\"packageName\": \"com.example.player\", \"downloadUrl\": \"/files/apks/player.apk\"}"

    @Test fun aTileOfAMissingAppOffersItsDownload() {
        // With checkActivities(true), Robolectric's startActivity throws for an intent that no
        // activity resolves.
        shadowOf(host.app).checkActivities(true)  // as on the box, a missing app's activity can't be started
        playerOnTheDesktop("deep_blue", "\"Movie night\", \"subtitle\": \"Posters from the data folder\", \"posterImg\": \"/files/posters/hero.png\", \"jumpType\": 3}",
            "\"Player\", \"posterImg\": \"/files/posters/hero.png\", $player")
        host.play("DPAD_UP", "DPAD_UP", "DPAD_UP", "DPAD_DOWN")  // the top bar, then the first tile under it: the hero
        host.play("ENTER", "wait:500")
        assertTrue(host.texts().toString(), "Player 未安装，是否下载安装？" in host.texts())
        shadowOf(host.app).checkActivities(false)  // the box's package installer takes the APK
        host.play("ENTER", "wait:3000")
        assertTrue(started().any { it.type == "application/vnd.android.package-archive" })
    }

    @Test fun aSlotOfAMissingAppDownloadsAndInstallsItUnderItsProgress() {
        playerOnTheDesktop("minimal_apps", "{\"name\": \"Settings\", \"packageName\": \"com.android.settings\"}", "{\"name\": \"Player\", $player")
        host.play("DPAD_DOWN")
        val card = host.focused() as ViewGroup
        // The progress overlay is looked up among the focused card's direct children, and first
        // throws if the card has none.
        val overlay = (0 until card.childCount).map(card::getChildAt).first { it is AppDownloadProgressOverlay }
        assertTrue(!overlay.isShown)
        host.play("ENTER", "wait:3000")
        assertTrue(overlay.isShown)
        assertTrue(started().any { it.type == "application/vnd.android.package-archive" })
    }

    @Test fun aSlotWhoseDownloadFailsShowsTheFailureAsAnError() {
        playerOnTheDesktop("minimal_apps", "{\"name\": \"Settings\", \"packageName\": \"com.android.settings\"}", "{\"name\": \"Player\", $player")
        File(host.data, "files/apks/player.apk").delete()  // the server answers 404
        host.play("DPAD_DOWN", "ENTER")
        // Waits up to 20 s for a toast whose text view contains 失败, then checks its full text.
        host.idleUntil(20000) { (ShadowToast.getLatestToast()?.view as? TextView)?.text?.contains("失败") == true }
        val toast = ShadowToast.getLatestToast().view as TextView
        assertEquals("Player 下载失败，请检查网络", toast.text.toString())
        // The toast's background must be a GradientDrawable with exactly this fill color; the cast
        // fails the test if any other drawable is used.
        assertEquals(0xE6C62828.toInt(), (toast.background as GradientDrawable).color!!.defaultColor)
    }

    @Test fun anOpenWifiNetworkIsJoinedFromTheNetworkPanel() {
        // Both Wi-Fi tests take the same path: the settings screen, one DPAD_DOWN and ENTER into
        // the network panel, then moveDownTo the network's row.
        host.boot(); host.play("wait:2000", "intent:screen=SETTINGS", "wait:1500", "DPAD_DOWN", "ENTER", "wait:1500")
        moveDownTo("Guest"); host.play("ENTER", "wait:1000")
        val wifi = host.app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // WifiManager reports the SSID in double quotes, hence the escaped quotes in the expected
        // value.
        assertEquals("\"Guest\"", wifi.connectionInfo.ssid)
    }

    @Test fun aSavedWifiNetworkIsForgottenFromTheNetworkPanel() {
        val wifi = host.app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // A WPA-PSK network named Home is saved before boot so that the panel lists it as saved.
        wifi.addNetwork(WifiConfiguration().apply { SSID = "\"Home\""; allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK) })
        host.boot(); host.play("wait:2000", "intent:screen=SETTINGS", "wait:1500", "DPAD_DOWN", "ENTER", "wait:1500")
        // Presses ENTER on the row, then DPAD_RIGHT and ENTER again. The network must then be gone
        // from configuredNetworks, whose SSIDs are printed on failure.
        moveDownTo("Home"); host.play("ENTER", "wait:500", "DPAD_RIGHT", "ENTER", "wait:1000")
        assertTrue(wifi.configuredNetworks.map { it.SSID }.toString(), wifi.configuredNetworks.none { it.SSID == "\"Home\"" })
    }

    @Test fun focusMovesAreSentToAnalytics() {
        host.boot(); host.play("wait:2000", "DPAD_RIGHT")
        // A single DPAD_RIGHT after boot must leave a recorded focus_change event.
        assertTrue(MobclickAgent.getRecordedEvents().any { it.name == "focus_change" })
    }
}
