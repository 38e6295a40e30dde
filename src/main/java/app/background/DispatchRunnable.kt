/*
 * Runs one of several small launcher jobs, chosen by the integer mode, with four untyped slots
 * that each branch casts to the types it needs. Modes 0, 2, 3, 5 and 6 change views or show
 * toasts, so they belong on the UI thread. Mode 1 builds a video thumbnail, mode 4 fetches remote
 * push configuration, mode 8 writes a wallpaper file, and the default branch loads and blurs a
 * wallpaper. Modes 1 and 4 pass their results back by posting another runnable to a main handler,
 * and the default branch passes its result through a blur callback. The preview modes check the
 * panel's current item when they run and drop results that are out of date.
 */
package app.background

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import app.desktop.DesktopTemplateMeta
import app.filebrowser.MediaUtils
import app.install.AppDownloadCoordinator
import app.launcher.DesktopConfigStore
import app.launcher.theme.LauncherThemeSpec
import app.network.ClientBuilders
import app.storage.model.FileModel
import app.tasks.DispatchTask
import app.tasks.UiUpdateRunnable
import app.ui.misc.BitmapViewCallback
import app.ui.misc.ToastHelper
import app.wallpaper.BlurCache
import app.wallpaper.VideoThumbnails
import app.wallpaper.WallpaperImageLoader
import app.wallpaper.WallpaperUtils
import com.google.android.exoplayer2.source.h_2
import com.google.android.exoplayer2.source.i_2
import com.sydavex.launcher.platform.packagemanager.ApkDownloadManager
import com.sydavex.launcher.ui.tools.ThemeScreen
import com.sydavex.launcher.ui.tools.filemanager.browser.FileBrowserView
import com.sydavex.launcher.ui.tools.filemanager.browser.FilePreviewPanel
import com.sydavex.launcher.ui.tools.filemanager.push.RemotePushManager
import java.io.File
import java.io.FileOutputStream
import kotlin.jvm.internal.Ref
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Every slot is Any? and is cast by mode inside run, so each caller must put the right types in
 * the right slots. A mismatch only shows up as a ClassCastException when run executes. Modes 0 to
 * 8 are handled explicitly, and any other value falls through to the wallpaper blur job.
 */
