/*
 * Runs one of many small jobs picked by an integer kind, using three untyped slots (payload, owner
 * and extra) that each branch casts to the types it needs. Most branches do slow work on the
 * calling thread, such as loading icons, polling push tasks, checking a PIN or running a desktop
 * refresh that waits on several sources, and then post a follow-up task with the result to a
 * main-thread Handler. Kinds 5 and 6 work as a pair: kind 5 builds a kind-6 instance and posts it,
 * so the completion callback runs on the main looper and the manager's refreshing flag is cleared
 * there. Every slot is cast without a check, so each constructor call must pass the slot order and
 * kind its branch expects, or run throws ClassCastException.
 */
package app.tasks

import app.cloudpush.BannerRetryTask
import app.cloudpush.CloudPushTaskWorker
import app.boost.BoostManager
import app.boost.BoostPreparation
import app.desktop.BooleanResultCallback
import app.desktop.DesktopRefresher
import app.desktop.LoadResult
import app.desktop.ResultIgnoringLambda
import app.desktop.ResultSinkLambda
import app.background.ThemeDispatchLambda
import app.device.identity.DeviceIdentity
import app.filebrowser.MediaUtils
import app.home.recommend.MultiActionLambda
import app.home.recommend.TaskRunnable2
import app.iconloader.BitmapResultTask
import app.iconloader.IconLoader
import app.iconloader.BitmapDeliveryTask
import app.jank.PushServer
import app.launcher.DesktopConfigStore
import app.launcher.callbacks.AppContainer
import app.launcher.callbacks.LauncherResultCallback
import app.launcher.callbacks.WeatherCitySyncTask
import app.lockscreen.DeviceLockController
import app.screensaver.ScreensaverManager
import app.settings.DeviceInfoTask
import app.storage.model.FileModel
import app.ui.misc.ToastHelper
import app.wallpaper.FileOpener2
import app.wallpaper.BlurCache
import app.wallpaper.WallpaperImageLoader
import app.wallpaper.WallpaperUtils
import app.wifi.connection.NetworkAddresses

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent

import androidx.emoji2.text.loader.EmojiCompatInitializer

import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.core.log.Logger
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.ui.common.RoundedImageView
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import com.sydavex.launcher.ui.home.HomeScreen
import com.sydavex.launcher.ui.settings.AboutUsScreen
import com.sydavex.launcher.ui.settings.DeviceInfoPanel
import com.sydavex.launcher.ui.settings.SettingsMenuSync
import com.sydavex.launcher.ui.tools.filemanager.browser.FilePreviewPanel

import java.io.File
import java.net.URLEncoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean


import org.json.JSONArray
import org.json.JSONObject

/**
 * The slot order is taskKind, payload, owner, extra. The secondary constructors only reorder their
 * arguments into it, so callers can pass values in the order that suits them.
 */
