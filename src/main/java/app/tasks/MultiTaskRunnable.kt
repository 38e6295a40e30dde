/*
 * Runs one of several jobs chosen by mode, reading its inputs from the untyped slots payload,
 * owner, second and third, which each mode casts to the types it expects. The jobs are file
 * thumbnails and preview results, public IP refreshes, the screensaver config download, wallpaper
 * loading, and delivery of a boost result. An IP refresh saves a changed address and then pushes
 * the value to a lock overlay, the about screen or the device info panel. Most view work is posted
 * through a handler or runOnUiThread, but mode 1 changes views directly. If a slot order does not
 * match the mode, the first cast fails with a ClassCastException.
 */
package app.tasks

import app.screensaver.RemoteScreensaverItem
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import app.boost.BoostResult
import app.boost.overlay.BoostProgressDialog
import app.dispatch.DispatchRunnable
import app.filebrowser.MediaUtils
import app.launcher.DesktopConfigStore
import app.network.ClientBuilders
import app.home.recommend.TaskRunnable
import app.screensaver.ScreensaverManager
import app.storage.model.FileModel
import app.ui.misc.WallpaperLoader
import app.wallpaper.BlurCache
import app.wallpaper.WallpaperImageLoader
import app.wifi.connection.NetworkAddresses
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.ui.lock.DeviceLockOverlay
import com.sydavex.launcher.ui.settings.AboutUsScreen
import com.sydavex.launcher.ui.settings.DeviceInfoPanel
import com.sydavex.launcher.ui.tools.filemanager.browser.FileBrowserView
import com.sydavex.launcher.ui.tools.filemanager.browser.FilePreviewPanel
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import okhttp3.Request
import org.json.JSONObject

/**
 * The slots are positional and their meaning depends only on mode, so constructors and callers
 * must place values in the order the matching branch casts them.
 */
