/*
 * The program's start in its host, not a test: Robolectric stands in for the TV box. It boots
 * LauncherApplication and the home activity through the manifest with native graphics, sets the
 * device state from the file that run.device names (installed apps, storage volumes, Wi-Fi scan
 * results, idle timeout), then plays the key script in run.keys. After each step it prints the
 * visible texts and the focused view and writes a PNG of the screen under target/run/. Started by
 * ./run (see README); the name keeps it out of the test run.
 */
package run

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.UserHandle
import android.os.storage.StorageManager
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class LauncherRun {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val out = File(System.getProperty("run.out", "target/run")).apply { mkdirs() }

    @Test
    fun run() {
        System.getProperty("run.device")?.takeIf { it.isNotBlank() }?.let { applyDevice(JSONObject(File(it).readText())) }
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(app.packageName)
        val target = app.packageManager.resolveActivity(home, 0)?.activityInfo?.name
            ?: error("the manifest names no home activity")
        val activityClass = try {
            Class.forName(target).asSubclass(android.app.Activity::class.java)
        } catch (e: ClassNotFoundException) {
            error("$target is not in the build yet (see excluded-sources.txt)")
        }
        // Frames come as the clock moves, as on the device; the jank monitor asks for one every frame.
        ShadowChoreographer.setPaused(true)
        val controller = Robolectric.buildActivity(activityClass, home).setup()
        idle(500)
        show(0, "start")
        val steps = System.getProperty("run.keys", "").split(Regex("[\\s,]+")).filter { it.isNotBlank() }
        steps.forEachIndexed { index, step ->
            val activity = controller.get()
            when {
                step.startsWith("wait:") -> idle(step.substringAfter(':').toLong())
                step.startsWith("intent:") -> {
                    val intent = Intent(home)
                    step.substringAfter(':').split('&').forEach {
                        intent.putExtra(it.substringBefore('='), it.substringAfter('=', ""))
                    }
                    controller.newIntent(intent)
                }
                step.startsWith("broadcast:") -> app.sendBroadcast(Intent(step.substringAfter(':')))
                step.startsWith("push:") -> push(File(step.substringAfter(':')))
                else -> {
                    val code = KeyEvent.keyCodeFromString("KEYCODE_" + step.uppercase())
                    require(code != KeyEvent.KEYCODE_UNKNOWN) { "unknown step $step" }
                    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
                }
            }
            idle(300)
            show(index + 1, step)
        }
        controller.pause().stop().destroy()
    }

    /** Installed apps, storage volumes, Wi-Fi scan results and the idle timeout of the device. */
    private fun applyDevice(device: JSONObject) {
        val pm = shadowOf(app.packageManager)
        val apps = device.optJSONArray("apps")
        for (i in 0 until (apps?.length() ?: 0)) {
            val entry = apps!!.getJSONObject(i)
            val pkg = entry.getString("package")
            val info = ApplicationInfo().apply {
                packageName = pkg
                nonLocalizedLabel = entry.optString("label", pkg)
                if (entry.optBoolean("system")) flags = flags or ApplicationInfo.FLAG_SYSTEM
            }
            pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info; versionName = "1.0" })
            val component = ComponentName(pkg, "$pkg.MainActivity")
            pm.addActivityIfNotPresent(component).applicationInfo = info
            pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_LAUNCHER)
                addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
            })
        }
        val storage = shadowOf(app.getSystemService(StorageManager::class.java))
        val volumes = device.optJSONArray("volumes")
        for (i in 0 until (volumes?.length() ?: 0)) {
            val entry = volumes!!.getJSONObject(i)
            val dir = File(entry.getString("path")).apply { mkdirs() }
            storage.addStorageVolume(
                StorageVolumeBuilder(entry.optString("id", dir.name), dir, entry.optString("label", dir.name),
                    UserHandle.getUserHandleForUid(0), "mounted")
                    .setIsRemovable(entry.optBoolean("removable", true)).setFsUuid(dir.name).build()
            )
        }
        val wifi = device.optJSONArray("wifi")
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setScanResults(
            (0 until (wifi?.length() ?: 0)).map {
                val entry = wifi!!.getJSONObject(it)
                ShadowScanResult.newInstance(entry.getString("ssid"), entry.optString("bssid", "02:00:00:00:00:0$it"),
                    entry.optString("capabilities", "[WPA2-PSK-CCMP]"), entry.optInt("level", -50), 2437)
            }
        )
        if (device.has("idleMinutes")) {
            app.getSharedPreferences("xile_launcher", Context.MODE_PRIVATE).edit()
                .putInt("screensaver_minutes", device.getInt("idleMinutes"))
                .putBoolean("user_configured_screensaver_minutes", true).commit()
        }
    }

    /** Sends a file to the launcher's own push server, as a phone on the LAN would. */
    private fun push(file: File) {
        var code = -1
        val sender = thread {
            val connection = URL("http://127.0.0.1:9999/upload").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("X-File-Name", file.name)
            connection.outputStream.use { it.write(file.readBytes()) }
            code = connection.responseCode
        }
        while (sender.isAlive) idle(100)
        println("push ${file.name}: HTTP $code")
    }

    private fun idle(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** Prints the visible texts and the focused view of every window, and writes the top one as a PNG. */
    private fun show(index: Int, step: String) {
        val roots = windowRoots()
        val texts = mutableListOf<String>()
        roots.forEach { collectTexts(it, texts) }
        val focused = roots.asReversed().firstNotNullOfOrNull { it.findFocus() }
        println("== step $index: $step")
        println("texts: " + texts.joinToString(" | "))
        println("focus: " + (focused?.let(::describe) ?: "none"))
        if (System.getProperty("run.tree") != null) roots.forEach { dump(it, "") }
        val top = roots.lastOrNull() ?: return
        if (top.width <= 0 || top.height <= 0) return
        val bitmap = Bitmap.createBitmap(top.width, top.height, Bitmap.Config.ARGB_8888)
        roots.filter { it.width == top.width && it.height == top.height }.forEach { it.draw(Canvas(bitmap)) }
        File(out, "step-%02d.png".format(index)).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun windowRoots(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val field = global.getDeclaredField("mViews").apply { isAccessible = true }
        return (field.get(instance) as List<View>).filter { it.isShown }
    }

    private fun collectTexts(view: View, into: MutableList<String>) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) into += view.text.toString().trim()
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), into)
    }

    private fun dump(view: View, indent: String) {
        println(indent + view.javaClass.simpleName + " " + view.visibility + " " + view.width + "x" + view.height + " a=" + view.alpha)
        if (view is ViewGroup && indent.length < 24) for (i in 0 until view.childCount) dump(view.getChildAt(i), "$indent  ")
    }

    private fun describe(view: View): String {
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }
            ?: (view as? ViewGroup)?.let { group -> mutableListOf<String>().also { collectTexts(group, it) }.firstOrNull() }
        return listOfNotNull(view.javaClass.simpleName, id, text?.let { "\"$it\"" }).joinToString(" ")
    }
}
