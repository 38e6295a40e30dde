/*
 * Runs one of many small deferred jobs against a single target object, with the job chosen by an
 * integer kind fixed at construction. run() switches on kind and casts target to the type that
 * branch expects, so kind and target must always be paired correctly or the cast throws
 * ClassCastException. Most branches forward to one call on the target. A few do real work:
 * refreshing the screensaver background, building the received-files dialog, loading installed
 * apps, syncing network location, restart policy and server time. Any kind not listed, including
 * negatives and values above 28, falls to the DeferredToggle branch.
 */
package app.background

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.ContentLoadingProgressBar
import app.filebrowser.FileTypeUtils
import app.filebrowser.MediaUtils
import app.filebrowser.OpenFileDialog
import app.cloudpush.FileActionPanel
import app.cloudpush.DeferredAction
import app.cloudpush.DialogDismissListener
import app.cloudpush.FocusKeyListener
import app.cloudpush.FocusRequestTask
import app.cloudpush.KeyNavListener
import app.cloudpush.ButtonFocusTask
import app.home.recommend.ActionLambda
import app.home.recommend.DispatchLambda
import app.home.recommend.TaskRunnable2
import app.numeric.toDiagnosticSummary
import app.ui.misc.DialogStyles
import app.ui.misc.ScreensaverDialog
import app.ui.misc.setElevationCompat
import app.launcher.callbacks.LauncherController
import app.device.DeviceAppCommandCoordinator
import app.install.AppDownloadCoordinator
import app.boost.ShellExecutor
import app.io.readMp4Metadata
import app.io.beginTraceSection
import app.io.endTraceSection
import app.typeface.FontTypefaceBuilder
import app.typeface.FontFileReader
import platform.time.SystemTimeSyncManager
import app.jobs.DeferredJob
import app.handler.DeferredTask
import app.widget.DeferredToggle
import app.wallpaper.ResolveImageRunnable
import app.wallpaper.WallpaperImageLoader
import app.wallpaper.WallpaperUtils
import app.wifi.connection.NetworkAddresses
import app.wifi.connection.NetworkProbeService
import app.cleanup.RebootTask
import app.cleanup.RestartScheduler
import app.screensaver.IdleTimer
import app.jank.PushServer
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.k_2
import com.google.android.exoplayer2.source.v
import com.google.android.exoplayer2.source.w
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.sydavex.launcher.R
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import com.sydavex.launcher.ui.common.AppStatusBadgeView
import com.sydavex.launcher.ui.common.LucideIconView
import com.sydavex.launcher.ui.tools.ScreensaverScreen
import com.sydavex.launcher.ui.tools.WallpaperScreen
import com.sydavex.launcher.ui.tools.WeatherScreen
import com.sydavex.launcher.ui.tools.filemanager.model.FileCategory
import com.sydavex.launcher.ui.tools.filemanager.push.FitTextSizeAction
import com.sydavex.launcher.ui.tools.filemanager.push.RemotePushProgressBanner
import com.sydavex.launcher.ui.tools.filemanager.viewers.ImageViewerOverlay
import com.sydavex.launcher.ui.tools.filemanager.viewers.TextViewerOverlay
import com.sydavex.launcher.ui.tools.filemanager.viewers.VideoPlayerOverlay
import net.pelnemex.ServerTimeSync
import org.json.JSONObject
import com.sydavex.launcher.core.log.Logger
import java.io.File

/**
 * Both the dispatch code and its target are immutable, so one instance can be posted repeatedly
 * and always repeats the same job against the same object.
 */
