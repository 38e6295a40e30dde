/*
 * Runs one of many small jobs, chosen by the integer kind, and reads that job's arguments by
 * casting first, second and third. Callers must pass the arguments in the order the matching
 * branch casts them, because nothing checks them against kind and a wrong order fails with
 * ClassCastException inside run. Some branches post follow-up work to a main-thread handler: kind
 * 7 posts kind 8, kind 6 posts a BitmapDeliveryTask, and kind 17 posts a UiDispatchTask. The
 * branches share state with other classes, such as BoostManager.running,
 * DesktopRefresher.refreshing, the rounded bitmap cache of CardImageLoader and SharedPreferences.
 */
package app.tasks

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import app.boost.BoostManager
import app.boost.BoostResult
import app.boost.overlay.BoostProgressDialog
import app.boost.overlay.IconLoader as CardImageLoader
import app.cloudpush.CloudPushTaskWorker
import app.desktop.DesktopRefresher
import app.desktop.LoadResult
import app.home.recommend.SwitchLambda
import app.iconloader.BitmapDeliveryTask
import app.iconloader.IconLoader
import app.install.AppDownloadCoordinator
import app.install.CatalogLoadTask
import app.launcher.AppRepository
import app.launcher.DesktopConfigStore
import app.player.MediaSourceHolder
import app.player.events.PlaybackEventCollector
import com.google.android.exoplayer2.source.MediaLoadData
import app.remoteimage.RemoteImageLoader
import app.screensaver.ScreensaverManager
import app.storage.model.FileModel
import app.ui.misc.BitmapShapes
import app.ui.misc.ToastHelper
import app.wallpaper.RemoteWallpaper
import app.wallpaper.WallpaperImageLoader
import app.wallpaper.WallpaperUtils
import com.google.common.collect.ImmutableList
import com.umeng.analytics.MobclickAgent
import com.sydavex.launcher.core.log.Logger
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.ui.common.RoundedImageView
import com.sydavex.launcher.ui.settings.SettingsMenuSync
import com.sydavex.launcher.ui.tools.filemanager.browser.FilePreviewPanel
import com.sydavex.launcher.ui.tools.filemanager.push.RemotePushManager
import java.io.File
import java.net.URLEncoder
import kotlin.jvm.internal.Ref
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/** Runnable whose work is selected by [kind]; the other values are its captured arguments. */
class DispatchTask(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int
) : Runnable {

    /**
     * Builds a kind 13 task, reordering the arguments so that context lands in first, prefs in
     * second and the callback in third, as case 13 casts them.
     */
    constructor(
        prefs: DesktopConfigStore,
        onResult: (List<RemoteWallpaper>) -> Unit,
        context: Context
    ) : this(context, prefs, onResult, 13)

    /**
     * Builds a kind 6 task whose argument order already matches the casts in case 6.
     */
    constructor(loader: IconLoader, item: AppItem, onResult: (Bitmap?) -> Unit) : this(loader, item, onResult, 6)

    override fun run() {
        // Any kind not listed here, including values above 17, runs the settings menu sync in the
        // else branch.
        when (kind) {
            0 -> {
                val panel = first as FilePreviewPanel
                val item = second as FileModel
                // The count is written only if the panel still shows the same item, so a count
                // that arrives after the user moved to another file is dropped.
                if (panel.currentItem == item) {
                    panel.sizeView.text = "包含项目: " + (third as Int) + " 项"
                }
            }

            1 -> {
                val mediaSourceHolder = first as MediaSourceHolder
                val periods =
                    (second as ImmutableList.Builder<com.google.android.exoplayer2.source.h_2.a_2>).build()
                val eventCollector = mediaSourceHolder.eventCollector
                val exoPlayerImpl = eventCollector.player
                val mediaQueueState = eventCollector.queueState
                mediaQueueState.periodQueue = ImmutableList.copyOf(periods)
                // With an empty list, the playing and reading periods keep their earlier values
                // and only the queue is replaced.
                if (!periods.isEmpty()) {
                    mediaQueueState.playingPeriod = periods.get(0)
                    mediaQueueState.readingPeriod = third as com.google.android.exoplayer2.source.h_2.a_2
                }
                // The current period is worked out only while it is unset, so an existing value is
                // never replaced here.
                if (mediaQueueState.currentPeriod == null) {
                    mediaQueueState.currentPeriod = PlaybackEventCollector.MediaQueueState.findCurrentPeriod(
                        exoPlayerImpl,
                        mediaQueueState.periodQueue,
                        mediaQueueState.playingPeriod,
                        mediaQueueState.period
                    )
                }
                mediaQueueState.updateTimelines(
                    exoPlayerImpl.playbackInfo.timeline
                )
            }

            2 -> {
                val worker = first as CloudPushTaskWorker
                val tmpFile = second as File
                val pushProgressBanner =
                    worker.progressBanner
                // A null banner skips only the banner update; the toasts, the player queueing and
                // onReceived still run.
                pushProgressBanner?.showReceived(tmpFile)
                val fileType = third as String
                val context = worker.context
                // The file type picks the handling: wallpaper only shows a toast, screensaver also
                // applies the file as the custom screensaver, and any other value queues the file
                // on the player if one exists.
                if (fileType == "wallpaper") {
                    ToastHelper.show(context, "壁纸推送成功，已存入「我的壁纸」！")
                } else if (fileType == "screensaver") {
                    val prefs = DesktopConfigStore(context)
                    ScreensaverManager.applyCustomFile(prefs, tmpFile)
                    ToastHelper.show(context, "屏保推送成功，已设为当前屏保！")
                } else {
                    val player = worker.player
                    player?.queueFile(tmpFile)
                }
                // onReceived is called for every file type after the type-specific handling.
                worker.onReceived.invoke(tmpFile)
            }

            3 -> {
                val context = second as Context
                // The captured values are passed in a different order from how they are stored:
                // prefs comes from third and the callback from first.
                RemotePushManager.syncEnabledState(
                    third as DesktopConfigStore,
                    first as (Boolean) -> Unit,
                    context
                )
            }

            4 -> {
                val event = second as String
                val stringParams = third as Map<String, Any>
                // Any failure in the analytics call is caught and logged as a warning, so it never
                // escapes run.
                runCatching {
                    MobclickAgent.onEventObject(null, event, stringParams)
                    if (Logger.isLoggable(1)) {
                        // The message is evaluated but not written anywhere
                        val message = runCatching {
                            "Umeng trackEvent -> event: $event, params: $stringParams"
                        }.getOrElse { "<log message evaluation failed: ${it.message}>" }
                    }
                }.exceptionOrNull()?.let { error ->
                    Logger.w("Umeng trackEvent error: $event", error)
                }
            }

            5 -> {
                val packageManager = third as PackageManager
                val toPreload = first as ArrayList<Pair<AppItem, ApplicationInfo>>
                val repository = second as AppRepository
                val loader = repository.iconLoader
                // Each icon is loaded in its own try block, so one failing package does not stop
                // the rest, and items that already have a cached icon are skipped.
                for (pair in toPreload) {
                    val item = pair.component1()
                    val info = pair.component2()
                    try {
                        if (loader.peekIcon(item) == null) {
                            loader.cacheDrawable(item, info.loadIcon(packageManager))
                        }
                    } catch (ignored: Throwable) {
                    }
                }
            }

            6 -> {
                val loader = first as IconLoader
                val item = second as AppItem
                val callback = third as (Bitmap?) -> Unit
                loader.cacheAppIcon(item)
                // The bitmap is read from the memory cache by item id after cacheAppIcon has run,
                // and it may be null, which the callback's nullable type accepts.
                val b = loader.peekIcon(item)
                // The callback is handed over through the main handler, so it runs on that
                // handler's thread and not on the one running this task.
                loader.mainHandler.post(
                    BitmapDeliveryTask(
                        callback,
                        b,
                        0
                    )
                )
            }

            7 -> {
                val plan = second as BoostManager.BoostPlan
                val manager = first as BoostManager
                val callback = third as (BoostResult) -> Unit
                // Any Throwable from runBoost releases the cleaner, requests a GC and yields a
                // fallback result; for example, a plan with 5 targets gives BoostResult(plan.type,
                // 5, 0, failure message).
                val result = try {
                    manager.runBoost(plan)
                } catch (ignored: Throwable) {
                    manager.cleaner.release()
                    System.gc()
                    BoostResult(
                        plan.type,
                        plan.targets.size,
                        0,
                        "加速没有完成，请稍后再试"
                    )
                }
                // Both normal and fallback results reach the callback through kind 8 on the
                // manager's main handler.
                manager.mainHandler.post(
                    DispatchTask(
                        manager,
                        callback,
                        result,
                        8
                    )
                )
            }

            8 -> {
                val manager = first as BoostManager
                val callback = second as (BoostResult) -> Unit
                val result = third as BoostResult
                // running is cleared before the callback, so a boost started from inside the
                // callback already sees it as false.
                manager.running.set(false)
                callback.invoke(result)
            }

            // Same as kind 8, except that the callback is a SwitchLambda.
            9 -> {
                val manager = first as BoostManager
                val callback = second as SwitchLambda
                val result = third as BoostResult
                manager.running.set(false)
                callback.invoke(result)
            }

            10 -> {
                val onComplete = first as (LoadResult) -> Unit
                val error = second as Throwable
                val refresher = third as DesktopRefresher
                val flag = refresher.refreshing
                // The finally block resets the refreshing flag even if onComplete throws, so later
                // refreshes are not blocked.
                try {
                    val failure = LoadResult.Failure(error)
                    onComplete.invoke(failure)
                } finally {
                    flag.set(false)
                }
            }

            11 -> {
                val context = first as Context
                // The app name is read from the Ref.ObjectRef at run time, so the toast uses
                // whatever value the holder has when the task runs.
                val appName = second as Ref.ObjectRef<String>
                val packageName = third as String
                ToastHelper.showWarning(context, "安装包与「" + appName.element + "」不是同一个应用")
                // The installing flag for the package is cleared after the mismatch warning is
                // shown.
                AppDownloadCoordinator.cancelPending(packageName)
            }

            12 -> {
                val source = first as com.google.android.exoplayer2.source.i_2.a_2
                val i_2 =
                    second as com.google.android.exoplayer2.source.i_2
                val mediaLoadData = third as MediaLoadData
                i_2.w(source.a, source.b, mediaLoadData)
            }

            13 -> {
                val context = first as Context
                val prefs = second as DesktopConfigStore
                val sharedPreferences = prefs.launcherPrefs
                val onComplete = third as (List<RemoteWallpaper>) -> Unit
                // Any Throwable in this block is swallowed, and run then ends without calling
                // onComplete.
                try {
                    val wallpaperList =
                        WallpaperUtils.loadCachedList(context)
                    // A null fetch result leaves the stored config unchanged and never calls
                    // onComplete.
                    if (wallpaperList != null) {
                        // first holds the config version as a Number and is widened to a long
                        // before it is stored.
                        val version = (wallpaperList.first as Number).toLong()
                        val rawList =
                            wallpaperList.second as List<RemoteWallpaper>
                        // The version and the JSON list are written in two separate apply() calls,
                        // and both writes are asynchronous.
                        sharedPreferences.edit().putLong("wallpaper_config_version", version).apply()
                        val jsonArray = JSONArray()
                        // Each wallpaper is stored as a JSON object with seven fields, in list
                        // order.
                        for (wallpaper in rawList) {
                            val jsonObject = JSONObject()
                            jsonObject.put("id", wallpaper.id)
                            jsonObject.put("title", wallpaper.title)
                            jsonObject.put("url", wallpaper.url)
                            jsonObject.put("previewUrl", wallpaper.previewUrl)
                            jsonObject.put("type", wallpaper.type)
                            jsonObject.put("mediaType", wallpaper.mediaType)
                            jsonObject.put("enabled", wallpaper.enabled)
                            jsonArray.put(jsonObject)
                        }
                        sharedPreferences.edit()
                            .putString("wallpaper_config_json", jsonArray.toString())
                            .apply()
                        // onComplete runs on the main handler with the full list, and the current
                        // wallpaper is checked only after that call has been posted.
                        WallpaperUtils.mainHandler.post {
                            onComplete.invoke(
                                rawList
                            )
                        }
                        // An empty list leaves the current wallpaper untouched.
                        if (rawList.isNotEmpty()) {
                            val current = prefs.getWallpaper()
                            val curScreen = WallpaperUtils.stripVideoPrefix(current)
                            // Only a current wallpaper that resolves to an http or https URL is
                            // checked against the list; local ones are kept as they are.
                            if (curScreen.startsWith("http://") || curScreen.startsWith("https://")) {
                                var matched: RemoteWallpaper? =
                                    null
                                for (w in rawList) {
                                    if (WallpaperUtils.isSameWallpaper(
                                            curScreen,
                                            w.url
                                        )
                                    ) {
                                        matched = w
                                        break
                                    }
                                }
                                // For a match, the matched URL is saved, with the "video:" prefix
                                // kept when the current wallpaper is a video; for example, a
                                // current video matching url U saves "video:U". Only image URLs
                                // are then cached.
                                if (matched != null) {
                                    val newUrl = matched.url
                                    val isVideo = WallpaperUtils.isVideoUrl(current)
                                    val newPath = if (isVideo) "video:$newUrl" else newUrl
                                    prefs.setWallpaper(newPath)
                                    if (!isVideo) {
                                        WallpaperUtils.setActiveWallpaper(context, newUrl)
                                    }
                                    return
                                }
                                // The current remote wallpaper is no longer listed
                                WallpaperUtils.clearIfNotFeatured(prefs, context, rawList, true)
                                return
                            }
                        }
                    }
                } catch (ignored: Throwable) {
                }
            }

            14 -> {
                val context = first as Context
                val url2 = second as String
                val file = third as File
                // A non-empty local copy of the image is reused instead of downloading it again.
                val local = RemoteImageLoader.getLocalPath(
                    context,
                    url2
                )
                if (local != null) {
                    val src = File(local)
                    if (src.isFile && src.length() > 0L) {
                        // A failed copy falls through to the network load below.
                        val copied = runCatching {
                            src.copyTo(
                                file,
                                true
                            )
                            WallpaperUtils.saveActiveSource(
                                context,
                                url2
                            )
                        }.isSuccess
                        if (copied) return
                    }
                }
                // With no usable local file, the image is loaded at a 1920 by 1080 request size,
                // and SaveBitmapCallback writes it to file.
                RemoteImageLoader.load(
                    context,
                    url2,
                    1920,
                    1080,
                    WallpaperUtils.SaveBitmapCallback(context, file, url2)
                )
            }

            15 -> {
                val roundedImageView = first as RoundedImageView
                val url = second as String
                // The view's tag is compared with url, so a view that has since been bound to
                // another URL is not overwritten.
                if (roundedImageView.getTag(2131362043) == url) {
                    val targetFile = third as File?
                    if (targetFile != null) {
                        WallpaperImageLoader.loadFileInto(
                            targetFile,
                            roundedImageView
                        )
                    }
                }
            }

            16 -> {
                val progressDialog = first as BoostProgressDialog
                val isFinished = second as Ref.BooleanRef
                val resultRef = third as Ref.ObjectRef<BoostResult?>
                // A closed dialog returns early and leaves isFinished unset.
                if (progressDialog.done) {
                    return
                }
                // The flag is set before the result is shown; a null result only sets the flag.
                isFinished.element = true
                val result = resultRef.element
                if (result != null) {
                    progressDialog.showResult(result)
                }
            }

            17 -> {
                val reflectionBitmap = first as Bitmap
                val imageView = second as RoundedImageView
                val t = third
                val cache = CardImageLoader.bitmapCache
                // The lookup is keyed by the source bitmap and locked on the cache, while the
                // shape is built outside the lock.
                var roundedBitmap: Bitmap? = synchronized(cache) { cache[reflectionBitmap] }
                if (roundedBitmap == null) {
                    val created =
                        BitmapShapes.createRoundedBitmap(reflectionBitmap, 32.0f, 248, 148)
                    // A new bitmap is cached only when createRoundedBitmap returns a different
                    // object from its input, here with radius 32 and size 248 by 148.
                    if (created !== reflectionBitmap) {
                        synchronized(cache) { cache[reflectionBitmap] = created }
                    }
                    roundedBitmap = created
                }
                // The rounded bitmap, the view and the pass-through value t go to the main handler
                // as DispatchRunnable kind 13.
                CardImageLoader.mainHandler.post(
                    DispatchRunnable(
                        roundedBitmap,
                        imageView,
                        t,
                        13
                    )
                )
            }

            else -> {
                val onFinished = second as (() -> Unit)?
                val context = first as Context
                val prefs = third as DesktopConfigStore
                try {
                    // The channel comes from the install attribution prefs and is trimmed; a
                    // missing or blank value becomes "default".
                    val channel = context.getSharedPreferences("xile_install_attribution", Context.MODE_PRIVATE)
                        .getString("install_channel", null)
                        ?.trim()
                        ?.takeIf { it.isNotEmpty() }
                        ?: "default"
                    // The channel is URL-encoded as UTF-8 before it is appended as a query
                    // parameter.
                    val url = "https://api.launcher.example/".trimEnd('/') +
                        "/api/v1/client/desktop/settings-menu?channel=" + URLEncoder.encode(channel, "UTF-8")
                    val request = Request.Builder()
                        .url(url)
                        .get()
                        .build()
                    // execute() blocks until the response arrives, so this branch must run off the
                    // main thread; use() closes the response afterwards.
                    SettingsMenuSync.getClient(context).newCall(request).execute().use { response ->
                        if (response.isSuccessful) {
                            // A missing body becomes an empty string, which makes JSONObject
                            // throw; the catch below absorbs that.
                            val body = response.body?.string() ?: ""
                            val data = JSONObject(body).optJSONObject("data")
                            // The prefs stay unchanged when data is missing or notModified is
                            // true.
                            if (data != null && !data.optBoolean("notModified", false)) {
                                SettingsMenuSync.applyMenuConfig(data, prefs)
                            }
                        }
                    }
                } catch (ignored: Throwable) {
                    if (Logger.isLoggable(3)) {
                        // The message is evaluated but not written anywhere
                        val message = runCatching { "Failed to sync desktop settings menu config" }
                            .getOrElse { "<log message evaluation failed: ${it.message}>" }
                    }
                } finally {
                    // In every outcome, onFinished is called and CatalogLoadTask(2) is posted to the
                    // main handler.
                    onFinished?.invoke()
                    SettingsMenuSync.mainHandler.post(CatalogLoadTask(2))
                }
            }
        }
    }
}
