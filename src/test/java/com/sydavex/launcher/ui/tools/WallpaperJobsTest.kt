/*
 * Robolectric job tests for the launcher's wallpaper, screensaver and weather screens. Each test
 * boots the launcher over a temp copy of the backend data. The tests change that data, such as
 * `wallpapers.json` or `weather.json`, and reopen a screen to see it reload. Offline tests push a
 * picture from the copied data to the launcher's LAN server on port 9999 and watch the card
 * counter change. Other tests set or reset the active wallpaper, switch the screensaver mode and
 * pick a weather city.
 */
package com.sydavex.launcher.ui.tools

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import app.jank.PushServer
import com.sydavex.launcher.app.LauncherActivity
import org.junit.Before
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
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class WallpaperJobsTest {
    /**
     * With no device argument, the host's defaults hold: run.device.json and the stub backend
     * data.
     */
    @get:Rule val host = LauncherHost()

    /** The LAN server of an earlier test's launcher is not handed to this one. */
    @Before fun closePushServer() { PushServer.serverSocket?.close() }

    /**
     * Joined into one string for the assertion messages.
     */
    private fun texts() = host.texts().toString()

    /** Posts a picture to the launcher's LAN push server as the phone's upload page does. */
    private fun upload(type: String): Int {
        // The picture comes from the temp copy of the backend data, so the copy must exist before
        // the upload.
        val file = File(host.data, "files/wallpaper/ember.png")
        var code = -1
        // The request runs on its own thread so the main looper can keep idling while the launcher
        // answers.
        val sender = thread {
            // The path segment chooses the target list, here `wallpaper` or `screensaver`.
            val c = URL("http://127.0.0.1:9999/$type").openConnection() as HttpURLConnection
            c.requestMethod = "POST"; c.doOutput = true
            c.setRequestProperty("Content-Type", "image/png")
            c.outputStream.use { it.write(file.readBytes()) }
            // If the request throws, the thread ends and `code` stays -1.
            code = c.responseCode
        }
        // The main looper keeps moving until the sender thread ends.
        while (sender.isAlive) host.idle(100)
        // The counter starting "(1/20)" means one card is listed; the wait gives up after 8 s, and
        // the callers' asserts catch that.
        host.idleUntil(8000) { host.texts().any { it.startsWith("(1/20)") } } // the file is saved and listed off the main thread
        return code
    }

    /** Online (run.device.json) the screen takes files from the cloud push; offline, over the LAN push server. */
    private fun openWallpapers(online: Boolean = true) { host.boot(); if (!online) host.offline(); host.play("wait:1500", "intent:screen=WALLPAPER", "wait:1000") }

    @Test fun wallpaperScreenListsMyWallpapersAndTheFeaturedRowRefreshedFromTheBackend() {
        openWallpapers()
        assertTrue(texts(), "我的壁纸" in host.texts() && "精选壁纸" in host.texts() && "恢复默认" in host.texts())
        // The backend data starts with no custom wallpapers and no video wallpaper.
        assertTrue(texts(), "暂无自定义壁纸" in host.texts() && "动态视频" !in host.texts())
        File(host.data, "wallpapers.json").writeText("""{"version": 3, "items": [
            {"id": "wp_sea", "title": "Sea", "url": "/files/wallpaper/sea.mp4", "type": "official", "mediaType": "video"}]}""")
        // Leaving and reopening the screen makes it load the featured row again.
        host.play("BACK", "wait:500", "intent:screen=WALLPAPER", "wait:1500")
        assertTrue(texts(), "动态视频" in host.texts())
    }

    @Test fun wallpaperUploadedOverTheLanBecomesALocalCardThatMenuDeletes() {
        openWallpapers(online = false)
        assertEquals(200, upload("wallpaper"))
        assertTrue(texts(), host.texts().any { it.startsWith("(1/20)") })
        // Up then down puts focus on the uploaded local card, and `MENU` deletes it.
        host.play("DPAD_UP", "DPAD_DOWN", "MENU", "wait:500")
        assertEquals("已删除壁纸", ShadowToast.getTextOfLatestToast())
        // The counter drops back to 0.
        assertTrue(texts(), host.texts().any { it.startsWith("(0/20)") })
    }

    @Test fun longPressOnALocalCardDeletesIt() {
        openWallpapers(online = false)
        upload("wallpaper")
        host.play("DPAD_UP", "DPAD_DOWN")
        // The long press goes to the card that the up and down keys focused.
        host.focused()!!.performLongClick()
        host.idle(500)
        assertTrue(texts(), host.texts().any { it.startsWith("(0/20)") })
    }

    @Test fun featuredImageBecomesTheWallpaperAndRestoreDefaultResetsIt() {
        openWallpapers()
        // The first right moves onto the first featured card, and `ENTER` sets it as the
        // wallpaper.
        host.play("DPAD_RIGHT", "ENTER", "wait:1500")
        assertEquals("已设为当前壁纸", ShadowToast.getTextOfLatestToast())
        // Setting a wallpaper writes it to this file under the app's files folder.
        assertTrue(File(host.app.filesDir, "wallpaper/active_wallpaper.webp").isFile)
        // Reopens the screen, and two ups reach the restore-default button.
        host.play("intent:screen=WALLPAPER", "wait:1000", "DPAD_UP", "DPAD_UP", "ENTER", "wait:500")
        assertEquals("已恢复默认壁纸", ShadowToast.getTextOfLatestToast())
        // Restoring the default deletes the active wallpaper file.
        assertFalse(File(host.app.filesDir, "wallpaper/active_wallpaper.webp").exists())
    }

    @Test fun onlineTheWallpaperScreenShowsTheLanConnectCode() {
        // Set before boot as well as by the device file, so the screen starts online.
        host.online()
        openWallpapers()
        assertTrue(texts(), host.texts().any { it.startsWith("连接码 ") })
        assertTrue(texts(), "手机扫码即可添加 · 建议 16:9" in host.texts())
    }

    @Test fun screensaverScreenTakesAnUploadSwitchesItsModeAndDeletesByMenu() {
        // Offline, so uploads go to the LAN push server.
        host.boot(); host.offline(); host.play("wait:1500", "intent:screen=SCREENSAVER", "wait:1000") // the LAN upload
        assertTrue(texts(), "我的屏保" in host.texts() && "轮播多张" in host.texts())
        assertEquals(200, upload("screensaver"))
        assertTrue(texts(), host.texts().any { it.startsWith("(1/20)") } && "轮播中" in host.texts())
        // The label expected after `ENTER` depends on whether the fixed-mode label shows before
        // it.
        val mode = if ("固定一张" in host.texts()) "轮播多张" else "固定一张"
        host.play("DPAD_UP", "ENTER", "wait:500")
        assertTrue(texts(), mode in host.texts())
        // Down returns to the uploaded card, and `MENU` deletes it.
        host.play("DPAD_DOWN", "MENU", "wait:500")
        assertEquals("已删除屏保", ShadowToast.getTextOfLatestToast())
        assertTrue(texts(), host.texts().any { it.startsWith("(0/20)") })
    }

    @Test fun weatherScreenShowsTheReportAndRefreshes() {
        host.boot(); host.play("wait:1500", "intent:screen=WEATHER", "wait:1500")
        assertTrue(texts(), "刷新天气" in host.texts() && "Sunny" in host.texts())
        // Changes the backend's weather report, so the refresh must fetch it again.
        File(host.data, "weather.json").writeText(File(host.data, "weather.json").readText().replace("Sunny", "Rain"))
        host.play("ENTER", "wait:1500")
        assertTrue(texts(), "Rain" in host.texts())
    }

    @Test fun aCityPickedOnTheHomeChangesTheWeatherShownAndStaysAfterARestart() {
        // The minimal theme's key path opens the city picker and picks the entry below the first
        // one.
        host.boot(); host.awaitDesktop(); host.play("intent:theme=minimal", "wait:800", "ENTER", "wait:1000", "DPAD_DOWN", "ENTER", "wait:800", "ENTER")
        // Waits up to 6 s for the home to show the new city's weather.
        host.idleUntil(6000) { "24° Cloudy" in host.texts() }
        assertTrue(texts(), "24°C" in host.texts() && "Shanghai" in host.texts() && "24° Cloudy" in host.texts())
        host.play("intent:screen=WEATHER", "wait:1000")
        assertTrue(texts(), "24" in host.texts() && "Cloudy" in host.texts() && "Shanghai" in host.texts())
        // The process restarts with stored data kept, so the picked city must still show after it.
        host.restart(); host.play("wait:3000")
        assertTrue(texts(), "24°C" in host.texts() && "24° Cloudy" in host.texts())
        // The same path with `DPAD_UP` picks the first city again.
        host.play("ENTER", "wait:1000", "DPAD_UP", "ENTER", "wait:800", "ENTER")
        host.idleUntil(6000) { "21° Sunny" in host.texts() }
        assertTrue(texts(), "21°C" in host.texts() && "Beijing" in host.texts() && "21° Sunny" in host.texts())
    }

    @Test fun featuredVideoBecomesTheWallpaperAndPlaysOnTheHome() {
        // The featured item's URL points at this file in the backend data copy.
        File("src/test/resources/clip.mp4").copyTo(File(host.data, "files/wallpaper/sea.mp4"))
        File(host.data, "wallpapers.json").writeText("""{"version": 3, "items": [
            {"id": "wp_sea", "title": "Sea", "url": "/files/wallpaper/sea.mp4", "type": "official", "mediaType": "video"}]}""")
        openWallpapers()
        host.play("DPAD_RIGHT", "ENTER", "wait:1500")
        assertEquals("已设为当前壁纸", ShadowToast.getTextOfLatestToast())
        // The wallpaper screen held the video; it starts once the launcher comes back to the front.
        host.controller!!.pause(); host.idle(300); host.controller!!.resume(); host.idle(300)
        val layer = (host.activity as LauncherActivity).wallpaperHost.videoLayer
        assertEquals(View.VISIBLE, layer.visibility)
        // The display makes the layer's surface (Robolectric makes none), and ExoPlayer plays the clip on it.
        shadowOf(layer.surfaceView!!).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(layer.surfaceView!!.holder) }
        // Waits up to 10 s for the layer to report playback.
        host.idleUntil(10000) { layer.playing }
        host.idle(2000)
        // After 2 s more, the reported position must have reached at least one second.
        assertTrue(layer.lastPositionSec >= 1)
    }
}