class MultiTaskRunnable(
    val payload: Any?,
    val owner: Any?,
    val second: Any?,
    val third: Any?,
    val mode: Int
) : Runnable {

    /**
     * Builds a mode 4 screensaver fetch; cachedList is the list reported when the server sends no
     * usable images.
     */
    constructor(
        context: Context,
        preferences: DesktopConfigStore,
        cachedList: List<RemoteScreensaverItem>,
        onResult: (List<RemoteScreensaverItem>) -> Unit
    ) : this(context, preferences, cachedList, onResult, 4)

    /**
     * Builds a mode 5 wallpaper load, where url may be null and key is passed on to BlurCache.
     */
    constructor(
        context: Context,
        url: String?,
        onReady: (Bitmap?) -> Unit,
        key: String
    ) : this(context, url, onReady, key, 5)

    /**
     * Builds a mode 1 preview update; item goes into payload and panel into owner, the reverse of
     * the parameter order, to match the casts in that branch.
     */
    constructor(
        panel: FilePreviewPanel,
        item: FileModel,
        bitmap: Bitmap?,
        duration: String?
    ) : this(item, panel, bitmap, duration, 1)

    override fun run() {
        when (mode) {
            0 -> {
                val item = payload as FileModel
                val browserView = owner as FileBrowserView
                val imageView = second as ImageView
                val frame = third as FrameLayout
                val file = item.file
                // Decodes a 200 by 200 thumbnail; when this yields null nothing is cached or
                // posted, so the row keeps what it had.
                val bitmap = MediaUtils.decodeThumbnail(file, 200, 200)
                if (bitmap != null) {
                    val absolutePath = file.absolutePath
                    // The bitmap is cached under the absolute path before the view update is
                    // posted, so later lookups for the same file can reuse it.
                    MediaUtils.thumbnailCache.put(absolutePath, bitmap)
                    browserView.mainHandler.post(ImageTask(browserView, imageView, item, bitmap, frame, 0))
                }
            }
            1 -> {
                val panel = owner as FilePreviewPanel
                val item = payload as FileModel
                // Only apply results that still belong to the item shown in the panel
                if (panel.currentItem == item) {
                    val bitmap = second as Bitmap?
                    if (bitmap != null) {
                        val iconView = panel.iconView
                        FilePreviewPanel.configureIconView(iconView)
                        iconView.setImageBitmap(bitmap)
                    }
                    val duration = third as String?
                    if (duration != null) {
                        val durationView = panel.durationView
                        durationView.text = "视频时长: " + duration
                        durationView.visibility = View.VISIBLE
                    }
                }
            }
            2 -> {
                val previousIp = payload as String
                val activity = owner as LauncherActivity
                val displayedIp = second as String?
                val overlay = third as DeviceLockOverlay
                // previousIp is handed to fetchPublicIp, and the returned value decides both what
                // is shown and what is saved.
                val freshIp = NetworkAddresses.fetchPublicIp(previousIp)
                var ipValue = "未知"
                // Any non-blank result other than the dash placeholder is shown, even if it is not
                // a public IPv4; a blank or dash result falls back to the fixed unknown label.
                if (NetworkAddresses.isPublicIpv4(freshIp) || (freshIp.isNotBlank() && freshIp != "—")) {
                    ipValue = freshIp
                }
                // Saving is stricter than display: only a public IPv4 that differs from previousIp
                // is saved. Region, province, country and confidence are re-saved from their
                // stored values, so only the address changes.
                if (NetworkAddresses.isPublicIpv4(freshIp) && freshIp != previousIp) {
                    val preferences = activity.container.preferences
                    preferences.saveNetworkInfo(
                        freshIp,
                        preferences.getNetworkRegion(),
                        activity.container.preferences.getNetworkProvince(),
                        activity.container.preferences.getNetworkCountry(),
                        activity.container.preferences.launcherPrefs.getString("network_confidence", "") ?: ""
                    )
                }
                // The overlay is updated only when the value differs from what it shows, so
                // repeated refreshes with the same IP post nothing.
                if (ipValue != displayedIp) {
                    activity.runOnUiThread(TaskRunnable(overlay, 23, ipValue))
                }
            }
            3 -> {
                // Passes target's a and b, together with second and third, to owner's C on the
                // current thread.
                val target = payload as com.google.android.exoplayer2.source.i_2.a_2
                val index = target.a
                (owner as com.google.android.exoplayer2.source.i_2).C(
                    index,
                    target.b,
                    second as com.google.android.exoplayer2.source.LoadEventInfo,
                    third as com.google.android.exoplayer2.source.MediaLoadData
                )
            }
            4 -> run {
                val context = payload as Context
                val preferences = owner as DesktopConfigStore
                val lp = preferences.launcherPrefs
                @Suppress("UNCHECKED_CAST")
                var cachedList = second as List<RemoteScreensaverItem>
                @Suppress("UNCHECKED_CAST")
                val onResult = third as (List<RemoteScreensaverItem>) -> Unit
                // Every failure, from network errors to malformed JSON, is caught below and
                // ignored. onResult therefore runs only after a successful response that carries a
                // data object.
                try {
                    // A missing, empty or whitespace-only install channel becomes default, and the
                    // channel is URL-encoded before it goes into the query.
                    val channel = context.getSharedPreferences("xile_install_attribution", 0)
                        .getString("install_channel", null)
                        ?.trim()
                        ?.takeIf { it.isNotEmpty() }
                        ?: "default"
                    val encodedChannel = URLEncoder.encode(channel, "UTF-8")
                    val baseUrl = "http://api.launcher.example/".trimEnd('/')
                    // The stored version is used only when the clock position key also exists;
                    // otherwise version is 0.
                    val version = if (lp.contains("screensaver_clock_position")) {
                        lp.getLong("screensaver_config_version", 0L)
                    } else {
                        0L
                    }
                    // version is added to the query only when positive. For example, 12 appends
                    // &version=12, while 0 leaves the parameter out.
                    val url = if (version > 0L) {
                        "$baseUrl/api/v1/client/desktop/screensaver?channel=$encodedChannel&version=$version"
                    } else {
                        "$baseUrl/api/v1/client/desktop/screensaver?channel=$encodedChannel"
                    }
                    val requestBuilder = Request.Builder()
                    requestBuilder.url(url)
                    requestBuilder.get()
                    val request = requestBuilder.build()
                    // The HTTP client is created once and shared between fetches
                    val clientRef = ScreensaverManager.httpClientRef
                    // If two fetches race, compareAndSet keeps the client stored first and the
                    // other thread re-reads it, so every caller ends up sharing one instance.
                    var client = clientRef.get()
                    if (client == null) {
                        val builder = ClientBuilders.createClientBuilder(context, null, null)
                        builder.connectTimeout(5L, TimeUnit.SECONDS)
                        builder.readTimeout(8L, TimeUnit.SECONDS)
                        builder.retryOnConnectionFailure(true)
                        client = builder.build()
                        clientRef.compareAndSet(null, client)
                        client = clientRef.get() ?: client
                    }
                    // use closes the response on every path, including the early return for
                    // notModified.
                    client.newCall(request).execute().use { response ->
                        if (response.isSuccessful) {
                            val body = response.body?.string() ?: ""
                            val data = JSONObject(body).optJSONObject("data")
                            if (data != null) {
                                // A notModified reply returns before applyConfig, onResult and the
                                // listeners, so callers get no callback when nothing changed.
                                if (data.optBoolean("notModified", false)) {
                                    return@use
                                }
                                ScreensaverManager.applyCmsConfig(data, preferences)
                                val images = data.optJSONArray("images")
                                // The list is replaced and the raw JSON saved only when the images
                                // parse into a non-empty list; otherwise onResult receives the
                                // list the caller passed in.
                                if (images != null && images.length() > 0) {
                                    val parsed = ScreensaverManager.parseItems(images.toString())
                                    if (parsed.isNotEmpty()) {
                                        lp.edit().putString("screensaver_config_json", images.toString()).apply()
                                        cachedList = parsed
                                    }
                                }
                                onResult(cachedList)
                                // Each listener runs in its own runCatching, so one that throws
                                // does not stop the rest.
                                for (listener in ScreensaverManager.changeListeners) {
                                    runCatching { listener() }
                                }
                            }
                        }
                    }
                } catch (e: Throwable) {
                }
            }
            5 -> run {
                val context = payload as Context
                val bgUrl = owner as String?
                @Suppress("UNCHECKED_CAST")
                val onReady = second as (Bitmap?) -> Unit
                val key = third as String
                // Loads the image at 480 by 270. A null bitmap skips the blur and hands onReady
                // straight to WallpaperLoader.runOnMainThread, while a loaded bitmap goes to
                // BlurCache.requestBlur under key together with onReady.
                val bitmap = WallpaperImageLoader.loadBitmap(context, bgUrl.orEmpty(), 480, 270, true)
                if (bitmap == null) {
                    WallpaperLoader.runOnMainThread(onReady)
                } else {
                    BlurCache.requestBlur(key, bitmap, 20, 0, 0, onReady)
                }
            }
            6 -> run {
                @Suppress("UNCHECKED_CAST")
                val boostFinishedResult = payload as Ref.ObjectRef<BoostResult?>
                val result = owner as BoostResult
                val minimumFlightDone = second as Ref.BooleanRef
                val progressDialog = third as BoostProgressDialog
                // The result is always stored first; the dialog shows it now only if
                // minimumFlightDone is already set, otherwise the result is only recorded in the
                // ref.
                boostFinishedResult.element = result
                if (minimumFlightDone.element) {
                    progressDialog.showResult(result)
                }
            }
            7 -> run {
                val previousIp = payload as String
                val lp = owner as DesktopConfigStore
                val adapter = second as AboutUsScreen
                val fallbackVersion = third as String?
                val freshIp = NetworkAddresses.fetchPublicIp(previousIp)
                // Unlike the other IP modes, only a public IPv4 is shown here and anything else
                // becomes the dash placeholder. The screen update is posted whether or not the
                // value changed.
                val resolvedIp = if (NetworkAddresses.isPublicIpv4(freshIp)) freshIp else "—"
                val changed = NetworkAddresses.isPublicIpv4(freshIp) && freshIp != previousIp
                if (changed) {
                    lp.saveNetworkInfo(
                        freshIp,
                        lp.getNetworkRegion(),
                        lp.getNetworkProvince(),
                        lp.getNetworkCountry(),
                        lp.launcherPrefs.getString("network_confidence", "") ?: ""
                    )
                }
                Handler(Looper.getMainLooper()).post(
                    app.tasks.DispatchRunnable(adapter, fallbackVersion, resolvedIp, 15)
                )
            }
            else -> run {
                val previousIp = payload as String
                val lp = owner as DesktopConfigStore
                val expectedIp = second as String?
                val panel = third as DeviceInfoPanel
                try {
                    // Waits 350 ms before fetching; an interrupt only cuts the wait short, and the
                    // fetch still runs.
                    Thread.sleep(350)
                } catch (e: InterruptedException) {
                }
                val freshIp = NetworkAddresses.fetchPublicIp(previousIp)
                val ipValue = if (NetworkAddresses.isPublicIpv4(freshIp) || (freshIp.isNotBlank() && freshIp != "—")) {
                    freshIp
                } else {
                    "未知"
                }
                val changed = NetworkAddresses.isPublicIpv4(freshIp) && freshIp != previousIp
                if (changed) {
                    val prefs = lp.launcherPrefs
                    lp.saveNetworkInfo(
                        freshIp,
                        lp.getNetworkRegion(),
                        lp.getNetworkProvince(),
                        lp.getNetworkCountry(),
                        prefs.getString("network_confidence", "") ?: ""
                    )
                }
                // Posts to the panel's handler only when the value differs from expectedIp.
                if (ipValue != expectedIp) {
                    panel.mainHandler.post(
                        DispatchRunnable(
                            panel,
                            16,
                            ipValue
                        )
                    )
                }
            }
        }
    }
}
