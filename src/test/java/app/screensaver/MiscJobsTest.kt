/*
 * Runs the whole launcher under Robolectric through the LauncherHost rule and checks its
 * background jobs: the idle screensaver, the clock card, the net speed meter, the jank page,
 * scheduled reboots, the server time offset and the memory cleaner. Each test edits the backend
 * JSON in host.data, the shared preferences or Robolectric shadows before host.boot. It then lets
 * time pass with host.play, host.idle or host.idleUntil and reads the shown texts, the focused
 * view or the shadows. RecoverFlagAtReboot records a preference at the moment reboot is called, so
 * the check can run after the fact.
 */
package app.screensaver

import android.app.ActivityManager
import android.content.Context
import android.os.PowerManager
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import app.jank.PushServer
import app.perf.JankMonitor
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowProcess
import run.LauncherHost
import java.io.File
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import kotlin.concurrent.thread

/**
 * Native graphics and a fixed 960 by 540 dp landscape xhdpi screen give the views a real layout.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class MiscJobsTest {
    /** The device of run.device.json with a one-minute idle timeout. */
    @get:Rule val host = LauncherHost(File("target/idle.device.json").apply {
        // The device file copies run.device.json with idleMinutes set to 1 and is written under
        // target, leaving the source untouched; the regex relies on the exact spacing used in that
        // file.
        parentFile.mkdirs(); writeText(File("run.device.json").readText().replace(Regex("\"idleMinutes\": \\d+"), "\"idleMinutes\": 1"))
    })

    /** This launcher's LAN server ends with its test. */
    @After fun closePushServer() { PushServer.serverSocket?.close() }

    /**
     * Serves as the failure message of the assertions.
     */
    private fun texts() = host.texts().toString()

    @Test fun idleTimerStartsTheScreensaverWithItsClockAndDate() {
        // Before the timeout, focus is on a FocusOutlineFrame.
        host.boot(); host.play("wait:1500")
        assertEquals("FocusOutlineFrame", host.focused()!!.javaClass.simpleName)
        // 61 seconds passes the one-minute idle timeout by a second.
        host.idle(61_000)
        assertEquals("ScreensaverView", host.focused()!!.javaClass.simpleName)
        // Among the last three texts, one must read as HH:mm and one as a month, day and weekday.
        assertTrue(texts(), host.texts().takeLast(3).let { t -> t.any { Regex("\\d{2}:\\d{2}").matches(it) } && t.any { Regex("\\d+月\\d+日 星期.").matches(it) } })
    }

    @Test fun homeClockCardShowsTheLunarDate() {
        // Switching the active template from deep_blue to minimal puts the clock card on the home.
        File(host.data, "home-screen.json").let { it.writeText(it.readText().replace("\"activeTemplateId\": \"deep_blue\"", "\"activeTemplateId\": \"minimal\"")) }
        host.boot(); host.play("wait:1000")
        // The card text must hold a weekday followed by a lunar month and day.
        assertTrue(texts(), host.texts().any { Regex("星期. \\S*[正二三四五六七八九十冬腊]月[初十廿三][一二三四五六七八九十]").matches(it) })
    }

    @Test fun netSpeedMeterShowsWhenTurnedOn() {
        // commit writes synchronously, so the flag is stored before boot reads it.
        host.app.getSharedPreferences("xile_launcher", Context.MODE_PRIVATE).edit().putBoolean("net_speed_enabled", true).commit()
        host.boot(); host.play("wait:2500")
        // The meter text starts with a down arrow and ends with /s.
        assertTrue(texts(), host.texts().any { it.startsWith("↓ ") && it.endsWith("/s") })
    }

    @Test fun jankMonitorListsSlowFramesOnTheLanLogPage() {
        // A new process on the box: the monitor of an earlier test in this JVM ran on its looper, which is gone.
        JankMonitor.scheduled = false; JankMonitor.lastFrameTimeNanos = 0
        host.boot(); host.play("wait:1500")
        SystemClock.sleep(200) // the main thread stalls for 200 ms, as in a slow frame on the box
        // The next frame runs after the stall, so the gap can be measured.
        host.idle(100)
        var page = ""
        // The read runs on its own thread, so this thread can keep idling the launcher in 100 ms
        // steps until the read ends.
        val reader = thread { page = URL("http://127.0.0.1:9999/jank").readText() }
        while (reader.isAlive) host.idle(100)
        // The page header carries the record count in parentheses; at least one record and the 耗时
        // column must appear.
        val count = Regex("卡顿记录 \\((\\d+)\\)").find(page)!!.groupValues[1].toInt()
        assertTrue(page.take(300), count > 0 && "耗时" in page)
    }

    @Test @Config(shadows = [RecoverFlagAtReboot::class])
    fun scheduledRebootInsideItsWindowRebootsTheBox() {
        // A window of today (the scheduler scans from today's start): half an hour ago, or midnight just after it.
        val format = SimpleDateFormat("HH:mm").apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }
        val now = System.currentTimeMillis()
        val halfAnHourAgo = format.format(Date(now - 1_800_000))
        // HH:mm strings compare in time order. At 00:10, half an hour ago is 23:40, which sorts
        // after 00:10, so the start becomes 00:00 to stay within today.
        val start = if (halfAnHourAgo > format.format(Date(now))) "00:00" else halfAnHourAgo
        // A one-minute daily window with no idle check; autoRecoverDesktop false is the value
        // RecoverFlagAtReboot should read back.
        File(host.data, "restart-policy.json").writeText("""{"version": 2, "enabled": true, "cycle": "daily", "windowStart": "$start",
            "windowMinutes": 1, "idleCheck": false, "idleMinutes": 30, "autoCleanBeforeReboot": true, "autoRecoverDesktop": false}""")
        shadowOf(host.app).grantPermissions("android.permission.REBOOT") // the launcher runs as a system app
        val power = shadowOf(host.app.getSystemService(PowerManager::class.java))
        // Waits up to ten seconds for any reboot request on the shadow power manager.
        host.boot(); host.idleUntil(10000) { power.rebootReasons.isNotEmpty() } // the policy comes over real threads
        assertEquals(listOf("scheduled"), power.rebootReasons)
        // value stays null unless reboot went through the shadow, so false shows both the call and
        // the flag that went with it.
        assertEquals(false, RecoverFlagAtReboot.value) // the policy's autoRecoverDesktop goes with the reboot
    }

    @Test fun restartPolicyTurnedOffLeavesTheBoxRunning() {
        // The permission is granted here too, so an empty reason list comes from the policy being
        // off rather than from a refused reboot.
        shadowOf(host.app).grantPermissions("android.permission.REBOOT")
        host.boot(); host.play("wait:3000")
        assertTrue(shadowOf(host.app.getSystemService(PowerManager::class.java)).rebootReasons.isEmpty())
    }

    @Test fun screensaverClockFollowsTheServerTime() {
        File(host.data, "time.json").writeText("""{"offsetMillis": 18000000}""") // the server is 5 hours ahead
        host.boot(); host.awaitDesktop()
        host.play("intent:screen=SHOW_SCREENSAVER", "wait:1500")
        val format = SimpleDateFormat("HH:mm").apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }
        // Both the current minute and the one before count, since the clock may have drawn its
        // text just before a minute turned.
        val expected = listOf(0L, -60_000L).map { format.format(Date(System.currentTimeMillis() + 18_000_000 + it)) }
        assertTrue(texts(), host.texts().any { it in expected })
    }

    @Test fun memoryCleanerStopsBackgroundAppsAboveThePolicysThresholdButNotItsWhitelist() {
        // The cleaner whitelist gains com.example.music next to the entry already there.
        File(host.data, "cleaner-policy.json").let { it.writeText(it.readText().replace("\"com.sydavex.launcher\"", "\"com.sydavex.launcher\", \"com.example.music\"")) }
        val am = shadowOf(host.app.getSystemService(ActivityManager::class.java))
        am.setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 2_000_000_000; availMem = 200_000_000 }) // 90% used
        // Two cached background apps, with pids 4101 and 4102.
        am.setProcesses(listOf("com.example.video" to 4101, "com.example.music" to 4102).map { (pkg, pid) ->
            ActivityManager.RunningAppProcessInfo(pkg, pid, arrayOf(pkg)).apply { importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED }
        })
        // Waits for the first stopped package, then idles half a second more before the checks.
        host.boot(); host.idleUntil(20000) { am.backgroundPackage != null }; host.idle(500)
        // Only the video app is stopped, because the music app is whitelisted.
        assertEquals("com.example.video", am.backgroundPackage)
        // ShadowProcess records the kill of the video app's pid but not the music app's.
        assertTrue(ShadowProcess.wasKilled(4101) && !ShadowProcess.wasKilled(4102))
    }

    @Test fun aKeyEndsTheIdleScreensaverAndTheIdleTimerStartsItAgain() {
        // DPAD_RIGHT moves focus off its starting view, so a later stray move would show.
        host.boot(); host.awaitDesktop(); host.idle(500); host.play("DPAD_RIGHT")
        val focus = host.focused()
        host.idle(61_000)
        host.play("DPAD_DOWN") // ends the screensaver and moves nothing on the home behind it
        // The same view keeps focus, so DPAD_DOWN was used up in closing the screensaver.
        assertEquals(focus, host.focused())
        // The idle timer starts over after the key, so another 61 seconds brings the screensaver
        // back.
        host.idle(61_000)
        assertEquals("ScreensaverView", host.focused()!!.javaClass.simpleName)
    }
}

/** The power service that also keeps the desktop-recovery flag as it stood when the box was told to reboot. */
@Implements(PowerManager::class)
class RecoverFlagAtReboot : ShadowPowerManager() {
    @Implementation
    override fun reboot(reason: String?) {
        // Reads the preference at call time, before the parent records the reboot; a missing key
        // reads as false.
        value = RuntimeEnvironment.getApplication().getSharedPreferences("xile_launcher", Context.MODE_PRIVATE)
            .getBoolean("scheduled_reboot_recover_desktop", false)
        super.reboot(reason)
    }

    companion object {
        /**
         * Volatile because reboot may run off the test's thread; it is null until a reboot is
         * requested.
         */
        @Volatile var value: Boolean? = null
    }
}