class DispatchRunnable(
    val taskKind: Int,
    val payload: Any?,
    val owner: Any?,
    val extra: Any?
) : Runnable {

    /**
     * Fixes the kind at 3 so an icon request always reaches the branch that casts payload to a
     * package name, owner to the loader and extra to the callback.
     */
    constructor(
        loader: IconLoader,
        packageName: String,
        callback: (Bitmap?) -> Unit
    ) : this(3, packageName, loader, callback)

    /**
     * Puts the key-event callback into owner. The kind passed must name a branch whose owner cast
     * accepts that object's actual type.
     */
    constructor(
        callback: KeyEvent.Callback,
        payload: String,
        extra: String,
        taskKind: Int
    ) : this(taskKind, payload, callback, extra)

    /**
     * Takes arguments as owner, extra, payload, kind. Kind 5 uses this form to build kind 6 from
     * onComplete, the result and the manager, because onComplete is not a String and so this
     * overload is chosen.
     */
    constructor(
        owner: Any?,
        extra: Any?,
        payload: Any?,
        taskKind: Int
    ) : this(taskKind, payload, owner, extra)

    /**
     * Chosen when the first argument is a String, such as a type or model name, which becomes
     * payload.
     */
    constructor(
        payload: String,
        owner: Any?,
        extra: Any?,
        taskKind: Int
    ) : this(taskKind, payload, owner, extra)

    override fun run() {
        when (taskKind) {
            // Decodes the APK icon at 260 pixels and reads metadata cached under the payload key,
            // then hands both to the panel's main Handler. The metadata is null when nothing is
            // cached under that key.
            0 -> {
                val panel = owner as FilePreviewPanel
                val file = extra as FileModel
                val iconBitmap = MediaUtils.getApkIcon(panel.context, file.file, 260)
                val meta = MediaUtils.apkMetaCache[payload as String]
                panel.mainHandler.post(app.background.DispatchRunnable(panel, file, iconBitmap, meta, 2))
            }
            1 -> {
                val clientId = payload as String
                val sn = owner as String
                val worker = extra as CloudPushTaskWorker
                val client = worker.httpClient
                val mainH = worker.mainHandler

                // Both identifiers are URL-encoded so spaces or & inside them cannot break the
                // query string.
                try {
                    val encodedClientId = URLEncoder.encode(clientId, "UTF-8")
                    val encodedSn = URLEncoder.encode(sn, "UTF-8")
                    // trimEnd('/') leaves exactly one slash between the base address and the path,
                    // even though the base ends in one.
                    val pollUrl = "${"https://api.launcher.example/".trimEnd('/')}/api/v1/client/device/push-tasks" +
                            "?deviceId=$encodedClientId&deviceSn=$encodedSn"

                    val req = okhttp3.Request.Builder().url(pollUrl).get().build()

                    // use closes the response on every path, including the early return for an
                    // empty body.
                    client.newCall(req).execute().use { r ->
                        if (r.isSuccessful) {
                            val body = r.body?.string()
                            // A null or blank body ends the poll before parsing, because
                            // JSONObject would throw on it.
                            if (body.isNullOrBlank()) return@use

                            val data = JSONObject(body).optJSONObject("data")
                            val tasks: JSONArray? = data?.optJSONArray("tasks")
                            // A missing data object, a missing tasks array and an empty array all
                            // mean there is nothing to process.
                            if (tasks != null && tasks.length() > 0) {
                                Logger.i("CloudPushTaskWorker", "Found ${tasks.length()} pending push task(s)")
                                for (i in 0 until tasks.length()) {
                                    // Array entries that are not JSON objects are skipped, and the
                                    // remaining tasks still run.
                                    val task = tasks.optJSONObject(i) ?: continue
                                    worker.processPushTask(task)
                                }
                            }
                        } else {
                            Logger.w("CloudPushTaskWorker", "Poll push tasks failed with code: ${r.code}")
                        }
                    }
                } catch (t: Throwable) {
                    Logger.e("CloudPushTaskWorker", "Poll push tasks error", t)
                } finally {
                    // Whether the request succeeds, fails or throws, paused is reset and the
                    // follow-up task is posted.
                    worker.paused = false
                    mainH.post(BannerRetryTask(worker, 1))
                }
            }
            // Builds the card bitmap for the item on this thread and posts it to the callback held
            // in payload; no card posts nothing.
            2 -> {
                val repo = owner as IconLoader
                val appItem = extra as AppItem
                @Suppress("UNCHECKED_CAST")
                val tag = payload as (Bitmap) -> Unit
                val bitmap = repo.buildCard(appItem)
                if (bitmap != null) repo.mainHandler.post(BitmapResultTask(tag, bitmap, 0))
            }
            // Looks up the package's icon, then posts the callback with it on the loader's main
            // Handler. The callback's type allows a null bitmap.
            3 -> {
                val loader = owner as IconLoader
                val packageName = payload as String
                @Suppress("UNCHECKED_CAST")
                val callback = extra as Function1<Bitmap?, Unit>
                val bitmap = loader.getIconForPackage(packageName)
                loader.mainHandler.post(BitmapDeliveryTask(callback, bitmap, 0))
            }
            // scanning is cleared before onReady runs, so any check of scanning made from inside
            // onReady already sees false. No thread hop happens here.
            4 -> {
                val manager = owner as BoostManager
                @Suppress("UNCHECKED_CAST")
                val onReady = extra as Function1<BoostPreparation, Unit>
                val prepared = payload as BoostPreparation
                manager.scanning.set(false)
                onReady(prepared)
            }
            5 -> {
                val manager = owner as DesktopRefresher
                val appContext = manager.appContext
                val weatherRepo = manager.weatherRepository
                @Suppress("UNCHECKED_CAST")
                val onSuccess = extra as Function0<Unit>
                @Suppress("UNCHECKED_CAST")
                val onComplete = payload as Function1<LoadResult, Unit>

                // Log messages are only evaluated under the level check; none of them is emitted
                if (Logger.isLoggable(2)) runCatching { "Starting desktop content & theme refresh flow..." }
                // Completion is posted through a Handler on the main looper, so onComplete never
                // runs on this worker thread.
                val mainHandler = Handler(Looper.getMainLooper())

                try {
                    // The icon cache is cleared before any sync starts, so later loads do not
                    // reuse old bitmaps.
                    manager.iconLoader.clearCache()

                    val preferences = manager.preferences
                    val viewModel = manager.viewModel
                    // There is one count each for home sync and the marquee thread, plus one each
                    // for preferences and viewModel when they are present. With both present the
                    // count is 4, and with neither it is 2. The count must equal the number of
                    // holders given the latch below, because await returns early only when it
                    // reaches zero.
                    val baseCount = if (preferences != null) 3 else 2
                    val count = if (viewModel != null) baseCount + 1 else baseCount
                    val latch = CountDownLatch(count)

                    // Set by the home and marquee callbacks and read after await, even when await
                    // timed out.
                    val homeSuccess = AtomicBoolean(false)
                    val marqueeResult = AtomicBoolean(false)

                    manager.desktopHomeSync.requestFetch(
                        BooleanResultCallback(homeSuccess, mainHandler, latch, onSuccess)
                    )

                    // The weather, blocked-app, settings, screensaver and wallpaper refreshes are
                    // not given the latch, so the computed result neither waits for them nor
                    // reflects them.
                    weatherRepo.requestSync()
                    manager.blockedAppsSync.refresh(true)

                    // One config store is shared by the three loaders below.
                    val desktopConfigStore = DesktopConfigStore(appContext)

                    SettingsMenuSync.refreshAsync(desktopConfigStore, appContext)
                    ScreensaverManager.loadConfigAsync(desktopConfigStore, ResultIgnoringLambda.listSink, appContext)
                    WallpaperUtils.loadFeatured(desktopConfigStore, ResultSinkLambda.listSink, appContext)

                    val appCtx = manager.desktopMarqueeSync
                    val marqueeCallback = LauncherResultCallback(marqueeResult, 2, latch)
                    // A daemon thread does not hold the JVM open. The latch timeout limits how
                    // long this branch waits for it.
                    val marqueeThread = Thread(app.iconloader.DispatchRunnable(appCtx, 4, marqueeCallback), "launcher-desktop-marquee-force")
                    marqueeThread.isDaemon = true
                    marqueeThread.start()

                    if (preferences != null) {
                        val dispatchRunnable = ThemeDispatchLambda(5, latch)
                        preferences.executor.execute(TaskRunnable2(preferences, 24, dispatchRunnable))
                    }
                    if (viewModel != null) {
                        val keymapSyncLambda = MultiActionLambda(3, latch)
                        viewModel.executor.execute(TaskRunnable2(viewModel, keymapSyncLambda))
                    }

                    // Blocks up to 15 seconds and returns true only if every holder counted down
                    // in time.
                    val completedInTime = latch.await(15000L, TimeUnit.MILLISECONDS)

                    val isHomeSuccess = homeSuccess.get()
                    val isMarqueeSuccess = marqueeResult.get()

                    // Either success flag lets a timed-out run still report something. Home true
                    // after a timeout gives Idle. Only marquee true gives Loading. All holders
                    // finishing with both flags false gives Failure(null). A timeout with both
                    // flags false gives Empty.
                    val result = when {
                        completedInTime || isHomeSuccess || isMarqueeSuccess -> when {
                            isHomeSuccess && isMarqueeSuccess -> LoadResult.Idle
                            isHomeSuccess -> LoadResult.Idle
                            isMarqueeSuccess -> LoadResult.Loading
                            else -> LoadResult.Failure(null)
                        }
                        else -> {
                            if (Logger.isLoggable(3)) runCatching { "Desktop core syncs timed out after 15000ms" }
                            LoadResult.Empty
                        }
                    }

                    if (Logger.isLoggable(2)) runCatching { "Desktop refresh sync finished: result=$result, homeSuccess=$isHomeSuccess, marqueeSuccess=$isMarqueeSuccess, completedInTime=$completedInTime" }
                    // In the resulting kind 6, onComplete becomes owner, result becomes extra and
                    // the manager becomes payload.
                    mainHandler.post(DispatchRunnable(onComplete, result, manager, 6))
                } catch (t: Throwable) {
                    // Any throwable from the steps above, including an interrupt during await,
                    // skips the normal result, and the throwable is posted instead.
                    if (Logger.isLoggable(4)) runCatching { "Unexpected error during desktop refresh orchestration" }
                    mainHandler.post(DispatchTask(onComplete, t, manager, 10))
                }
            }
            6 -> {
                @Suppress("UNCHECKED_CAST")
                val onComplete = owner as Function1<LoadResult, Unit>
                val result = extra as LoadResult
                val manager = payload as DesktopRefresher
                // The finally clears refreshing even if onComplete throws, so a failing callback
                // cannot leave the flag set.
                try {
                    onComplete(result)
                } finally {
                    manager.refreshing.set(false)
                }
            }
            7 -> {
                val initializer = owner as EmojiCompatInitializer.b_2
                val dispatcher = extra as androidx.emoji2.text.d_2.g_2
                val executor = payload as ThreadPoolExecutor
                try {
                    // A null configuration is turned into an exception so that it takes the same
                    // failure path as any other error.
                    val config = androidx.emoji2.text.b_2.a(initializer.a)
                        ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
                    val fontClient = config.a as androidx.emoji2.text.i_2.b_2
                    // The executor is stored while holding the client's lock object, so the write
                    // happens under that lock.
                    synchronized(fontClient.d) { fontClient.f = executor }
                    config.a.a(androidx.emoji2.text.e_2(dispatcher, executor))
                } catch (t: Throwable) {
                    // On any failure the dispatcher receives the throwable and the executor is
                    // shut down. The executor is only handed to the load on the success path.
                    dispatcher.a(t)
                    executor.shutdown()
                }
            }
            8 -> {
                val controller = owner as DeviceLockController
                val callback = extra as LauncherResultCallback
                val password = payload as String
                val appContext = controller.appContext

                // Without a network the PIN is never sent, and the callback is answered through
                // TaskRunnable instead.
                if (!NetworkAddresses.isNetworkConnected(appContext)) {
                    controller.mainHandler.post(TaskRunnable(19, callback))
                    return
                }

                // trim drops surrounding whitespace first. Any exception from the API counts as a
                // failed check.
                val unlocked = runCatching { controller.api.verifyPin(password.trim()) }.getOrDefault(false)
                // Lock state changes only on success. The callback receives unlocked either way,
                // so a wrong PIN leaves bypassed and cachedLocked as they were.
                if (unlocked) {
                    controller.bypassed = true
                    controller.cachedLocked = false
                    controller.updateLockState(false, false)
                }
                controller.mainHandler.post(WeatherCitySyncTask(2, callback, unlocked))
            }
            9 -> {
                val type = payload as String
                val activity = owner as Context
                val file = extra as File
                val isWallpaper = type == "wallpaper"

                // When PushServer has listeners, the wallpaper and generic-file toasts are
                // skipped.
                val hasUI = PushServer.listeners.isNotEmpty()

                if (isWallpaper) {
                    runCatching {
                        if (!hasUI) {
                            ToastHelper.showError(activity, "壁纸推送成功，已存入「我的壁纸」！")
                        }
                    }
                } else if (type == "screensaver") {
                    // The screensaver branch applies the file and shows a toast whether or not
                    // there are listeners. If the apply throws, the toast is skipped, and
                    // runCatching keeps the exception from leaving run.
                    runCatching {
                        val store = DesktopConfigStore(activity)
                        ScreensaverManager.applyCustomFile(store, file)
                        ToastHelper.showError(activity, "屏保推送成功，已自动设为当前屏保！")
                    }
                } else {
                    if (!hasUI) {
                        ToastHelper.show(activity, "文件已接收: ${file.name}")
                    }
                }
            }
            10 -> {
                val context = extra as Context
                val wallpaperValue = payload as String
                // A failed lookup becomes null, so the callback still gets an answer.
                val resolved = runCatching {
                    WallpaperUtils.getLocalWallpaper(context, wallpaperValue)
                }.getOrNull()
                // A null owner skips the post entirely.
                @Suppress("UNCHECKED_CAST")
                (owner as Function1<File?, Unit>?)?.let { callback ->
                    WallpaperUtils.mainHandler.post { callback(resolved) }
                }
            }
            11 -> {
                val imageView = owner as RoundedImageView
                val model = payload as String
                val cacheKey = extra as String
                val appContext = imageView.context.applicationContext
                // The image loader's local lookup is tried first, with WallpaperUtils as the
                // fallback. Whatever is found goes to DispatchTask together with the cache key.
                val wallpaperFile = WallpaperImageLoader.findLocalFile(appContext, model)
                    ?: WallpaperUtils.getLocalWallpaper(imageView.context.applicationContext, model)

                WallpaperImageLoader.mainHandler.post(DispatchTask(imageView, cacheKey, wallpaperFile, 15))
            }
            12 -> {
                val activity = owner as LauncherActivity
                val model = payload as String
                val key = extra as String
                // Requests a 480 by 270 bitmap. No blur is queued when loading returns null.
                val trimmed = WallpaperImageLoader.loadBitmap(activity, model, 480, 270, exact = true)
                if (trimmed != null) {
                    BlurCache.requestBlur(
                        sourceKey = key,
                        bitmap = trimmed,
                        onResult = {}
                    )
                }
            }
            13 -> {
                // Only forwards the bitmap, the view and the callback to the overlay loader's
                // showBitmap.
                val trimmed = owner as android.graphics.Bitmap
                @Suppress("UNCHECKED_CAST")
                app.boost.overlay.IconLoader.showBitmap(extra as RoundedImageView, payload as Function0<Unit>, trimmed)
            }
            14 -> {
                val fragment = owner as HomeScreen
                val itemId = payload as String
                val selectedId = extra as String
                // Falls back to selectedId when itemId is not found. Nothing happens if neither is
                // found or the view is detached.
                val itemView = fragment.focusEngine.findNode(itemId)
                    ?: fragment.focusEngine.findNode(selectedId)
                itemView?.view?.let { targetView ->
                    if (targetView.isAttachedToWindow) {
                        // If the target already holds focus, only the outline animation is
                        // replayed, and only when none is already running. Otherwise the current
                        // focus is cleared before focusView moves it.
                        if (targetView.isFocused || fragment.findFocus() === targetView) {
                            (targetView as? FocusOutlineFrame)?.takeIf { !it.isFocusAnimating() }?.animateFocus(true, false)
                        } else if (fragment.findFocus() !== targetView || !targetView.isFocused) {
                            fragment.findFocus()?.clearFocus()
                            fragment.focusEngine.focusView(targetView)
                        }
                    }
                }
            }
            15 -> {
                (owner as AboutUsScreen).ipText?.text = "${payload as String}  ${extra as String}"
            }
            else -> {
                val panel = extra as DeviceInfoPanel
                val mh = panel.mainHandler
                val initialIdentity = payload as DeviceIdentity

                try {
                    // The 350 ms pause comes before any check. An interrupt during it lands in the
                    // catch below.
                    Thread.sleep(350)
                    // A null owner returns without posting anything, so the panel gets no update.
                    val container = owner as AppContainer? ?: return
                    val items = container.itemRepository
                    // If register throws or returns null, the stored identity from getIdentity is
                    // used instead.
                    val imported = runCatching { items.register(container.desktopRepository) }
                        .getOrNull()
                        ?: items.getIdentity()

                    // As an example, the same serial with a new device id still counts as changed,
                    // as long as the new serial is not blank.
                    val needUpdate = imported.deviceSn != initialIdentity.deviceSn
                    val skipReason = imported.deviceId != initialIdentity.deviceId

                    if (!imported.deviceSn.isNullOrBlank() && (needUpdate || skipReason)) {
                        mh.post(app.dispatch.DispatchRunnable(panel, 17, imported))
                        return
                    }

                    // A non-blank serial with both fields unchanged needs no post.
                    if (!imported.deviceSn.isNullOrBlank()) return

                    // Reached only when the new serial is null or blank.
                    mh.post(FileOpener2(26, panel))
                } catch (e: Throwable) {
                    // Any throwable, including one from the getIdentity fallback, which runs
                    // outside runCatching, posts DeviceInfoTask for the panel.
                    mh.post(DeviceInfoTask(panel, 0))
                }
            }
        }
    }
}
