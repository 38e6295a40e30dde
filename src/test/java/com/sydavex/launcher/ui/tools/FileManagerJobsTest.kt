/*
 * Robolectric job tests for the launcher's file manager. Each test builds a fresh temp folder as
 * the USB stick and writes a device file that points the removable volume at it, and the
 * `LauncherHost` rule loads that file on boot. The tests then drive the screen with key scripts
 * and check its texts, focus, toasts and started intents. They cover browsing, previews, the
 * image, text, audio, video and PDF viewers, APK installs, the open-with chooser, LAN push and USB
 * insert alerts.
 */
package com.sydavex.launcher.ui.tools

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.jank.PushServer
import com.sydavex.launcher.ui.home.UsbInsertAlertActivity
import com.sydavex.launcher.ui.tools.filemanager.browser.FileBrowserView
import com.sydavex.launcher.ui.tools.filemanager.viewers.VideoPlayerOverlay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import run.LauncherHost
import java.io.File
import java.nio.file.Files
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class FileManagerJobsTest {
    /** The USB stick of the device (run.device.json's removable volume, moved to a temp folder). */
    private val stick = Files.createTempDirectory("usb").toFile().apply {
        resolve("notes.txt").writeText("hello from the stick")
        resolve("song.mp3").writeBytes(ByteArray(4096))
        // `copyTo` fails if the target exists, which a new temp folder rules out.
        File("src/test/resources/clip.mp4").copyTo(resolve("clip.mp4")) // 30 s of H.264 160x96 (header and empty frames)
        resolve("photos").mkdirs()
    }
    /**
     * Declared after `stick` because its initializer needs `stick.path`. The device file sits
     * beside the stick folder and is named after it, so it is unique per test.
     */
    private val device = File(stick.parentFile, stick.name + ".json").apply {
        // Only the removable volume's path in run.device.json is rewritten, so the launcher lists
        // the temp folder as that volume.
        writeText(File("run.device.json").readText().replace("target/run/storage/AB12-34CD", stick.path))
    }
    /**
     * The rule needs `device` at construction, so this field must come after the two above.
     */
    @get:Rule val host = LauncherHost(device)

    private fun texts() = host.texts().toString()

    private fun image(name: String, color: Int) {
        // A 64×48 solid bitmap, so the preview tests can check the resolution text and the centre
        // pixel (32, 24).
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        stick.resolve(name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** An installable package with its version, packed by aapt as the build does. */
    private fun apk(name: String, version: String) {
        val dir = Files.createTempDirectory("apk").toFile()
        dir.resolve("AndroidManifest.xml").writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.example.sample"
                android:versionCode="7" android:versionName="$version"><application android:label="Sample"/></manifest>"""
        )
        // aapt runs under the rule's security manager, which lets only `aapt` start a process.
        val aapt = ProcessBuilder("aapt", "package", "-f", "-M", "AndroidManifest.xml", "-I",
            "/usr/share/android-framework-res/framework-res.apk", "-F", stick.resolve(name).path).directory(dir).inheritIO().start()
        // A nonzero exit means no package was written, so the test stops here.
        assertEquals(0, aapt.waitFor())
    }

    /** Boots, opens the file manager through the intent and the USB stick's card. */
    private fun openStick() {
        host.boot()
        // `DPAD_DOWN` and `ENTER` move from the tabs to the first volume card and open it; the
        // tests expect that card to be the stick.
        host.play("intent:screen=FILE_MANAGER", "wait:1000", "DPAD_DOWN", "ENTER", "wait:1000")
    }

    /** Moves down the list until the row of the file is focused. */
    private fun focusRow(name: String) {
        // At most 12 downward steps, so a row further down fails with the screen's texts.
        repeat(12) {
            // `describe` quotes the view's first text, so matching `"name"` in quotes stops a name
            // matching inside a longer one.
            if (host.focused()?.let(host::describe)?.contains("\"$name\"") == true) return host.idle(800)
            host.step("DPAD_DOWN")
        }
        error("no row $name: ${texts()}")
    }

    @Test fun fileManagerOpensFromTheTopBar() {
        host.boot(); host.awaitDesktop() // the backend's desktop renders the top bar again
        host.idle(500)
        // Picks the first focusable group holding either title, since the tool is titled either
        // way.
        val tool = host.windowRoots().flatMap(host::views).first { v ->
            v is ViewGroup && v.isFocusable && host.views(v).any { it is TextView && it.text.toString() in setOf("文件管理", "U盘") }
        }
        tool.requestFocus() // the top bar's file manager tool (titled U盘 once the stick is seen)
        host.play("ENTER", "wait:1000")
        assertTrue(texts(), "本地文件" in host.texts() && "远程推送" in host.texts())
    }

    @Test fun fileManagerOpensFromTheIntentExtraWithTheUsbStickAndTheLocalStorage() {
        host.boot()
        host.play("intent:screen=FILE_MANAGER", "wait:1000")
        // The volume stats registered by the host are 1 shl 20 blocks of 4 KB with half free: 4 GB
        // in all, 2 GB used.
        assertTrue(texts(), listOf("本地文件", "SanDisk U盘", "已用2.0G 共 4.0G", "本地存储").all { it in host.texts() })
    }

    @Test fun volumeShowsItsFilesAndACategoryOnlyItsKind() {
        image("photo.png", Color.RED)
        openStick()
        assertTrue(texts(), listOf("photos", "notes.txt", "photo.png", "song.mp3").all { it in host.texts() })
        // After 4 s, `DPAD_UP` leaves the list and three rights reach the image category tab.
        host.play("wait:4000", "DPAD_UP", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "wait:1000")
        assertEquals("TextView \"图片\"", host.focused()?.let(host::describe))
        assertTrue(texts(), "photo.png" in host.texts() && "notes.txt" !in host.texts())
    }

    @Test fun previewPanelShowsSizeTimeAndApkVersion() {
        apk("sample.apk", "2.5.1")
        openStick()
        focusRow("sample.apk")
        // Only the prefix of the modified time is checked; the time itself depends on when the
        // test runs.
        assertTrue(texts(), listOf("文件大小: 0.5KB", "版本: 2.5.1").all { it in host.texts() } && host.texts().any { it.startsWith("修改时间: ") })
    }

    @Test fun previewPanelShowsTheImageThumbnail() {
        image("photo.png", Color.RED)
        openStick()
        focusRow("photo.png")
        assertTrue(texts(), "图片分辨率: 64 × 48" in host.texts())
        // Every shown `ImageView` backed by a bitmap is collected; the thumbnail must be 64 wide
        // with red at its centre.
        val thumbs = host.windowRoots().flatMap(host::views).filterIsInstance<ImageView>().mapNotNull { (it.drawable as? BitmapDrawable)?.bitmap }
        assertTrue(thumbs.any { it.width == 64 && it.getPixel(32, 24) == Color.RED })
    }

    @Test fun imageOpensInTheSlideshowViewer() {
        image("photo.png", Color.RED)
        openStick()
        focusRow("photo.png")
        host.play("ENTER", "wait:500")
        assertEquals("ImageViewerOverlay \"photo.png\"", host.focused()?.let(host::describe))
        // One picture in the folder gives the counter "1 / 1".
        assertTrue(texts(), "1 / 1 张" in host.texts())
    }

    @Test fun textFileOpensInTheTextViewer() {
        openStick()
        focusRow("notes.txt")
        host.play("ENTER", "wait:500")
        assertTrue(texts(), "hello from the stick" in host.texts())
        host.play("BACK")
        assertFalse(texts(), "hello from the stick" in host.texts())
    }

    @Test fun audioPlaysAndSeeksAndPauses() {
        // The shadow player reports 180,000 ms for the file, which shows as 03:00; the file itself
        // is 4096 zero bytes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, Uri.fromFile(stick.resolve("song.mp3"))),
            ShadowMediaPlayer.MediaInfo(180_000, 0))
        openStick()
        focusRow("song.mp3")
        host.play("ENTER", "wait:500")
        // 4096 bytes show as 4.0KB.
        assertTrue(texts(), "MP3 格式音频    4.0KB" in host.texts() && "03:00" in host.texts())
        // Two rights seek the track into the twenties, and `DPAD_CENTER` pauses it.
        host.play("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER")
        // `first` throws if no time in 00:20–00:29 shows, which fails the test.
        val paused = host.texts().first { it.matches(Regex("00:2\\d")) }
        host.play("wait:2000")
        // After 2 s more the same time still shows, so playback stayed paused.
        assertTrue(texts(), paused in host.texts())
    }

    @Test fun videoPlaysSeeksPausesAndBackReturnsToTheRow() {
        openStick()
        focusRow("clip.mp4")
        host.play("ENTER")
        // Real time passes while waiting, since the clip is read off the main thread.
        host.idleUntil(10000) { "00:30" in host.texts() } // the clip's length, once ExoPlayer has read it
        host.play("wait:2000")
        assertEquals("VideoPlayerOverlay \"clip.mp4\"", host.focused()?.let(host::describe))
        // After the 2 s wait the loading text is gone and the time is between 00:01 and 00:09.
        assertTrue(texts(), "正在加载..." !in host.texts() && host.texts().any { it.matches(Regex("00:0[1-9]")) })
        host.play("DPAD_RIGHT", "DPAD_CENTER")
        val paused = host.texts().first { it.matches(Regex("00:1\\d")) }
        host.play("wait:2000")
        assertTrue(texts(), paused in host.texts())
        host.play("BACK")
        // `BACK` closes the player and hands focus back to the clip's row.
        assertTrue(host.focused()?.let(host::describe).toString(), host.focused()?.let(host::describe)!!.contains("clip.mp4"))
    }

    @Test fun okOnAFinishedVideoPlaysItAgainFromTheStart() {
        openStick()
        focusRow("clip.mp4")
        host.play("ENTER")
        host.idleUntil(10000) { "00:30" in host.texts() }
        // Three rights seek past the 30 s end.
        host.play("DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "wait:1500") // to the clip's end
        host.play("DPAD_CENTER", "wait:2500")
        // A time of 00:01–00:09 after 2.5 s shows that OK restarted the clip from zero.
        assertTrue(texts(), host.texts().any { it.matches(Regex("00:0[1-9]")) })
    }

    @Test fun unplayableVideoClosesThePlayerWithAHint() {
        // 4096 zero bytes with a video extension, so the player fails to read it.
        stick.resolve("broken.mp4").writeBytes(ByteArray(4096))
        openStick()
        focusRow("broken.mp4")
        host.play("ENTER")
        host.idleUntil(10000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("无法播放该视频，请使用外部应用打开", ShadowToast.getTextOfLatestToast())
        // The failed player closes and focus returns to the broken file's row.
        assertTrue(host.focused()?.let(host::describe).toString(), host.focused()?.let(host::describe)!!.contains("broken.mp4"))
    }

    @Test fun apkOpensTheSystemInstaller() {
        apk("sample.apk", "2.5.1")
        openStick()
        focusRow("sample.apk")
        host.play("ENTER")
        // Robolectric records the started intent instead of launching an installer.
        val install = shadowOf(host.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test fun aNumberedApkOpensUnderItsOwnNameBesideAnApkOfItsPlainName() {
        apk("sample.apk.1", "2.5.1")
        // A plain-named neighbour with other content, to catch the numbered package being handled
        // under the plain name.
        stick.resolve("sample.apk").writeText("another file")
        openStick()
        focusRow("sample.apk.1")
        host.play("ENTER")
        assertEquals("application/vnd.android.package-archive", shadowOf(host.app).nextStartedActivity.type)
        // The neighbour keeps its text, so opening `sample.apk.1` wrote nothing over it.
        assertEquals("another file", stick.resolve("sample.apk").readText())
    }

    @Test fun pdfOpensOnItsFirstPageAndTurnsPages() {
        // Two pages, as a PDF writer lays them out (the host's PDF engine reads only the page tree).
        stick.resolve("manual.pdf").writeText("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n" +
            "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 595 842] >> endobj\n" +
            "3 0 obj << /Type /Page /Parent 2 0 R >> endobj\n4 0 obj << /Type /Page /Parent 2 0 R >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n")
        openStick()
        focusRow("manual.pdf")
        host.play("ENTER", "wait:500")
        assertTrue(texts(), "1 / 2" in host.texts() && "按上下/左右键翻页，按返回键退出" in host.texts())
        // `DPAD_DOWN` turns to the second page.
        host.play("DPAD_DOWN", "wait:500")
        assertTrue(texts(), "2 / 2" in host.texts())
        host.play("BACK")
        // `BACK` closes the viewer, so the page counter is gone.
        assertFalse(texts(), "2 / 2" in host.texts())
    }

    @Test fun openWithOffersTheBuiltInPlayerAndOtherApps() {
        openStick()
        focusRow("song.mp3")
        // `MENU` on a file row opens the open-with chooser for its kind.
        host.play("MENU", "wait:500")
        assertTrue(texts(), listOf("选择音乐播放方式", "内置播放器", "其他应用").all { it in host.texts() })
    }

    @Test fun lastPathIsSavedOnPause() {
        image("photos/red.png", Color.RED)
        openStick()
        focusRow("photos")
        host.play("ENTER", "wait:500")
        assertTrue(texts(), "red.png" in host.texts())
        // Pauses, stops and destroys the activity, as leaving the launcher does, so it saves its
        // path.
        host.after()
        // Two more seconds of main-looper time, for work posted during the stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(stick.resolve("photos").path, FileBrowserView.savedPath(host.app))
    }

    @Test fun pushTabShowsTheUploadAddressThePushCodeAndTheQrCode() {
        // Offline, the push tab shows the LAN server.
        host.boot(); host.offline() // online, the tab shows the cloud push address instead
        host.play("intent:screen=FILE_MANAGER", "wait:1000", "DPAD_RIGHT", "wait:1000")
        // The address ends in port 9999, and the push code is two groups of three digits.
        assertTrue(texts(), host.texts().any { it.endsWith(":9999") } && host.texts().any { it.matches(Regex("\\d{3} \\d{3}")) })
        // The QR code is taken as the first shown square bitmap at least 100 px wide in the top
        // window.
        val qr = host.views(host.windowRoots().last()).filterIsInstance<ImageView>().filter { it.isShown }.mapNotNull { (it.drawable as? BitmapDrawable)?.bitmap }
            .firstOrNull { it.width == it.height && it.width >= 100 }
        assertNotNull(qr)
        val pixels = IntArray(qr!!.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        // Both pure black and pure white pixels must be there, so the image is not blank.
        assertTrue(Color.BLACK in pixels && Color.WHITE in pixels)
    }

    @Test fun pushedFileShowsTheActionPanelThatOpensIt() {
        image("photo.png", Color.RED)
        host.boot()
        host.play("wait:2000")
        // Null means the launcher could not bind port 9999, often because another run holds it.
        assertNotNull("port 9999 is held by another run", PushServer.serverSocket)
        // Sends the photo as a multipart upload from a background thread, idling the main thread
        // until the request ends.
        host.play("push:${stick.resolve("photo.png")}", "wait:1000")
        assertTrue(texts(), listOf("已收到图片文件", "photo.png", "查看图片", "稍后处理", "查看本地文件").all { it in host.texts() })
        // `ENTER` takes the first action, which opens the image viewer.
        host.play("ENTER", "wait:500")
        assertTrue(texts(), "1 / 1 张" in host.texts())
    }

    @Test fun pushedFileShowsTheTransferBannerInTheFileManager() {
        host.boot()
        host.play("wait:2000", "intent:screen=FILE_MANAGER", "wait:500")
        assertNotNull("port 9999 is held by another run", PushServer.serverSocket)
        host.play("push:${stick.resolve("notes.txt")}")
        assertTrue(texts(), "已接收文件" in host.texts())
    }

    @Test fun aPushCutShortIsNotSaved() {
        // Declares 4000 bytes but sends only 1000, as a transfer cut off midway would.
        val result = PushServer.receiveUpload(host.app, ByteArray(1000).inputStream(), 4000, "application/octet-stream", "")
        // The message shows any path that was saved, and the error must be the
        // interrupted-transfer text.
        assertEquals(result.savedFile?.file?.path, "传输中断", result.error)
    }

    @Test fun usbPopupOpensTheFileManager() {
        host.boot()
        // 55 s of main-looper time pass before the attach broadcast, so the popup check runs after
        // that uptime.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(55))
        // The host's broadcast step adds the first attached USB device as `EXTRA_DEVICE`.
        host.play("broadcast:android.hardware.usb.action.USB_DEVICE_ATTACHED", "wait:500")
        assertTrue(texts(), "检测到U盘已插入" in host.texts())
        host.play("ENTER", "wait:1000")
        assertTrue(texts(), "本地文件" in host.texts() && "SanDisk U盘" in host.texts())
    }

    @Test fun usbAlertActivityOpensTheFileManagerWhileTheLauncherIsAway() {
        host.boot()
        // Stops the launcher activity, so the attach broadcast finds no launcher in front.
        host.after()
        // Another minute of uptime than the in-app popup's test, as the notifier keeps its last time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        val usb = host.app.getSystemService(UsbManager::class.java)!!.deviceList.values.first()
        // Built by hand with the first attached device, as the host's broadcast step does.
        host.app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usb))
        shadowOf(Looper.getMainLooper()).idle()
        val alert = shadowOf(host.app).nextStartedActivity
        assertEquals(UsbInsertAlertActivity::class.java.name, alert.component?.className)
        // Robolectric does not start the recorded intent itself, so the alert activity is built
        // from it.
        val activity = Robolectric.buildActivity(UsbInsertAlertActivity::class.java, alert).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // Clicks the dialog's open button by its text.
        host.views(dialog.window!!.decorView).first { it is TextView && it.text.toString() == "打开" }.performClick()
        val open = shadowOf(activity).nextStartedActivity
        assertEquals("FILE_MANAGER", open.getStringExtra("screen"))
        // The alert finishes once it has handed off to the launcher.
        assertTrue(activity.isFinishing)
    }

    @Test fun aDefaultVideoPlayerGetsTheNextVideo() {
        openStick()
        focusRow("clip.mp4")
        // 其他应用 with 设为默认播放器 ticked, then 视频 in the app picker
        host.play("MENU", "wait:500", "DPAD_DOWN", "ENTER", "DPAD_UP", "DPAD_RIGHT", "ENTER", "wait:500", "ENTER", "wait:500")
        assertEquals("已将【视频】设为默认播放器", ShadowToast.getTextOfLatestToast())
        // Drains the started-activity queue, so the next read sees only the intent from opening
        // the clip.
        generateSequence { shadowOf(host.app).nextStartedActivity }.count() // the pick opened this one
        focusRow("clip.mp4")
        host.play("ENTER", "wait:500")
        val view = shadowOf(host.app).nextStartedActivity
        // The action and package are compared as a pair; the package must be the app picked as the
        // default video player.
        assertEquals(Intent.ACTION_VIEW to "com.example.video", view?.action to view?.`package`)
        // The built-in player is not what takes focus once a default player is set.
        assertFalse(host.focused()?.let(host::describe).toString(), host.focused() is VideoPlayerOverlay)
    }
}
