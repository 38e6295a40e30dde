/*
 * Runs one of six jobs, picked by mode, with the five untyped fields cast differently in each:
 * binding a file-browser thumbnail, registering a push session over HTTP, choosing a wallpaper
 * from a cached list, decoding a toolbar icon, binding that icon, and relaying out top-bar outline
 * frames. Mode 3 decodes a bitmap and posts a new mode 4 task to the ImageView, so decoding and
 * binding form a two-step chain. Each field's meaning depends on mode, so a task built with a
 * mismatched mode fails with ClassCastException inside run.
 */
package app.tasks

import android.content.Context
import android.graphics.Bitmap
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.desktop.DesktopBrandConfig
import app.home.recommend.LoadCallback
import app.home.recommend.MultiActionLambda
import app.launcher.DesktopConfigStore
import app.network.ClientBuilders
import app.wifi.connection.NetworkAddresses
import app.remoteimage.RemoteImageLoader
import app.storage.model.FileModel
import app.ui.misc.DrawableCache
import app.ui.misc.setClipToOutlineCompat
import app.wallpaper.CallbackRunnable
import app.wallpaper.FileOpener2
import app.wallpaper.WallpaperUtils
import app.boost.overlay.ThumbnailDecoder
import app.boost.overlay.ToolbarLayoutUpdater
import com.sydavex.launcher.app.LauncherApplication
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import com.sydavex.launcher.ui.home.HomeTopBar
import com.sydavex.launcher.ui.tools.filemanager.browser.FileBrowserView
import com.sydavex.launcher.ui.tools.filemanager.push.RemotePushCardView
import java.io.File
import java.util.ArrayList
import kotlin.jvm.internal.Ref
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class ImageTask(
    @JvmField val subject: Any?,
    @JvmField val target: Any?,
    @JvmField val payload: Any?,
    @JvmField val extra: Any?,
    @JvmField val holder: Any?,
    @JvmField val mode: Int
) : Runnable {
    /**
     * Builds a mode 4 task; the argument order differs from the primary constructor: the bitmap
     * becomes extra and the ToolbarLayoutUpdater becomes payload, which is how mode 4 reads them
     * back.
     */
    internal constructor(
        target: ImageView,
        subject: Any?,
        extra: Bitmap?,
        payload: ToolbarLayoutUpdater?,
        holder: DesktopBrandConfig
    ) : this(subject, target, payload, extra, holder, 4)

    override fun run() {
        when (mode) {
            // File browser thumbnail runnable
            0 -> {
                val item = subject as FileBrowserView
                val imageView = target as ImageView
                val fileModel = payload as FileModel
                val bitmap = extra as Bitmap?
                val wrapper = holder as FrameLayout
                // Binds only while the browser is still attached and the view's tag still equals
                // this file's absolute path, so a view re-tagged for another file never receives a
                // late bitmap.
                if (!item.browserDetached && imageView.tag == fileModel.file.absolutePath) {
                    // Removes padding and the wrapper background so the bitmap fills the frame,
                    // clipped to the wrapper's outline.
                    imageView.setPadding(0, 0, 0, 0)
                    imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                    imageView.setImageBitmap(bitmap)
                    wrapper.setClipToOutlineCompat(true)
                    wrapper.background = null
                }
            }
            // Push session registration runnable
            1 -> {
                val ctx = subject as Context
                val deviceId = target as String
                val deviceSn = payload as String
                val pushCode = extra as String

                // Any exception while resolving identity or building the request ends the task
                // silently, with nothing sent.
                val request = try {
                    val identity = (ctx.applicationContext as? LauncherApplication)
                        ?.container?.itemRepository?.getIdentity()
                    // Blank arguments fall back to the stored identity, then to empty strings; the
                    // push code is derived from the final id and serial, so it always matches the
                    // values actually sent.
                    val finalDeviceId = deviceId.ifBlank { identity?.deviceId ?: "" }
                    val finalDeviceSn = deviceSn.ifBlank { identity?.deviceSn ?: "" }
                    val finalPushCode = pushCode.ifBlank {
                        RemotePushCardView.generatePushCode(finalDeviceId, finalDeviceSn)
                    }
                    val localIp = NetworkAddresses.getIpAddress(ctx)
                    // A dash or blank address is replaced with the loopback address, so lanIp is
                    // never empty.
                    val finalIp = if (localIp == "—" || localIp.isBlank()) "127.0.0.1" else localIp
                    val payloadJson = JSONObject().apply {
                        put("deviceId", finalDeviceId)
                        put("deviceSn", finalDeviceSn)
                        put("pushCode", finalPushCode)
                        put("lanIp", finalIp)
                        put("lanPort", 9999)
                        put("deviceName", "Demo TV")
                    }
                    val body = payloadJson.toString().toRequestBody(
                        "application/json; charset=utf-8".toMediaType()
                    )
                    val url = "http://api.launcher.example/".trimEnd('/') + "/api/v1/client/device/push-session"
                    Request.Builder().url(url).method("POST", body).build()
                } catch (_: Throwable) {
                    return
                }

                // Client choice order: the client in holder, then the shared one in clientRef,
                // then a newly built one.
                val client = holder as OkHttpClient?
                try {
                    // holder может содержать готовый клиент, иначе лениво создаём общий.
                    val now: OkHttpClient = client
                        ?: RemotePushCardView.clientRef.get()
                        ?: run {
                            ClientBuilders.createClientBuilder(ctx, null, null).build().let { c ->
                                while (!RemotePushCardView.clientRef.compareAndSet(null, c)) {
                                    if (RemotePushCardView.clientRef.get() != null) break
                                }
                                RemotePushCardView.clientRef.get() ?: c
                            }
                        }
                    // The result is closed at once and any exception is swallowed, so this mode
                    // reports no outcome.
                    now.newCall(request).execute().close()
                } catch (_: Throwable) { }
            }
            // Wallpaper download runnable
            2 -> {
                val main = WallpaperUtils.mainHandler
                val ctx = subject as Context
                val url = target as String
                val expected = payload as String?
                val cfg = extra as DesktopConfigStore
                val cb = holder as LoadCallback
                try {
                    // Works only from the cached wallpaper list; a missing or empty list, no
                    // matching entry, or any exception all fall through to the FileOpener2(1,
                    // cb) post at the end.
                    val cached = WallpaperUtils.loadCachedList(ctx)
                    if (cached != null && cached.second.isNotEmpty()) {
                        val entry = cached.second.firstOrNull { item ->
                            WallpaperUtils.isSameWallpaper(url, item.url)
                        }
                        if (entry != null) {
                            val target = entry.url
                            // Treated as video if the requested url, the entry's mediaType or the
                            // entry url says so; video is persisted with a prefix, e.g. entry url
                            // U is stored as video:U.
                            val isVid = WallpaperUtils.isVideoUrl(url) ||
                                    entry.mediaType.equals("video", ignoreCase = true) ||
                                    WallpaperUtils.isVideoUrl(target)
                            val persisted = if (isVid) "video:$target" else target
                            // A still image already equal to expected needs no change: the
                            // callback gets code 2 and the config is not touched.
                            if (!isVid && target == expected) {
                                main.post(CallbackRunnable(cb, 2))
                                return
                            }
                            // The config is updated before either branch starts any loading.
                            cfg.setWallpaper(persisted)
                            if (isVid) {
                                // Video is resolved asynchronously and the callback gets 0 right
                                // away, without waiting for the resolve.
                                WallpaperUtils.resolveAsync(ctx, persisted, null)
                                main.post(CallbackRunnable(cb, 0))
                                return
                            } else {
                                // Images become active and are fetched at 1920x1080; completion
                                // goes through MultiActionLambda(4, cb) rather than a direct post.
                                WallpaperUtils.setActiveWallpaper(ctx, target)
                                RemoteImageLoader.load(
                                    ctx, target, 1920, 1080,
                                    MultiActionLambda(4, cb)::invoke
                                )
                                return
                            }
                        } else {
                            // No entry matches the requested url: the cached list goes to
                            // clearIfNotFeatured, then control falls through to the final post.
                            WallpaperUtils.clearIfNotFeatured(cfg, ctx, cached.second, false)
                        }
                    }
                } catch (_: Throwable) { }
                // Reached on every path that did not return early.
                main.post(FileOpener2(1, cb))
            }
            // Thumbnail load runnable
            3 -> {
                val imageView = target as ImageView
                val key = payload
                val profile = holder as DesktopBrandConfig
                val file = subject as File
                // Decodes on whichever thread runs this task, then posts a mode 4 task to the view
                // so binding runs on the view's thread; the key travels along for the tag check
                // there.
                val bmp = DrawableCache.decodeCached(file, ThumbnailDecoder)
                val real = extra as ToolbarLayoutUpdater?
                imageView.post(ImageTask(imageView, key, bmp, real, profile))
            }
            // Image set runnable
            4 -> {
                val imageView = target as ImageView
                val key = subject
                val profile = holder as DesktopBrandConfig
                // Reference equality with the tag drops results for a view rebound to a different
                // key while decoding ran.
                if (imageView.tag === key) {
                    val realDrawable = payload as ToolbarLayoutUpdater
                    val bmp = extra as Bitmap?
                    if (bmp != null && !bmp.isRecycled) {
                        HomeTopBar.bindCachedBitmap(imageView, key, realDrawable, bmp)
                    } else {
                        HomeTopBar.loadIcon(imageView, key, profile, realDrawable)
                    }
                }
            }
            // Outline layout runnable
            else -> {
                // Every mode other than 0 to 4 lands here.
                val frames = subject as ArrayList<FocusOutlineFrame>
                val labels = target as ArrayList<TextView>
                val params = payload as Ref.IntRef
                val edges = extra as IntArray
                val maxWidth = holder as Ref.IntRef
                // Nothing is collapsed or laid out while any frame has focus or is flagged
                // snapIncomingFocus.
                val busy = frames.any { it.hasFocus() || it.snapIncomingFocus }
                if (busy) return
                for (frame in frames) {
                    // Collapses only expanded frames with no focus on themselves or their
                    // children.
                    if (!frame.isFocused && !frame.hasFocus() && frame.isFocusAnimating()) {
                        frame.animateFocus(false, true)
                    }
                }
                // Runs after the collapse loop, so the layout sees the collapsed state.
                HomeTopBar.layoutTopBarFrames(frames, labels, params.element, edges, maxWidth.element, null, true)
            }
        }
    }
}