class DispatchRunnable(
    private val owner: Any?,
    private val value: Any?,
    private val data: Any?,
    private val extra: Any?,
    private val mode: Int,
) : Runnable {
    /**
     * Maps the image preview onto mode 3: resolution goes to value, item to data and bitmap to
     * extra, matching the casts in that branch.
     */
    constructor(panel: FilePreviewPanel, item: FileModel, bitmap: Bitmap?, resolution: String?) : this(panel, resolution, item, bitmap, 3)
    /**
     * Maps the wallpaper save onto mode 8, with the target file as owner, the source path as
     * value, the context as data and the bitmap to compress as extra.
     */
    constructor(file: File, context: Context, path: String?, bitmap: Bitmap?) : this(file, path, context, bitmap, 8)
    /**
     * Maps an install failure onto mode 6. The ref itself is kept rather than its current string,
     * so the label shown is whatever the ref holds when run executes.
     */
    constructor(message: String?, context: Context, label: Ref.ObjectRef<String>, packageName: String?) : this(context, message, label, packageName, 6)

    override fun run() {
        when (this.mode) {
            0 -> {
                val themeScreen = this.owner as ThemeScreen
                val canonical = this.value as String
                val spec = this.data as LauncherThemeSpec
                // The canonical name is stored as the active theme before the spec and the
                // optional template meta are applied to the screen.
                themeScreen.preferences.applyTemplate(canonical)
                themeScreen.selectTheme(spec, this.extra as DesktopTemplateMeta?)
            }

            1 -> {
                val themeScreen = this.owner as FileModel
                val themeSpec = this.value as FileBrowserView
                val meta = this.data as ImageView
                val extra = this.extra as FrameLayout
                // Here owner is the FileModel, value the browser view, data the ImageView and
                // extra the FrameLayout. A 200 by 200 thumbnail is built from the file's absolute
                // path. If that returns null, nothing is cached or posted; otherwise the bitmap is
                // cached under the same path and the view update is posted to the browser's main
                // handler.
                VideoThumbnails.createThumbnail(themeScreen.file.absolutePath, 200, 200)?.let {
                    MediaUtils.bitmapCache.put(themeScreen.file.absolutePath, it)
                    themeSpec.mainHandler.post(UiUpdateRunnable(themeSpec, meta, themeScreen, it, extra))
                }
            }

            2 -> {
                val panel = this.owner as FilePreviewPanel
                val fileModel = this.value as FileModel
                // The result is applied only if the panel still shows this same item when run
                // executes; otherwise it is dropped.
                if (panel.currentItem == fileModel) {
                    val value = this.data as Bitmap?
                    value?.let { bitmap -> panel.iconView.setImageBitmap(bitmap) }
                    // A null meta and a null version name both become an empty string, and the
                    // version row is then left untouched.
                    val versionName = (this.extra as MediaUtils.ApkMeta?)?.versionName?:""
                    if (versionName.isNotEmpty()) {
                        panel.versionView.text = "版本: $versionName"
                        panel.versionView.visibility = View.VISIBLE
                    }
                }
            }

            3 -> {
                val panel = this.owner as FilePreviewPanel
                val fileModel = this.data as FileModel
                // Same out-of-date check as mode 2. Here the icon view is configured before the
                // bitmap is set, and the bitmap and the resolution are each applied only when
                // non-null.
                if (panel.currentItem == fileModel) {
                    val bitmap = this.extra as Bitmap?
                    if (bitmap != null) {
                        val iconView = panel.iconView
                        FilePreviewPanel.Companion.configureIconView(iconView)
                        iconView.setImageBitmap(bitmap)
                    }
                    val value = this.value as String?
                    if (value != null) {
                        panel.versionView.text = "图片分辨率: $value"
                        panel.versionView.visibility = View.VISIBLE
                    }
                }
            }

            4 -> {
                val store = this.owner as DesktopConfigStore
                var client = this.value as OkHttpClient?
                val data = this.data as Context
                val param = this.extra as (Any?) -> Any?
                try {
                    val config = store.launcherPrefs
                    val version = config.getLong("remote_push_config_version", 0L)
                    // A stored version of 0 means none has been saved, so the query is left out; a
                    // stored 42 gives the suffix ?version=42.
                    val queryIndex = if (version > 0L) "?version=$version" else ""
                    // Trailing slashes are trimmed from the base before joining, so exactly one
                    // slash separates it from the path.
                    val uri = "${"https://api.launcher.example/".trimEnd('/')}/api/v1/client/desktop/remote-push$queryIndex"
                    val request = Request.Builder().url(uri).get().build()
                    // When no client is passed in, the shared client is reused, and a new one is
                    // built and published only while the shared slot is empty.
                    if (client == null) {
                        val sharedClient = RemotePushManager.sharedClient
                        client = sharedClient.get()
                        if (client == null) {
                            val created = ClientBuilders.createClientBuilder(data, null, null).build()
                            // 并发创建时以最先写入的共享实例为准
                            while (!sharedClient.compareAndSet(null, created) && sharedClient.get() == null) {
                            }
                            client = sharedClient.get() ?: created
                        }
                    }
                    // use closes the response on every path, including when parsing the body
                    // throws.
                    client.newCall(request).execute().use { response ->
                        if (response.isSuccessful) {
                            RemotePushManager.cachedEnabled = true
                            val body = response.body
                            val stringValue = body?.string()
                            if (stringValue != null && !stringValue.isBlank()) {
                                val jsonObject = JSONObject(stringValue).optJSONObject("data")
                                // notModified 表示服务端配置未变化，保留本地缓存
                                if (jsonObject != null && !jsonObject.optBoolean("notModified", false)) {
                                    store.launcherPrefs.edit().putLong("remote_push_config_version", jsonObject.optLong("version", version)).apply()
                                    store.launcherPrefs.edit().putString("remote_push_config_json", jsonObject.toString()).apply()
                                }
                            }
                        } else {
                            RemotePushManager.cachedEnabled = false
                        }
                    }
                } catch (error: Throwable) {
                    // Network errors, JSON parse errors and any other throwable turn remote push
                    // off, the same as an unsuccessful response.
                    RemotePushManager.cachedEnabled = false
                } finally {
                    // Runs whether the fetch succeeded, failed or threw, so the callback always
                    // gets a follow-up task on the main handler with the context and store.
                    RemotePushManager.mainHandler.post(DispatchTask(param, data, store, 3))
                }
            }

            5 -> {
                val reason = this.owner as ApkDownloadManager.FailureReason
                val value = this.value as String
                val data = this.data as Context
                val packageName = this.extra as String
                // Only MD5_MISMATCH gets the checksum message; every other reason gets the
                // download message. In both cases the package's callback is then invoked with
                // false.
                val message = when (reason) {
                    ApkDownloadManager.FailureReason.MD5_MISMATCH -> "$value 安装包校验失败，请重试"
                    else -> "$value 下载失败，请检查网络"
                }
                ToastHelper.showError(data, message)
                AppDownloadCoordinator.invokeCallback(packageName, false)
            }

            6 -> {
                val context = this.owner as Context
                val data = this.data as Ref.ObjectRef<String>
                val value = this.extra as String
                // A null or blank message falls back to the ref's current label followed by the
                // install-failure suffix.
                val message = (this.value as String?).takeIf { it != null && !it.isBlank() } ?: "${data.element} 安装失败"
                ToastHelper.showError(context, message)
                AppDownloadCoordinator.invokeCallback(value, false)
            }

            7 -> {
                // The index is read from owner's field a. Then value is called through u with that
                // index, data and extra, and data and extra may be null.
                val index = (this.owner as i_2.a_2).a
                val listener = this.value
                val loadData = this.extra as com.google.android.exoplayer2.source.MediaLoadData?
                (listener as i_2).u(index, this.data as h_2.a_2?, loadData)
            }

            8 -> {
                val file = this.owner as File
                val s = this.data as Context
                val path = this.value as String?
                // 先写入临时文件，成功后再替换目标文件
                runCatching {
                    // The bitmap is written as WebP at quality 90 into a temporary file in the
                    // target's parent directory, so the target is replaced only after the whole
                    // image has been written.
                    val tempFile = File(file.parentFile, "active_wallpaper.webp.tmp")
                    FileOutputStream(tempFile).use { output ->
                        (this.extra as Bitmap).compress(
                            Bitmap.CompressFormat.WEBP,
                            90,
                            output
                        )
                    }
                    // The active source path is saved only when the rename succeeds. Any exception
                    // in this block is swallowed by runCatching, which also skips that save.
                    if (tempFile.renameTo(file)) {
                        WallpaperUtils.saveActiveSource(s, path.orEmpty())
                    }
                }
            }

            else -> {
                val context = this.owner as Context
                val charSequence = this.value as String
                val str = this.data as String
                val imageView = this.extra as ImageView
                // Loads the wallpaper at 480 by 270, then asks the blur cache to blur it under the
                // key held in data and deliver the result to the image view. A null load skips the
                // blur.
                val loadBitmap = WallpaperImageLoader.loadBitmap(context, charSequence, 480, 270, true)
                loadBitmap?.let { bitmap ->
                    BlurCache.requestBlur(str, bitmap, onResult = BitmapViewCallback(imageView, 2))
                }
            }
        }
    }
}
