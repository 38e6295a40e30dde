/*
 * The launcher's host in Robolectric, shared by ./run (LauncherRun) and the job tests: starts the
 * backend stand-in over a copy of a data folder and points the launcher at it, sets the device state
 * (installed apps, storage volumes, Wi-Fi scan results, idle timeout), boots LauncherApplication and
 * the home activity through the manifest, and plays key-script steps (DPAD_*, ENTER, BACK, MENU,
 * digits, wait:ms, intent:k=v&.., broadcast:ACTION, push:FILE, text:WORDS, restart). As a JUnit rule it stops the
 * activity and the backend after each test.
 */
package run

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.UserHandle
import android.os.storage.StorageManager
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import app.jank.PushServer
import com.sydavex.launcher.app.LauncherApplication
import backend.LauncherBackend
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.time.Duration
import kotlin.concurrent.thread

class LauncherHost(
    private val device: File? = File("run.device.json"),
    private val backendData: File? = File("stubs/backend-data"),
) : ExternalResource() {
    val app: Application get() = RuntimeEnvironment.getApplication()
    private var backend: LauncherBackend? = null
    lateinit var data: File
        private set
    internal var controller: ActivityController<out Activity>? = null
    val activity: Activity get() = controller!!.get()
    private val home get() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(app.packageName)

    /** Starts the backend stand-in over a copy of the data folder; the launcher is pointed at it. */
    override fun before() {
        val source = backendData ?: return
        data = Files.createTempDirectory("backend-data").toFile()
        source.copyRecursively(data, overwrite = true)
        backend = LauncherBackend.start(0, data.toPath())
        System.setSecurityManager(BoxShell(exitEndsTheProcess = true)) // the launcher's Application may start before boot
        System.setProperty("launcher.backend", "http://127.0.0.1:${backend!!.port()}")
    }

    public override fun after() {
        // The JVM may exit again, but the launcher's threads that outlive the test still find no box shell.
        System.setSecurityManager(BoxShell(exitEndsTheProcess = false))
        runCatching { controller?.pause()?.stop()?.destroy() }
        backend?.stop()
        PushServer.serverSocket?.close() // the launcher's process ends with the test
        if (backend != null) {
            System.clearProperty("launcher.backend")
            data.deleteRecursively()
        }
    }

    /** Sets the device state and boots the home activity that the manifest names. */
    fun boot(): Activity {
        device?.takeIf { it.isFile }?.let { applyDevice(JSONObject(it.readText())) }
        val target = app.packageManager.resolveActivity(home, 0)?.activityInfo?.name
            ?: error("the manifest names no home activity")
        // Frames come as the clock moves, as on the device; the jank monitor asks for one every frame.
        ShadowChoreographer.setPaused(true)
        // A TV box has no touch mode: its windows take focus from the remote.
        android.app.ActivityThread.currentActivityThread().instrumentation.setInTouchMode(false)
        // On the device the launcher's self-restart ends the process (its own kill, then exit);
        // here the exit would end the JVM, so it ends only the launcher's step (processEnded).
        // The box's shell (su, pm, am, svc, date -s, getprop, ...) is not this machine's: a command
        // the launcher starts fails as a missing one does, and the launcher's own error paths hold.
        System.setSecurityManager(BoxShell(exitEndsTheProcess = true))
        controller = Robolectric.buildActivity(Class.forName(target).asSubclass(Activity::class.java), home).setup()
        // The activity's current focus follows its window's focus, as on the device.
        val shadow = shadowOf(activity)
        activity.window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener { _, focused -> shadow.setCurrentFocus(focused) }
        idle(500)
        controller!!.windowFocusChanged(true) // the shown window takes the input focus, as on the device
        return activity
    }

    /** The launcher's process ends and starts again: a new activity over new app services, with what the box stored kept. */
    fun restart(): Activity {
        controller?.pause()?.stop()?.destroy()
        PushServer.serverSocket?.close()
        LauncherApplication::class.java.getDeclaredField("builtContainer").apply { isAccessible = true }.set(app, null)
        return boot()
    }

    /** Plays the steps of a key script, idling 300 ms after each. */
    fun play(vararg steps: String) = steps.forEach { step(it) }

    fun step(step: String) {
        when {
            step.startsWith("wait:") -> idle(step.substringAfter(':').toLong())
            step.startsWith("intent:") -> {
                val intent = Intent(home)
                step.substringAfter(':').split('&').forEach {
                    intent.putExtra(it.substringBefore('='), it.substringAfter('=', ""))
                }
                controller!!.newIntent(intent)
            }
            step.startsWith("broadcast:") -> app.sendBroadcast(Intent(step.substringAfter(':')).apply {
                // A USB broadcast names the attached device, as the system's does.
                if (action!!.startsWith("android.hardware.usb.")) putExtra(UsbManager.EXTRA_DEVICE,
                    app.getSystemService(UsbManager::class.java)!!.deviceList.values.firstOrNull())
            })
            step.startsWith("push:") -> push(File(step.substringAfter(':')))
            step == "restart" -> restart()
            // The TV's input method commits the words to the focused text field's input connection.
            step.startsWith("text:") -> requireNotNull(focused()?.onCreateInputConnection(EditorInfo())) { "no text field has the focus" }
                .commitText(step.substringAfter(':'), 1)
            else -> {
                val code = KeyEvent.keyCodeFromString("KEYCODE_" + step.uppercase())
                require(code != KeyEvent.KEYCODE_UNKNOWN) { "unknown step $step" }
                // Keys go to the top focusable window (a shown dialog); a D-pad key that no view takes
                // moves the focus, as the window's input stage does on the device.
                val window = windowRoots().lastOrNull {
                    ((it.layoutParams as? WindowManager.LayoutParams)?.flags ?: 0) and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE == 0
                } ?: activity.window.decorView
                if (!window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))) moveFocus(window, code)
                window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            }
        }
        idle(300)
    }

    /** What the device's input pipeline does with an arrow key that no view took: focus moves to the next view that way. */
    private fun moveFocus(root: View, code: Int) {
        val direction = when (code) {
            KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
            KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
            KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
            KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
            else -> return
        }
        val focused = root.findFocus() ?: return run { root.requestFocus(direction) }
        val next = focused.focusSearch(direction)
        if (next != null && next !== focused) {
            val rect = android.graphics.Rect()
            focused.getFocusedRect(rect)
            (root as ViewGroup).offsetDescendantRectToMyCoords(focused, rect)
            root.offsetRectIntoDescendantCoords(next, rect)
            if (next.requestFocus(direction, rect)) return
        }
        root.dispatchUnhandledMove(focused, direction)
    }

    /** Lets ms pass on the main thread's clock, in slices that give the launcher's worker threads real time too. */
    fun idle(ms: Long) {
        var left = ms
        while (left > 0) {
            val slice = minOf(left, 100L)
            try {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice))
            } catch (ended: ProcessEnded) {
                processEnded = true
            }
            drawFrame()
            Thread.sleep(slice / 4)
            left -= slice
        }
    }

    /**
     * Idles until [done] holds, for at most ms: the launcher's network loads take real time, so
     * while it waits the clock moves no faster than real time (a loaded machine answers late).
     */
    fun idleUntil(ms: Long, done: () -> Boolean) {
        var left = ms
        while (left > 0 && !done()) { idle(100); Thread.sleep(75); left -= 100 }
    }

    private var noInternet: NetworkCapabilities? = null

    /** The box is on Ethernet with internet access (Robolectric's default network reports none). */
    fun online() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        noInternet = noInternet ?: cm.getNetworkCapabilities(cm.activeNetwork)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
    }

    /** The box's network has no internet again, as Robolectric's default network. */
    fun offline() = app.getSystemService(ConnectivityManager::class.java)!!.let { shadowOf(it).setNetworkCapabilities(it.activeNetwork, noInternet) }

    /** Waits until the backend's desktop (the data folder's "Sample TV") shows. */
    fun awaitDesktop() = idleUntil(30000) { "Sample TV" in texts() }

    private class ProcessEnded : SecurityException("the launcher ended its process")

    /** The box's shell for the launcher's commands: none of this machine's commands run, and an exit ends the launcher's step. */
    private class BoxShell(private val exitEndsTheProcess: Boolean) : SecurityManager() {
        override fun checkPermission(perm: java.security.Permission) {}
        override fun checkExit(status: Int) { if (exitEndsTheProcess) throw ProcessEnded() }
        override fun checkExec(cmd: String) {
            val starting = StackWalker.getInstance().walk { frames -> frames.anyMatch { it.className == "java.lang.ProcessBuilder" } }
            // aapt is the build's tool, which tests use to pack their fixtures; the box never runs it.
            if (starting && cmd != "aapt") throw SecurityException("$cmd: no such command on the box")
        }
    }

    /** Whether the launcher ended its own process (System.exit), as its self-restart does. */
    var processEnded = false
        private set

    private var screen: Bitmap? = null

    /** The display: draws each shown window that changed, as the device's screen does every frame. */
    fun drawFrame(): Bitmap? {
        val roots = windowRoots().filter { it.width > 0 && it.height > 0 }
        val top = roots.lastOrNull() ?: return null
        val bitmap = screen?.takeIf { it.width == top.width && it.height == top.height }
            ?: Bitmap.createBitmap(top.width, top.height, Bitmap.Config.ARGB_8888).also { screen = it }
        if (roots.none { it.isDirty }) return bitmap
        val canvas = Canvas(bitmap)
        roots.filter { it.width == top.width && it.height == top.height }.forEach { it.draw(canvas) }
        return bitmap
    }

    /** Visible texts of every window, bottom window first. */
    fun texts(): List<String> = mutableListOf<String>().also { into -> windowRoots().forEach { collectTexts(it, into) } }

    /** The focused view of the top window that has one. */
    fun focused(): View? = windowRoots().asReversed().firstNotNullOfOrNull { it.findFocus() }

    /** What a person reads on the focused view: its class, id name and first text. */
    fun describe(view: View): String {
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }
            ?: (view as? ViewGroup)?.let { group -> mutableListOf<String>().also { collectTexts(group, it) }.firstOrNull() }
        return listOfNotNull(view.javaClass.simpleName, id, text?.let { "\"$it\"" }).joinToString(" ")
    }

    /** The shown window roots, bottom first. */
    @Suppress("UNCHECKED_CAST")
    fun windowRoots(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val field = global.getDeclaredField("mViews").apply { isAccessible = true }
        return (field.get(instance) as List<View>).filter { it.isShown }
    }

    /** [view] and every view under it. */
    fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun collectTexts(view: View, into: MutableList<String>) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) into += view.text.toString().trim()
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), into)
    }

    /** Installed apps, storage volumes, Wi-Fi scan results, the network and the idle timeout of the device. */
    private fun applyDevice(device: JSONObject) {
        if (device.optString("network") == "ethernet") online() // "none": Robolectric's network, no internet
        ShadowStatFs.registerStats("/", 1 shl 20, 1 shl 19, 1 shl 19) // the box's own storage: 4 GB, half free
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
                    .setIsRemovable(entry.optBoolean("removable", true)).setIsPrimary(!entry.optBoolean("removable", true))
                    .setFsUuid(dir.name).build()
            )
            ShadowStatFs.registerStats(dir, 1 shl 20, 1 shl 19, 1 shl 19) // 4 GB, half free, in 4 KB blocks
            // A removable volume is a USB stick: its mass-storage device (class 8) is attached too.
            if (entry.optBoolean("removable", true)) shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(
                UsbDevice.Builder("/dev/bus/usb/001/00${i + 2}", 0x0781, 0x5567, 8, 6, 80, "SanDisk", entry.optString("label"),
                    "1.0", arrayOf(), "AB12", false, false, false, false, false).build(object : IUsbSerialReader.Stub() { override fun getSerial(p: String?) = "AB12" }), true)
        }
        val wifi = device.optJSONArray("wifi")
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setScanResults(
            (0 until (wifi?.length() ?: 0)).map {
                val entry = wifi!!.getJSONObject(it)
                ShadowScanResult.newInstance(entry.getString("ssid"), entry.optString("bssid", "02:00:00:00:00:0$it"),
                    entry.optString("capabilities", "[WPA2-PSK-CCMP]"), entry.optInt("level", -50), 2437)
            }
        )
        // Runtime permissions the box's user has granted the launcher (location: the Wi-Fi list).
        device.optJSONArray("granted")?.let { p -> shadowOf(app).grantPermissions(*Array(p.length()) { p.getString(it) }) }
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
            // A multipart form with one file part, as the server's upload page and phones send it.
            val boundary = "----launcher-push"
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            connection.outputStream.use {
                it.write("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"${file.name}\"\r\n\r\n".toByteArray())
                it.write(file.readBytes())
                it.write("\r\n--$boundary--\r\n".toByteArray())
            }
            code = connection.responseCode
        }
        while (sender.isAlive) idle(100)
        println("push ${file.name}: HTTP $code")
    }
}
