/*
 * Drives the whole launcher through LauncherHost to check the all-apps page, tile and group menus,
 * the top-bar boost, the boot popup, marquees, digit key rows, home slots and cached banner
 * pictures. Each test edits the backend JSON in host.data, the shared preferences or Robolectric
 * shadows before host.boot. It then sends keys, intents and broadcasts through host.play, and
 * reads the shown texts, the focused view, started activities or toasts. The private helpers hold
 * step sequences that several tests share. Key sequences depend on where focus lands after each
 * wait, so moving a tile or a menu item changes what later keys select.
 */
package com.sydavex.launcher.ui.apps

import android.app.ActivityManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import app.install.AppDownloadCoordinator
import app.network.MarqueeImageCache
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import run.LauncherHost
import java.io.File

/**
 * Native graphics and a fixed 960 by 540 dp landscape screen give the views a real layout.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class AppsJobsTest {
    /**
     * A new host for each test, built with no device file argument.
     */
    @get:Rule val host = LauncherHost()

    private fun play(vararg steps: String) = host.play(*steps)

    /** The shown view whose text is [text]. */
    private fun find(text: String, root: View? = null): View? {
        // Without a root, the search walks the window roots from the last one back, so a view in a
        // later window is found before one under it.
        for (r in root?.let(::listOf) ?: host.windowRoots().asReversed()) {
            // Only a shown TextView whose trimmed text matches exactly counts; the search goes
            // depth first and returns the first hit.
            if (r is TextView && r.text.toString().trim() == text && r.isShown) return r
            // Each child becomes the root of a nested search, which returns as soon as a match is
            // found.
            if (r is ViewGroup) for (i in 0 until r.childCount) find(text, r.getChildAt(i))?.let { return it }
        }
        return null
    }

    @Test fun allAppsPageShowsTheGridTheSystemFolderAndTheBannersAndTurnsBackHome() {
        // ALL_APPS opens the page; the grid apps, the 系统应用 folder and both banner titles must all
        // show.
        host.boot(); play("wait:1500", "ALL_APPS", "wait:600")
        val texts = host.texts()
        assertTrue(texts.toString(), listOf("视频", "音乐", "系统应用", "Welcome", "Player").all { it in texts })
        play("BACK", "wait:600")
        // Back on the home, the empty slot label shows and the folder is gone.
        assertTrue(host.texts().toString(), "添加应用" in host.texts() && "系统应用" !in host.texts())
    }

    @Test fun theFeaturedSlotsVersionCodeReachesTheDownloads() {
        // Replaces the featured slot's package with com.example.tuner and adds versionCode 12 to
        // that same entry.
        File(host.data, "sub-screen.json").let { it.writeText(it.readText().replace("\"com.example.player\"", "\"com.example.tuner\", \"versionCode\": 12")) }
        host.boot(); play("wait:1500", "ALL_APPS", "wait:600")
        host.idleUntil(10000) { AppDownloadCoordinator.getRemoteInfo("com.example.tuner") != null } // the featured slot comes with the sub-screen
        // The download coordinator keeps that version as a Long.
        assertEquals(12L, AppDownloadCoordinator.getRemoteInfo("com.example.tuner")?.versionCode)
    }

    @Test fun systemAppsFolderOpensAsAGroup() {
        // The first ENTER on the page lands on the system folder, whose group holds 设置.
        host.boot(); play("wait:1500", "ALL_APPS", "wait:600", "ENTER", "wait:600")
        assertTrue(host.texts().toString(), "设置" in host.texts())
    }

    @Test fun aTileLaunchesItsAppAndTheCleanToastFollows() {
        // DPAD_LEFT moves from the folder to the music tile before ENTER launches it.
        host.boot(); play("wait:1500", "ALL_APPS", "wait:600", "DPAD_LEFT", "ENTER", "wait:300")
        val started = shadowOf(host.app).nextStartedActivity
        // The started intent may name the app by component or only by package, so both are tried.
        assertEquals("com.example.music", started?.component?.packageName ?: started?.`package`)
        // The launch is followed by the clean message in the shown texts.
        assertTrue(host.texts().toString(), "加速完成，已为您释放运行内存！" in host.texts())
    }

    @Test fun theTileMenuUninstallsTheApp() {
        // MENU on the tile opens its menu, which includes 卸载应用.
        host.boot(); play("wait:1500", "ALL_APPS", "wait:600", "DPAD_LEFT", "MENU", "wait:300")
        assertTrue(host.texts().toString(), "卸载应用" in host.texts())
        // Two DPAD_DOWN steps reach the third item, the uninstall entry.
        play("DPAD_DOWN", "DPAD_DOWN", "ENTER", "wait:300")
        val started = shadowOf(host.app).nextStartedActivity
        // Uninstalling goes through the system delete intent with a package: URI.
        assertEquals(Intent.ACTION_DELETE, started?.action)
        assertEquals("package:com.example.music", started?.dataString)
    }

    @Test fun aNewGroupTakesTheNameInputAndTheAppAndItsMenuRenamesIt() {
        // The first menu item leads to the group list, whose first entry is + 新建分组.
        host.boot(); play("wait:1500", "ALL_APPS", "wait:600", "DPAD_LEFT", "MENU", "wait:300", "ENTER", "wait:300")
        assertTrue(host.texts().toString(), "+ 新建分组" in host.texts())
        play("ENTER", "wait:300")
        // The new group 影音 takes the music app, which then leaves the grid.
        confirm("影音")
        assertTrue(host.texts().toString(), "影音" in host.texts() && "音乐" !in host.texts())
        play("MENU", "wait:300")
        // The group's own menu offers rename and disband.
        assertTrue(host.texts().toString(), "重命名" in host.texts() && "解散分组" in host.texts())
        // The input comes prefilled with 影音, so two DEL presses clear its two characters before 电影
        // is typed.
        play("ENTER", "wait:300", "DEL", "DEL")
        confirm("电影")
        assertTrue(host.texts().toString(), "电影" in host.texts() && "影音" !in host.texts())
    }

    @Test fun aBlankGroupNameIsRefusedAndTheDialogStays() {
        host.boot(); play("wait:1500", "ALL_APPS", "wait:600", "DPAD_LEFT", "MENU", "wait:300", "ENTER", "wait:300", "ENTER", "wait:300")
        // Two spaces count as a blank name.
        confirm("  ")
        assertTrue(ShadowToast.showedToast("分组名称不能为空"))
        // The dialog stays with its text field focused, and the music app remains in the grid.
        assertTrue(host.texts().toString(), "新建分组" in host.texts() && "音乐" in host.texts())
        assertTrue(host.focused() is app.dialog.TextInputDialog.HintEditText)
    }

    @Test fun anAppJoinsAnExistingGroupFromItsMenuAndLeavesItFromTheGroupMenu() {
        host.boot(); play("wait:1500", "ALL_APPS", "wait:600", "DPAD_LEFT", "MENU", "wait:300", "ENTER", "wait:300")
        play("ENTER", "wait:300")
        confirm("影音") // the group 影音 holds 音乐 and has the focus
        // DPAD_RIGHT from the group reaches 视频, and its menu's first item lists the groups it can
        // join.
        play("DPAD_RIGHT", "MENU", "wait:300", "ENTER", "wait:300")
        assertTrue(host.texts().toString(), "添加到 影音" in host.texts())
        play("ENTER", "wait:600")
        // 视频 leaves the grid once it joins 影音.
        assertFalse(host.texts().toString(), "视频" in host.texts())
        play("DPAD_LEFT", "ENTER", "wait:600", "MENU", "wait:300") // the group's dialog, MENU on 音乐
        // The group dialog lists both apps, and MENU on 音乐 offers 移出分组.
        assertTrue(host.texts().toString(), listOf("音乐", "视频", "移出分组").all { it in host.texts() })
        // Moving 音乐 out brings it back to the grid, while 视频 stays in the group.
        play("ENTER", "wait:600", "BACK", "wait:600")
        assertTrue(host.texts().toString(), "音乐" in host.texts() && "视频" !in host.texts())
    }

    /** Types [name] into the shown name input, as the TV's input method does, and presses its confirm button. */
    private fun confirm(name: String) = play("text:$name", "DPAD_DOWN", "DPAD_RIGHT", "ENTER", "wait:600")

    @Test fun boostFromTheTopBarOnACleanDeviceSaysSo() {
        host.boot(); host.awaitDesktop()
        // Two DPAD_UP steps from the desktop reach the top bar's 加速 button.
        play("wait:500", "DPAD_UP", "DPAD_UP")
        assertTrue(host.texts().toString(), "加速" in host.texts())
        play("ENTER", "wait:200")
        // With no background processes, the boost ends with this toast at once.
        assertTrue(ShadowToast.showedToast("后台已很干净，无需加速"))
    }

    @Test fun boostWithABackgroundAppShowsTheRocketThenTheResult() {
        // The device runs a non-system app in the background.
        shadowOf(host.app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
            ActivityManager.RunningAppProcessInfo("com.example.video", 4242, arrayOf("com.example.video"))))
        host.boot(); host.awaitDesktop()
        play("wait:2000", "DPAD_UP", "DPAD_UP") // the top bar settles after the desktop's later loads
        // The focused view's label is taken from between the first two double quotes of describe's
        // text, and must be 加速 before ENTER.
        assertEquals(host.texts().toString(), "加速", host.focused()?.let(host::describe)?.substringAfter('"')?.substringBefore('"'))
        play("ENTER")
        // Waits up to twenty seconds for the rocket message.
        host.idleUntil(20000) { "火箭点火，正在极速清理…" in host.texts() }
        assertTrue(host.texts().toString(), "火箭点火，正在极速清理…" in host.texts())
        host.idleUntil(20000) { "加速完成！" in host.texts() }
        // The one shadowed process is reported as cleaned, with 0MB freed.
        assertTrue(host.texts().toString(), "加速完成！" in host.texts() && "已清理 1 个后台应用，释放 0MB 运行内存" in host.texts())
        play("wait:1500")
        // The result panel is gone 1.5 seconds later.
        assertFalse(host.texts().toString(), "加速完成！" in host.texts())
    }

    /** Points the backend's marquee.json at [edit] of its content. */
    private fun marquee(edit: (String) -> String) =
        File(host.data, "marquee.json").let { it.writeText(edit(it.readText())) }

    /**
     * Boots as after a reboot: the last marquee sync's config and its boot [kind] (image or video),
     * fetched by the launcher's own cache, are on the box (the popup shows at a start only with its
     * media already there), and the backend still sends them. Returns the media's local path.
     */
    private fun bootWithTheBootMediaOfTheLastSync(kind: String = "image", url: String = "/files/posters/hero.png", duration: Int = 5): String {
        // key capitalises kind for the field names: video gives bootVideo, holding videoUrl and
        // later localVideoPath; image gives bootImage, imageUrl and localImagePath.
        val key = if (kind == "image") "Image" else "Video"
        // Switches bootPopupType from none to kind and adds the media block with its duration.
        marquee { it.replace("\"bootPopupType\": \"none\"", "\"bootPopupType\": \"$kind\", \"boot$key\": {\"${kind}Url\": \"$url\", \"duration\": $duration}") }
        val synced = JSONObject(File(host.data, "marquee.json").readText())
        // The launcher's own MarqueeImageCache fetches the file under boot_ plus kind and returns
        // the local path.
        val media = MarqueeImageCache(host.app, OkHttpClient(), "").cacheImage(url, "boot_$kind")
        synced.getJSONObject("boot$key").put("local${key}Path", media)
        // The committed desktop_marquee_config plays the part of the last sync, complete with the
        // local media path.
        host.app.getSharedPreferences("xile_launcher", 0).edit().putString("desktop_marquee_config", synced.toString()).commit()
        // Boot counts as done once a text starting with 跳过 shows, within ten seconds.
        host.boot(); host.idleUntil(10000) { host.texts().any { it.startsWith("跳过") } }
        return media
    }

    @Test fun theBootVideoPopupPlaysTheSyncedVideoUnderItsCountdown() {
        // The test resource clip is written under host.data at the path given as the video URL.
        javaClass.getResourceAsStream("/clip.mp4")!!.use { File(host.data, "files/posters/boot.mp4").writeBytes(it.readBytes()) }
        val video = bootWithTheBootMediaOfTheLastSync("video", "/files/posters/boot.mp4", 10)
        // The 10 second duration shows as 跳过 10s.
        assertTrue(host.texts().toString(), "跳过 10s" in host.texts())
        // The countdown's parent is the popup, which must hold exactly one VideoView.
        val popup = find("跳过 10s")!!.parent as ViewGroup
        val player = (0 until popup.childCount).map(popup::getChildAt).filterIsInstance<VideoView>().single()
        // The player takes the cached local file as a file URI.
        assertEquals(android.net.Uri.fromFile(File(video)).toString(), shadowOf(player).videoURIString)
    }

    @Test fun theBootImagePopupShowsItsSkipCountdownAndBackSkipsIt() {
        bootWithTheBootMediaOfTheLastSync()
        assertTrue(host.texts().toString(), "跳过 5s" in host.texts())
        // BACK closes the popup before its countdown ends.
        play("BACK")
        assertFalse(host.texts().toString(), host.texts().any { it.startsWith("跳过") })
    }

    @Test fun theBootImagePopupEndsByItselfAfterItsCountdown() {
        bootWithTheBootMediaOfTheLastSync()
        // 5.5 seconds outlasts the 5 second duration.
        host.idle(5500)
        assertFalse(host.texts().toString(), host.texts().any { it.startsWith("跳过") })
        // The home text Sample TV shows once the popup has ended.
        assertTrue(host.texts().toString(), "Sample TV" in host.texts())
    }

    @Test fun aGlobalMarqueeShowsInItsOwnOverlayWindow() {
        // Adds displayScope global to the marquee, next to its loopCount.
        marquee { it.replace("\"loopCount\": 3", "\"loopCount\": 3, \"displayScope\": \"global\"") }
        // The overlay permission granted in the shadow lets the overlay window attach.
        ShadowSettings.setCanDrawOverlays(true) // the box has granted "display over other apps"
        // Waits until the overlay reports itself attached.
        host.boot(); host.idleUntil(10000) { app.boost.overlay.MarqueeGlobalOverlay.attached }
        val overlay = app.boost.overlay.MarqueeGlobalOverlay.overlayView
        // The overlay is a window root of its own, not the activity's decor view.
        assertTrue(overlay != null && overlay in host.windowRoots() && overlay !== host.activity.window.decorView)
        assertTrue(app.boost.overlay.MarqueeGlobalOverlay.marqueeView?.isShown == true)
        // With the marquee in the overlay, the desktop banner is not shown.
        assertFalse(app.boost.overlay.BannerManager.bannerView?.isShown == true)
    }

    @Test fun aGlobalMarqueeWithoutTheOverlayPermissionAsksForIt() {
        marquee { it.replace("\"loopCount\": 3", "\"loopCount\": 3, \"displayScope\": \"global\"") }
        // Without the overlay permission the launcher shows this toast, within twenty seconds.
        host.boot(); host.idleUntil(20000) { ShadowToast.showedToast("全局公告需要「显示在其他应用上层」权限") }
        assertTrue(ShadowToast.showedToast("全局公告需要「显示在其他应用上层」权限"))
        // All started activities are drained, since the settings intent need not come first.
        val started = generateSequence { shadowOf(host.app).nextStartedActivity }.toList()
        assertTrue(started.toString(), started.any { it.action == "android.settings.action.MANAGE_OVERLAY_PERMISSION" })
        // The overlay never attaches.
        assertFalse(app.boost.overlay.MarqueeGlobalOverlay.attached)
    }

    @Test fun aDigitKeyRowTakesAnAppAndItsMenuOpensIt() {
        // The settings steps lead to the page listing the 数字键 rows.
        host.boot(); play("wait:2000", "intent:screen=SETTINGS", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "ENTER", "wait:1500")
        play("ENTER", "wait:800", "ENTER", "wait:800") // the picker, its first app (视频) for 数字键 1
        // The text right after the 数字键 1 label is the app that row now holds.
        assertEquals("视频", host.texts()[host.texts().indexOf("数字键 1") + 1])
        play("MENU", "wait:800")
        // The row menu offers 打开, 更换 and 清除.
        assertTrue(host.texts().toString(), listOf("打开", "更换", "清除").all { it in host.texts() })
        // ENTER on 打开, the first item, launches the row's app.
        play("ENTER", "wait:500")
        val started = shadowOf(host.app).nextStartedActivity
        assertEquals("com.example.video", started?.component?.packageName ?: started?.`package`)
    }

    @Test fun theTextMarqueeShowsOnTheDesktop() {
        host.boot(); play("wait:2500")
        // The default marquee shows through BannerManager's view on the desktop.
        val banner = app.boost.overlay.BannerManager.bannerView
        assertTrue(banner?.isShown == true)
    }

    /** Waits for the backend's desktop, then clicks its first empty slot. */
    private fun clickEmptySlot() {
        // Waits for the backend's desktop before looking for an empty slot.
        host.boot(); host.awaitDesktop()
        play("wait:500")
        // Starts from the 添加应用 label and climbs to the first focusable view, the label itself
        // included.
        generateSequence(find("添加应用")) { it.parent as? View }.first { it.isFocusable }.requestFocus()
        play("ENTER", "wait:500")
    }

    @Test fun homeSlotClickOpensTheAppPicker() {
        clickEmptySlot()
        // The picker lists installed apps, including 视频 and 音乐.
        assertTrue(host.texts().toString(), listOf("已安装应用", "视频", "音乐").all { it in host.texts() })
    }

    @Test fun aPickedAppFillsTheHomeSlot() {
        clickEmptySlot()
        // Counts the empty slots before picking, so the fill can be checked as one fewer.
        val empty = host.texts().count { it == "添加应用" }
        play("ENTER", "wait:1000") // the picker's first app, 视频
        // Picking closes the picker.
        assertFalse(host.texts().toString(), "已安装应用" in host.texts())
        assertTrue(host.texts().toString(), "视频" in host.texts() && host.texts().count { it == "添加应用" } == empty - 1)
    }

    @Test fun firstHomeIsRevealed() {
        host.boot()
        // Right after boot, with no waits, the home already shows its empty slots.
        assertTrue(host.texts().toString(), "添加应用" in host.texts())
    }

    @Test fun theScreensaverClosesOpenDialogs() {
        clickEmptySlot()
        assertTrue(host.texts().toString(), "已安装应用" in host.texts())
        // Opening the screensaver closes the picker dialog.
        play("intent:screen=SHOW_SCREENSAVER", "wait:500")
        assertFalse(host.texts().toString(), "已安装应用" in host.texts())
    }

    @Test fun aBannerPictureIsFetchedOnceThenReadFromTheCache() {
        // A copy named banner.png can be deleted later without touching hero.png.
        val picture = File(host.data, "files/posters/hero.png").copyTo(File(host.data, "files/posters/banner.png"))
        // sub-screen.json now points its banner at banner.png.
        val subScreen = File(host.data, "sub-screen.json").apply { writeText(readText().replace("hero.png", "banner.png")) }
        // The banner image is the first child of the Welcome title's parent; a lambda, so each
        // call looks the view up again.
        val image = { (find("Welcome")?.parent as? ViewGroup)?.getChildAt(0) as? ImageView }
        host.boot(); play("wait:2500", "ALL_APPS"); host.idleUntil(5000) { image()?.drawable != null }
        assertTrue(image()?.drawable != null)
        // The backend loses the picture and sends a new version: the next sync finds it on the box.
        picture.delete()
        // Raising the version to 2 makes the next sync see changed content.
        subScreen.writeText(subScreen.readText().replace("\"version\": 1", "\"version\": 2"))
        // The connectivity broadcast sets off that sync.
        play("broadcast:android.net.conn.CONNECTIVITY_CHANGE")
        // The image tag holds the local file path; with the remote file deleted, an existing file
        // and a drawn picture show that the cache served it.
        host.idleUntil(10000) { (image()?.tag as? String)?.let(::File)?.isFile == true && image()?.drawable != null }
        assertTrue(image()?.tag.toString(), (image()?.tag as? String)?.let(::File)?.isFile == true && image()?.drawable != null)
    }
}