class BackgroundTask(
    val kind: Int,
    val target: Any,
) : Runnable {

    /**
     * Branches that touch views must run on the thread that owns those views. Kind 13 loads on the
     * calling thread and hands its result back through mainHandler rather than using it directly.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val screen = target as ScreensaverScreen
                val request = screen.requestedPath
                // Blank requests and requests equal to the one already shown return at once, so
                // re-posting the same path neither reloads nor re-fades the image.
                if (request.isBlank() || request == screen.activePath) return

                // activePath is updated before loading starts, so a second post with the same path
                // returns at the check above even while this load is still in progress.
                screen.activePath = request
                val image = screen.backgroundImage
                // The old image is cleared first so a stale picture is not left visible while the
                // new one loads, possibly asynchronously.
                WallpaperImageLoader.clearImage(image)

                // The literal "default" selects the bundled wallpaper resource instead of treating
                // the request as a file or URL.
                if (request == "default") {
                    image.setImageResource(R.drawable.wallpaper_default)
                } else {
                    // primary is the request itself only when isVideoUrl accepts it, otherwise
                    // null. secondary is that value trimmed, or null when blank, so secondary is
                    // non-null only for requests already judged video URLs.
                    val primary = request.takeIf(WallpaperUtils::isVideoUrl)
                    if (request.isNotBlank()) {
                        val secondary = primary?.trim()?.takeIf(String::isNotBlank)
                        // Video-style requests are shown through a thumbnail taken from cache, a
                        // local file or an async resolve, in that order. Any other request is
                        // resolved directly as an image in the else branch.
                        if (WallpaperUtils.isVideoUrl(request) || (secondary != null && (WallpaperUtils.isSnapshotUrl(request) || request == secondary))) {
                            // This local target shadows the class property and names the URL whose
                            // thumbnail is looked up, cached and tagged below.
                            val target = secondary ?: request
                            val context = image.context
                            val cacheFile = WallpaperImageLoader.getThumbnailFile(context, target)
                            // A usable cached thumbnail must start with the JPEG magic bytes
                            val cached = cacheFile.isFile && cacheFile.length() >= 32L && runCatching {
                                cacheFile.inputStream().use { input ->
                                    val bytes = ByteArray(3)
                                    // A single read into a zero-filled array: a short read leaves
                                    // trailing zeros, which fail the comparison. Any exception is
                                    // mapped to false by getOrDefault, so a truncated or
                                    // unreadable cache file falls through to the other sources
                                    // instead of being shown.
                                    input.read(bytes)
                                    bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte()
                                }
                            }.getOrDefault(false)
                            // Every load here passes true and a radius of 0f, matching the
                            // placeholder below, so all sources render with square corners.
                            if (cached) {
                                WallpaperImageLoader.loadWithRadius(cacheFile, image, true, 0f)
                            } else {
                                // Second source: a local file the loader matches to this URL,
                                // loaded directly without going through the executor.
                                val local = WallpaperImageLoader.findLocalFile(image.context, target)
                                if (local != null) {
                                    WallpaperImageLoader.loadWithRadius(local, image, true, 0f)
                                } else {
                                    // Last resort: show a placeholder, record the URL in the
                                    // wallpaper_key tag, then resolve on the loader's shared
                                    // executor off the calling thread.
                                    image.setImageDrawable(WallpaperImageLoader.placeholderDrawable(0f))
                                    image.setTag(R.id.wallpaper_key, target)
                                    WallpaperImageLoader.executor.execute(ResolveImageRunnable(image, target, target, true, 0f))
                                }
                            }
                        } else {
                            // Non-video requests are turned into a loadable model by resolveModel
                            // and loaded with the same zero radius.
                            val localFile = WallpaperImageLoader.resolveModel(image.context, request)
                            WallpaperImageLoader.loadWithRadius(localFile, image, true, 0f)
                        }
                    }
                }

                // Every accepted change, the default image included, fades the view to 0.35 alpha
                // over 220 ms.
                image.animate().alpha(0.35f).setDuration(220L).start()
            }

            1 -> {
                (target as WallpaperScreen).refreshList(null)
            }

            2 -> {
                val screen = target as WeatherScreen
                // The provider is read when the task runs, not when it was posted, so the screen
                // shows the latest value available at execution time.
                screen.showWeather(screen.provider.loadWeather())
            }

            3 -> {
                (target as FrameLayout).requestFocus()
            }

            4 -> {
                (target as PostedAction).run()
            }

            5 -> {
                // firstOrNull makes an empty option list a no-op. The nullable cast also tolerates
                // a null first element, but a non-null element of another type still throws.
                val screen = target as OpenFileDialog
                (screen.optionFrames.firstOrNull() as FocusOutlineFrame?)?.requestFocus()
            }

            6 -> {
                val panel = target as FileActionPanel
                // Only a non-empty batch produces a dialog. An empty list leaves any dialog
                // already open untouched.
                val files = panel.pendingFiles
                if (files.isNotEmpty()) {
                    // The list is copied and cleared before any UI work, so files added after this
                    // point form the next batch. Any dialog open for an earlier batch is dismissed
                    // and forgotten before the new one is built.
                    val snapshot = files.toList()
                    files.clear()
                    panel.dialog?.dismiss()
                    panel.dialog = null

                    val context = panel.context
                    // requestWindowFeature runs before any content is set, as Android requires.
                    // The window gets a transparent background and a 0.65 dim, so only the panel
                    // built below appears over dimmed content.
                    val dialog = ScreensaverDialog(context).apply {
                        requestWindowFeature(Window.FEATURE_NO_TITLE)
                        window?.apply {
                            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                            attributes = attributes.apply { dimAmount = 0.65f }
                        }
                    }

                    // The listener is installed before the dialog is shown, and it receives both
                    // the panel and this exact dialog instance.
                    dialog.setOnDismissListener(DialogDismissListener(panel, dialog))

                    // 根据收到的文件数量构建不同的对话框
                    val singleFile = if (snapshot.size == 1) snapshot[0] else null

                    // Exactly one file gets the detailed layout with name, size and three actions.
                    // Two or more files get the summary layout.
                    if (singleFile != null) {
                        // ── 单文件对话框 ──
                        val file = singleFile
                        // One category lookup drives the title, the primary button label and the
                        // icon. APK, VIDEO, PICTURE and DOC each have their own texts; every other
                        // category shares the generic pair.
                        val cat = FileTypeUtils.getFileCategory(file)
                        val isApk = cat == FileCategory.APK
                        val isVideo = cat == FileCategory.VIDEO
                        val isImage = cat == FileCategory.PICTURE
                        val isDoc = cat == FileCategory.DOC

                        val title = when {
                            isApk   -> "已收到应用安装包"
                            isVideo -> "已收到视频文件"
                            isImage -> "已收到图片文件"
                            isDoc   -> "已收到文档文件"
                            else    -> "已收到新文件"
                        }
                        val action = when {
                            isApk   -> "立即安装"
                            isVideo -> "播放视频"
                            isImage -> "查看图片"
                            isDoc   -> "打开文档"
                            else    -> "立即打开"
                        }
                        val iconRes = FileTypeUtils.getFileIconRes(file, cat)

                        // Neither container clips, so the panel's 24 elevation shadow and any
                        // child drawn beyond its bounds stay visible.
                        val root = FrameLayout(context).apply {
                            clipChildren = false
                            clipToPadding = false
                        }
                        val panel_ = LinearLayout(context).apply {
                            orientation = LinearLayout.VERTICAL
                            gravity = Gravity.CENTER_HORIZONTAL
                            clipChildren = false
                            clipToPadding = false
                            background = DialogStyles.createPanelBackground()
                            setElevationCompat(24f)
                            // Padding, margins, icon size and text sizes (COMPLEX_UNIT_PX) are all
                            // raw pixels, so the layout does not scale with screen density.
                            setPadding(48, 40, 48, 40)
                        }

                        val iconView = LucideIconView(context).apply {
                            setImageResource(iconRes)
                        }
                        panel_.addView(iconView, LinearLayout.LayoutParams(96, 96).apply {
                            bottomMargin = 16
                        })

                        panel_.addView(TextView(context).apply {
                            text = title
                            setTextColor(DialogStyles.textColor)
                            setTextSize(TypedValue.COMPLEX_UNIT_PX, 36f)
                            setTypeface(Typeface.DEFAULT_BOLD)
                            gravity = Gravity.CENTER
                            includeFontPadding = false
                        })

                        val nameView = TextView(context).apply {
                            text = file.name
                            setTextColor(DialogStyles.textColor)
                            setTextSize(TypedValue.COMPLEX_UNIT_PX, 26f)
                            gravity = Gravity.CENTER
                            maxLines = 2
                            // A middle ellipsis keeps both the start of the name and its extension
                            // visible within two lines.
                            ellipsize = TextUtils.TruncateAt.MIDDLE
                            includeFontPadding = false
                        }
                        panel_.addView(nameView, LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            topMargin = 16
                        })

                        val sizeView = TextView(context).apply {
                            // The size is read from the file on disk when the dialog is built, not
                            // when the file arrived.
                            text = "已存入设备存储 · ${MediaUtils.formatFileSize(file.length())}"
                            setTextColor(DialogStyles.secondaryTextColor)
                            setTextSize(TypedValue.COMPLEX_UNIT_PX, 23f)
                            gravity = Gravity.CENTER
                            includeFontPadding = false
                        }
                        panel_.addView(sizeView, LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            topMargin = 8
                        })

                        val btnRow = LinearLayout(context).apply {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = Gravity.CENTER
                            clipChildren = false
                            clipToPadding = false
                        }

                        // The first button gets the file and category with code 0. The middle
                        // button gets only the dialog. The third gets the file with code 1.
                        val openNow = panel.createButton(action, DeferredAction(dialog, panel, file, cat, 0))
                        val later = panel.createButton("稍后处理", ItemLoadCallback(4, dialog))
                        val openLocal = panel.createButton("查看本地文件", DispatchLambda(dialog, panel, file, 1))

                        // Key listeners link buttons to their row neighbours: openNow refers to
                        // later, later refers to both openNow and openLocal, and openLocal refers
                        // back to later.
                        openNow.setOnKeyListener(FocusKeyListener(later, 0))
                        later.setOnKeyListener(KeymapRule(openNow, 1, openLocal))
                        openLocal.setOnKeyListener(FocusKeyListener(later, 1))

                        // Width 0 with weight 1 makes the three buttons share the row equally,
                        // with 16 px gaps provided by the right margins of the first two.
                        btnRow.addView(openNow, LinearLayout.LayoutParams(0, 72, 1f).apply { rightMargin = 16 })
                        btnRow.addView(later, LinearLayout.LayoutParams(0, 72, 1f).apply { rightMargin = 16 })
                        btnRow.addView(openLocal, LinearLayout.LayoutParams(0, 72, 1f))
                        panel_.addView(btnRow, LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            topMargin = 36
                        })

                        // The panel is a fixed 760 px wide, centred in root, with its height
                        // wrapping the content.
                        root.addView(panel_, FrameLayout.LayoutParams(
                            760,
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            Gravity.CENTER
                        ))

                        panel.showInDialog(dialog, root)
                        // Focus is requested through post, so it runs after showInDialog has
                        // attached the button.
                        openNow.post(FocusRequestTask(openNow, 0))
                    } else {
                        // ── 多文件对话框 ──
                        val imageCount = snapshot.count { FileTypeUtils.getFileCategory(it) == FileCategory.PICTURE }
                        val videoCount = snapshot.count { FileTypeUtils.getFileCategory(it) == FileCategory.VIDEO }
                        val apkCount = snapshot.count { FileTypeUtils.getFileCategory(it) == FileCategory.APK }
                        val docCount = snapshot.count { FileTypeUtils.getFileCategory(it) == FileCategory.DOC }
                        // otherCount takes whatever the four counts missed. For example, 5 files
                        // holding 2 pictures and 1 APK give otherCount 2.
                        val otherCount = snapshot.size - imageCount - videoCount - apkCount - docCount

                        val summaryParts = mutableListOf<String>()
                        if (imageCount > 0) summaryParts.add("$imageCount 张图片")
                        if (videoCount > 0) summaryParts.add("$videoCount 个视频")
                        if (apkCount > 0) summaryParts.add("$apkCount 个应用")
                        if (docCount > 0) summaryParts.add("$docCount 个文档")
                        if (otherCount > 0) summaryParts.add("$otherCount 个文件")
                        // Only non-zero groups are listed, always in the fixed order picture,
                        // video, app, document, other, joined with a middle dot. For example, 2
                        // pictures and 3 others give two parts.
                        val summary = summaryParts.joinToString(" · ")

                        val root = FrameLayout(context).apply {
                            clipChildren = false
                            clipToPadding = false
                        }
                        val panel_ = LinearLayout(context).apply {
                            orientation = LinearLayout.VERTICAL
                            gravity = Gravity.CENTER_HORIZONTAL
                            clipChildren = false
                            clipToPadding = false
                            background = DialogStyles.createPanelBackground()
                            setElevationCompat(24f)
                            setPadding(48, 40, 48, 40)
                        }

                        val iconView = LucideIconView(context).apply {
                            setImageResource(R.drawable.ic_layers)
                        }
                        panel_.addView(iconView, LinearLayout.LayoutParams(96, 96).apply {
                            bottomMargin = 16
                        })

                        panel_.addView(TextView(context).apply {
                            text = "已收到 ${snapshot.size} 个新文件"
                            setTextColor(DialogStyles.textColor)
                            setTextSize(TypedValue.COMPLEX_UNIT_PX, 36f)
                            setTypeface(Typeface.DEFAULT_BOLD)
                            gravity = Gravity.CENTER
                            includeFontPadding = false
                        })

                        val summaryView = TextView(context).apply {
                            text = summary
                            setTextColor(DialogStyles.textColor)
                            setTextSize(TypedValue.COMPLEX_UNIT_PX, 26f)
                            gravity = Gravity.CENTER
                            includeFontPadding = false
                        }
                        panel_.addView(summaryView, LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            topMargin = 16
                        })

                        val sizeView = TextView(context).apply {
                            text = "已全部存入设备存储 (Downloads/remote_push)"
                            setTextColor(DialogStyles.secondaryTextColor)
                            setTextSize(TypedValue.COMPLEX_UNIT_PX, 23f)
                            gravity = Gravity.CENTER
                            includeFontPadding = false
                        }
                        panel_.addView(sizeView, LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            topMargin = 8
                        })

                        val btnRow = LinearLayout(context).apply {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = Gravity.CENTER
                            clipChildren = false
                            clipToPadding = false
                        }

                        // Only two buttons here: the first receives the whole snapshot with code
                        // 3, and the second receives only the dialog.
                        val viewLocal = panel.createButton("查看本地文件", ActionLambda(dialog, panel, snapshot, 3))
                        val later = panel.createButton("稍后处理", ItemLoadCallback(4, dialog))

                        viewLocal.setOnKeyListener(FocusKeyListener(later, 2))
                        later.setOnKeyListener(KeyNavListener(viewLocal, 0))

                        // Fixed 220 px buttons with a 28 px gap, unlike the weighted three-button
                        // row in the single-file layout.
                        btnRow.addView(viewLocal, LinearLayout.LayoutParams(220, 72).apply { rightMargin = 28 })
                        btnRow.addView(later, LinearLayout.LayoutParams(220, 72))
                        panel_.addView(btnRow, LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            topMargin = 36
                        })

                        root.addView(panel_, FrameLayout.LayoutParams(
                            760,
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            Gravity.CENTER
                        ))

                        panel.showInDialog(dialog, root)
                        viewLocal.post(ButtonFocusTask(viewLocal, 0))
                    }

                    // The dialog is stored after it is shown, so the next non-empty batch
                    // dismisses it in the step near the top of this branch.
                    panel.dialog = dialog
                }
            }

            7 -> {
                (target as FitTextSizeAction).invoke()
            }

            8 -> {
                (target as RemotePushProgressBanner).run {
                    // The banner and its icon and progress children are all set to GONE together,
                    // so none of them keeps layout space.
                    visibility = View.GONE
                    iconView.visibility = View.GONE
                    progressBar.visibility = View.GONE
                }
            }

            9 -> {
                val overlay = target as ImageViewerOverlay
                // Only alpha is animated, so the info bar stays laid out and keeps its space after
                // it fades out over 300 ms.
                overlay.infoBar.animate().alpha(0f).setDuration(300L).start()
            }

            10 -> {
                (target as TextViewerOverlay).requestFocus()
            }

            11 -> {
                (target as VideoPlayerOverlay).requestFocus()
            }

            12 -> {
                (target as ContentLoadingProgressBar).setVisibility(8)
            }

            13 -> {
                val controller = target as LauncherController
                // The load runs on the calling thread. If the controller was destroyed meanwhile,
                // the result is dropped; otherwise it is posted to mainHandler with code 18.
                val apps = controller.repository.loadInstalledApps()

                if (controller.destroyed) return

                if (Logger.isLoggable(2)) {
                    val message = "LauncherController.refreshApps -> loaded ${apps.size} installed apps"
                }
                controller.mainHandler.post(TaskRunnable2(controller, 18, apps))
            }

            14 -> {
                @Suppress("UNCHECKED_CAST")
                (target as () -> Unit).invoke()
            }

            15 -> {
                val coordinator = target as DeviceAppCommandCoordinator
                // busy is an atomic guard: compareAndSet lets only one run process commands at a
                // time, and an overlapping run returns at once instead of waiting. The finally
                // block resets the guard even when processing throws. The catch swallows every
                // Throwable, so it never escapes run().
                if (coordinator.busy.compareAndSet(false, true)) {
                    try {
                        coordinator.processAppCommands()
                    } catch (t: Throwable) {
                        if (Logger.isLoggable(3)) {
                            val message = "Error processing app commands"
                        }
                    } finally {
                        coordinator.busy.set(false)
                    }
                }
            }

            16 -> {
                val packageName = target as String

                // For the package name in target, badges are rescheduled for refresh first, then
                // the download callback is invoked with false.
                AppStatusBadgeView.RefreshScheduler.scheduleRefresh()

                AppDownloadCoordinator.invokeCallback(packageName, false)
            }

            17 -> {
                val loader = target as androidx.emoji2.text.i_2.b_2
                // The check of h is made while holding d's monitor, and the task returns without
                // any loading when h is null at that moment.
                synchronized(loader.d) {
                    if (loader.h == null) return
                }
                try {
                    val fontInfo = loader.d()
                    val result = fontInfo.resultCode
                    if (result == 2) {
                        synchronized(loader.d) {}
                    }
                    // Any non-zero result code, 2 included, ends in this RuntimeException and is
                    // reported through the catch below. Only 0 continues to building the typeface.
                    if (result != 0) {
                        throw RuntimeException("fetchFonts result is not OK. (${result})")
                    }
                    val metadataRepo = try {
                        // Trace sections nest: the outer one covers typeface creation and file
                        // mapping, the inner one covers metadata creation. Each finally ends its
                        // own section, so begin and end stay paired even when a step throws.
                        beginTraceSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                        val typeface = FontTypefaceBuilder.impl.createTypeface(loader.a, arrayOf(fontInfo), 0)
                        val mapBuffer = FontFileReader.mapFile(loader.a, fontInfo.uri)
                        // A missing typeface or mapped buffer aborts with an exception, which
                        // takes the catch path rather than passing partial results on.
                        if (mapBuffer == null || typeface == null) {
                            throw RuntimeException("Unable to open file.")
                        }
                        try {
                            beginTraceSection("EmojiCompat.MetadataRepo.create")
                            androidx.emoji2.text.j_2(typeface, readMp4Metadata(mapBuffer))
                        } finally {
                            endTraceSection()
                        }
                    } finally {
                        endTraceSection()
                    }
                    // h is read again under d's monitor right before notifying, so a value cleared
                    // while loading receives nothing. Both the success path and the catch path
                    // finish with loader.b().
                    synchronized(loader.d) {
                        val listener = loader.h
                        if (listener != null) {
                            listener.b(metadataRepo)
                        }
                    }
                    loader.b()
                } catch (throwable: Throwable) {
                    synchronized(loader.d) {
                        val listener = loader.h
                        if (listener != null) {
                            listener.a(throwable)
                        }
                    }
                    loader.b()
                }
            }

            18 -> {
                (target as k_2).z()
            }

            19 -> {
                val service = target as NetworkProbeService
                // runCatching keeps a failed fetch from throwing. The cached values stay as they
                // were, and only the failure is examined below.
                val result = runCatching { service.api.fetchNetworkLocation() }
                val location = result.getOrNull()
                // A result with a blank public IP or blank region is ignored entirely: nothing is
                // saved and no listener runs.
                if (location != null && location.publicIp.isNotBlank()) {
                    val region = location.region
                    if (region.isNotBlank()) {
                        val previous = service.preferences
                        // The comparison is made against the cached values before they are
                        // overwritten. New values, confidence included, are always saved, but
                        // listeners run only when IP, region, province or country differ, so a
                        // change in confidence alone never notifies them.
                        val changed = location.publicIp != previous.getNetworkPublicIp() || region != previous.getNetworkRegion() || location.province != previous.getNetworkProvince() || location.country != previous.getNetworkCountry()
                        previous.saveNetworkInfo(location.publicIp, location.region, location.province, location.country, location.confidence)
                        if (changed) {
                            service.listeners.forEach { it.invoke() }
                        }
                    }
                }
                result.exceptionOrNull()?.let { error ->
                    if (Logger.isLoggable(3)) {
                        val message = "Network location sync failed; using cached location ${error.toDiagnosticSummary()}"
                    }
                }
                // started is cleared after every outcome of the fetch, successful or not, so a
                // later sync can begin.
                service.started.set(false)
            }

            20 -> {
                val scheduler = target as RestartScheduler
                // When connected, a pending delayed retry is cancelled; pending flips from true to
                // false only once, so removeCallbacks is called at most once per armed retry. The
                // policy is then fetched at once.
                if (NetworkAddresses.isNetworkConnected(scheduler.context)) {
                    if (scheduler.pending.compareAndSet(true, false)) {
                        scheduler.handler.removeCallbacks(scheduler.task)
                    }
                    val result = runCatching { scheduler.api.fetchRestartPolicy() }
                    // A fetched policy replaces scheduler.policy and is persisted as a JSON string
                    // under restart_policy_json with the same nine fields. A failed fetch leaves
                    // both the field and the stored JSON unchanged.
                    result.getOrNull()?.let { policy ->
                        scheduler.policy = policy
                        val root = JSONObject()
                            .put("enabled", policy.enabled)
                            .put("cycle", policy.cycle)
                            .put("windowStart", policy.windowStart)
                            .put("windowMinutes", policy.windowMinutes)
                            .put("idleCheck", policy.idleCheck)
                            .put("idleMinutes", policy.idleMinutes)
                            .put("autoCleanBeforeReboot", policy.autoCleanBeforeReboot)
                            .put("autoRecoverDesktop", policy.autoRecoverDesktop)
                            .put("version", policy.version)
                            .toString()
                        scheduler.preferences.launcherPrefs.edit().putString("restart_policy_json", root).apply()
                    }
                    result.exceptionOrNull()?.let { error ->
                        if (Logger.isLoggable(3)) {
                            val message = "Restart policy fetch failed: ${error.message}"
                        }
                    }
                } else if (scheduler.pending.compareAndSet(false, true)) {
                    scheduler.handler.postDelayed(scheduler.task, 15000L)
                }
                // RebootTask with code 2 is posted on every run, whether online or offline and
                // whether or not the fetch succeeded.
                scheduler.handler.post(RebootTask(scheduler, 2))
            }

            21 -> {
                (target as DashMediaSource).w(false)
            }

            22 -> {
                val timer = target as IdleTimer
                // Both checks are made when the task runs, and the optional listener fires only
                // when isEnabled and minutesProvider both return true.
                if (timer.isEnabled.invoke()) {
                    if (timer.minutesProvider.invoke()) {
                        timer.listener?.invoke()
                    }
                }
            }

            23 -> {
                (target as DeferredJob).onPosted()
            }

            24 -> {
                (target as DeferredTask).run()
            }

            25 -> {
                syncServerTime()
            }

            26 -> {
                (target as SsMediaSource).v()
            }

            27 -> {
                val file = target as File
                // Each PushServer listener receives only the file's name, not its full path.
                PushServer.listeners.forEach { listener ->
                    listener.onMessage(file.name)
                }
            }

            28 -> {
                (target as Toolbar).collapseActionView()
            }

            else -> {
                (target as DeferredToggle).update(false)
            }
        }
    }

    /**
     * Estimates server time by adding half the measured round trip to the reported epoch: a reply
     * of T after 400 ms gives T + 200. The round trip is measured with elapsedRealtime, which
     * wall-clock changes do not affect, and is clamped at zero.
     */
    private fun syncServerTime() {
        val sync = target as ServerTimeSync

        try {
            val appStartTime = System.currentTimeMillis()
            val elapsedStartTime = SystemClock.elapsedRealtime()
            val response = sync.api.fetchServerTime()
            val elapsedEndTime = SystemClock.elapsedRealtime()
            val roundTripTime = (elapsedEndTime - elapsedStartTime).coerceAtLeast(0L)
            val trueServerTime = response.epochMillis + roundTripTime / 2L

            // Estimates outside this fixed window are rejected. The lower bound is inclusive and
            // the upper end is exclusive of 4102444800001, so 4102444800000 still passes. The
            // exception is caught below and the cached offset is kept.
            if (trueServerTime !in 1700000000000..<4102444800001L) {
                throw IllegalArgumentException("Invalid server timestamp")
            }

            var systemTimeSet = false
            // SystemClock.setCurrentTimeMillis is tried only when SET_TIME is granted.
            // ShellExecutor is the fallback whenever that was skipped or returned false.
            if (sync.context.checkCallingOrSelfPermission(Manifest.permission.SET_TIME) == PackageManager.PERMISSION_GRANTED) {
                systemTimeSet = SystemClock.setCurrentTimeMillis(trueServerTime)
            }

            if (!systemTimeSet) {
                systemTimeSet = ShellExecutor.setSystemTime(trueServerTime)
            }

            // If the system clock was set, local time is now correct, so the offset is 0 and the
            // clock gets a fresh currentTimeMillis. Otherwise the offset is server time minus
            // local time at the end of the request: start 1000, round trip 400 and estimate 5200
            // give 5200 − 1400 = 3800.
            val offset = if (systemTimeSet) 0L else trueServerTime - (appStartTime + roundTripTime)
            sync.clock.update(if (systemTimeSet) System.currentTimeMillis() else trueServerTime, offset)

            // The estimated server time is applied in both cases, whether or not the device clock
            // could be changed.
            SystemTimeSyncManager.applyServerTime(trueServerTime)

            if (Logger.isLoggable(2)) {
                val message = "Server time synchronized; systemSet=$systemTimeSet, roundTripMs=$roundTripTime, offsetMs=$offset"
            }
        } catch (t: Throwable) {
            if (Logger.isLoggable(3)) {
                val message = "Server time sync failed; using cached offset ${t.toDiagnosticSummary()}"
            }
        } finally {
            // The finally block clears syncing whatever happened. getAndSet consumes a resync
            // requested during this run atomically, so any number of overlapping requests collapse
            // into exactly one follow-up sync.
            sync.syncing.set(false)
            if (sync.pendingResync.getAndSet(false)) {
                sync.requestSync()
            }
        }
    }
}
