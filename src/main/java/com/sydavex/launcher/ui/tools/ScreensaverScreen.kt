/*
 * Builds the screensaver management screen: a header with the file count and a carousel/fixed mode
 * toggle, an optional QR connection panel for adding files from a phone, and a horizontally
 * scrolling row of cards for the files returned by trimScreensaverCache. refreshContent is the
 * central rebuild step. It captures focus, re-reads preferences, shows or collapses the connection
 * panel by connectivity, regenerates the push code and QR image, rebuilds every card, rewires key
 * listeners, schedules the selection and then restores focus. The init block starts PushServer and
 * registers preferenceListener, and updateServerConnection may create pushClient;
 * onDetachedFromWindow undoes all of these and cancels any pending applyTask. Selection changes
 * pass through scheduleSelection, which shares requestedPath, activePath, applyTask and
 * mainHandler with the screen.
 */
package com.sydavex.launcher.ui.tools

import app.background.ActionClickListener
import app.background.BackgroundTask
import app.background.CardFocusListener
import app.background.CardRemoveRunnable
import app.background.DeleteFileLongClickListener
import app.background.FileItemKeyListener
import app.background.FocusChangeListener
import app.background.FocusRestorer
import app.background.FocusSwitchListener
import app.background.KeyNavListener
import app.background.ScreenAccessor
import app.background.ScreensaverModeClickListener
import app.cloudpush.CloudPushTaskWorker
import app.home.recommend.DispatchClickListener
import app.home.recommend.TaskRunnable2
import app.jank.PushServer
import app.launcher.DesktopConfigStore
import app.network.ClientBuilders
import app.numeric.trimScreensaverCache
import app.common.AppUtils
import app.screensaver.ScreensaverManager
import app.ui.misc.ThemeColors
import app.wallpaper.WallpaperImageLoader
import app.wallpaper.WallpaperUtils
import app.wifi.connection.ConnectivityChecker
import app.wifi.connection.NetworkAddresses
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.app.LauncherApplication
import com.sydavex.launcher.ui.common.LucideIconView
import com.sydavex.launcher.ui.common.QrCodeGenerator
import com.sydavex.launcher.ui.common.RoundedImageView
import com.sydavex.launcher.ui.tools.filemanager.push.RemotePushCardView
import com.sydavex.launcher.ui.tools.filemanager.push.RemotePushManager
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The root layers are drawn bottom to top: an opaque dark view, backgroundImage at 35% alpha, then
 * the padded vertical content column. Clipping is switched off along the whole chain so focused
 * cards can draw beyond their bounds. onBack is invoked only from the BACK key handling in
 * dispatchKeyEvent.
 */
class ScreensaverScreen(
    activity: LauncherActivity,
    val preferences: DesktopConfigStore,
    val onBack: () -> Unit,
) : FrameLayout(activity) {

    var focusAnchor: View? = null
    /**
     * This view is not focusable and is hidden from accessibility, so D-pad navigation and screen
     * readers skip it. It is released through WallpaperImageLoader.clearImage when the screen
     * detaches.
     */
    val backgroundImage = ImageView(activity).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        alpha = 0.35f
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    /**
     * Filled asynchronously from the QrCodeGenerator callback while online, and set to a null
     * drawable by refreshContent when offline.
     */
    val qrCodeImage = ImageView(activity).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
    }
    /**
     * Holds either one card per file or a single placeholder card. Child positions act as focus
     * indexes for captureFocus and restoreFocus, and scrollToView's 422-pixel step assumes each
     * child is 400 wide with a 22 right margin.
     */
    val thumbnailRow = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        clipChildren = false
        clipToPadding = false
        gravity = Gravity.TOP
        setPadding(0, 0, 0, 0)
    }
    val statusLabel = TextView(activity).apply {
        setTextColor(Color.rgb(148, 163, 184))
        setTextSize(TypedValue.COMPLEX_UNIT_PX, 24f)
        typeface = Typeface.DEFAULT_BOLD
        includeFontPadding = false
    }
    val modeLabel: TextView
    val modeButton: LinearLayout
    val countLabel: TextView
    val connectionLabel: TextView
    val connectionPanel: LinearLayout
    /**
     * Exists only while the screensaver mode is "server". updateServerConnection creates it, and
     * both a mode change and a detach stop it and set it back to null.
     */
    var pushClient: CloudPushTaskWorker? = null
    /**
     * Holds the code produced by RemotePushCardView.generatePushCode. It stays empty until the
     * first online refresh, so the label built in init formats it as "------".
     */
    var serverUrl: String = ""
    /**
     * onDetachedFromWindow calls shutdownNow on it, so it cannot accept work after the screen
     * leaves the window.
     */
    val waterfallExecutor: ExecutorService = Executors.newFixedThreadPool(3)
    /**
     * Compared against blank in scheduleSelection: while it is blank, the next selection is
     * applied at once instead of being debounced.
     */
    var activePath: String = ""
    /**
     * The latest normalized path handed to scheduleSelection, which is written before applyTask
     * runs or is posted.
     */
    var requestedPath: String = ""
    /**
     * Main-looper handler used only for posting and cancelling applyTask, so the debounced apply
     * always runs on the UI thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    val applyTask = BackgroundTask(0, this)
    /**
     * Registered with PushServer at the end of init and removed in onDetachedFromWindow, which
     * keeps each registration paired with one removal.
     */
    val preferenceListener = ScreensaverFileListener(this)

    /**
     * countLabel and modeLabel must be created before modeButton, because modeButton adds
     * modeLabel as a child. Every val is assigned before refreshContent runs at the end, and
     * refreshContent reads connectionPanel, modeLabel and countLabel.
     */
    init {
        setBackgroundColor(Color.rgb(10, 14, 22))
        clipChildren = false
        clipToPadding = false
        addView(View(activity).apply {
            setBackgroundColor(Color.rgb(10, 14, 22))
            isFocusable = false
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(backgroundImage, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(56, 56, 56, 36)
            clipChildren = false
            clipToPadding = false
        }
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        countLabel = TextView(context).apply {
            text = "(0/20)"
            setTextColor(Color.rgb(180, 195, 220))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 24f)
            typeface = Typeface.DEFAULT_BOLD
            includeFontPadding = false
        }
        modeLabel = TextView(context).apply {
            // Initial text only ("轮播多张" for carousel, "固定一张" for fixed); refreshContent rewrites
            // it from the same ScreensaverManager.isCarouselMode check.
            text = if (ScreensaverManager.isCarouselMode(preferences)) "轮播多张" else "固定一张"
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 26f)
            typeface = Typeface.DEFAULT_BOLD
            includeFontPadding = false
            gravity = Gravity.CENTER_VERTICAL
        }
        modeButton = LinearLayout(context).apply {
            id = View.generateViewId()
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            isFocusable = true
            isFocusableInTouchMode = true
            // Selector background with a 16 px corner radius and a faint white fill, using the
            // shared focus gradient colours from ThemeColors.
            background = ThemeColors.createFocusSelector(
                16f,
                Color.argb(35, 255, 255, 255),
                ThemeColors.colorPrimary,
                ThemeColors.colorAccent,
            )
            setPadding(22, 0, 24, 0)

            addView(LucideIconView(context).apply {
                setImageResource(2131230953)
                setColorFilter(Color.WHITE)
            }, LinearLayout.LayoutParams(26, 26).apply {
                rightMargin = 10
                gravity = Gravity.CENTER_VERTICAL })

            addView(modeLabel, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            // Click, focus and key handling are delegated to shared listener classes whose integer
            // argument picks the variant; this button uses variant 0 of each.
            setOnClickListener(ScreensaverModeClickListener(this@ScreensaverScreen, 0))
            onFocusChangeListener = FocusChangeListener(this, 0)
            setOnKeyListener(KeyNavListener(0, this@ScreensaverScreen, this))
        }

        val controlRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            clipChildren = false
            clipToPadding = false
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                isBaselineAligned = true
                clipChildren = false
                clipToPadding = false
                addView(TextView(context).apply {
                    text = "我的屏保"
                    setTextColor(Color.WHITE)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, 34f)
                    typeface = Typeface.DEFAULT_BOLD
                    includeFontPadding = false
                }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                addView(countLabel, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    leftMargin = 16 })
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER_VERTICAL })
            // A zero-width spacer with weight 1 takes all the free width, pushing modeButton to
            // the right edge of the header row.
            addView(View(context), LinearLayout.LayoutParams(0, 0, 1f))
            addView(modeButton, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 56).apply { gravity = Gravity.CENTER_VERTICAL })
        }
        content.addView(controlRow, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        val galleryPanel = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            clipToPadding = false
            // With FOCUS_AFTER_DESCENDANTS, focusable children such as the cards are offered focus
            // before the panel itself.
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }

        val galleryRow = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            clipChildren = false
            clipToPadding = false
            gravity = Gravity.TOP
        }

        // serverUrl is still empty at this point, so code is "------" and the label reads "连接码
        // ------" until an online refresh replaces it.
        val code = formatConnectionCode(serverUrl)
        connectionLabel = TextView(context).apply {
            text = "连接码 $code"
            setTextColor(Color.rgb(180, 195, 220))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 26f)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            includeFontPadding = false
            maxLines = 1
        }
        connectionPanel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            isFocusable = false
            isFocusableInTouchMode = false
            clipChildren = false
            clipToPadding = false
            setPadding(0, 24, 0, 0)
            addView(FrameLayout(context).apply {
                isFocusable = false
                isFocusableInTouchMode = false
                clipChildren = false
                clipToPadding = false
                background = GradientDrawable().apply {
                    setColor(Color.WHITE)
                    cornerRadius = 16f
                }
                setPadding(8, 8, 8, 8)
                (qrCodeImage.parent as? ViewGroup)?.removeView(qrCodeImage)
                addView(qrCodeImage, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER))
                // The white QR frame gets variant 1 of ActionClickListener. The outer panel stays
                // non-focusable but still receives clicks through variant 1 of
                // ScreensaverModeClickListener.
                setOnClickListener(ActionClickListener(1, this@ScreensaverScreen))
            }, LinearLayout.LayoutParams(225, 225))
            addView(connectionLabel, LinearLayout.LayoutParams(225, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = 10 })
            setOnClickListener(ScreensaverModeClickListener(this@ScreensaverScreen, 1))
        }
        // The 225 width and 10 right margin are the same values refreshContent restores when
        // connectivity returns after a collapse.
        galleryRow.addView(connectionPanel, LinearLayout.LayoutParams(225, LinearLayout.LayoutParams.WRAP_CONTENT).apply { rightMargin = 10 })

        // The ScreenAccessor is passed as the scroller's downTarget, so DPAD_DOWN that the
        // scroller does not consume moves focus to whatever that accessor returns.
        galleryRow.addView(PreviewScroller(activity, ScreenAccessor(1, this@ScreensaverScreen)).apply {
            clipChildren = false
            clipToPadding = false
            isFillViewport = false
            isFocusable = false
            isFocusableInTouchMode = false
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            overScrollMode = View.OVER_SCROLL_NEVER
            isHorizontalScrollBarEnabled = false
            isVerticalScrollBarEnabled = false
            setPadding(24, 24, 24, 24)
            addView(thumbnailRow, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }, LinearLayout.LayoutParams(0, 303, 1f))

        galleryPanel.addView(galleryRow, LinearLayout.LayoutParams(-1, 303).apply { topMargin = 20 })
        content.addView(galleryPanel, LinearLayout.LayoutParams(-1, 0, 1f))
        // The local PushServer is started before the first refreshContent, which reads
        // PushServer.getServerUrl when building the upload URL.
        PushServer.start(activity)
        PushServer.addListener(preferenceListener)
        refreshContent()
        // After the first build, the remote push configuration is refreshed with a
        // ScreensaverToggleAction for this screen, and then the server-mode client is set up.
        RemotePushManager.refreshConfig(activity, preferences, null, ScreensaverToggleAction(this))
        updateServerConnection()
    }

    /**
     * Only the first down event (repeatCount 0) is acted on, so holding a menu key deletes a
     * single file rather than one per repeat.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            // 菜单、信息、设置键删除当前获焦的屏保
            if (event.keyCode == KeyEvent.KEYCODE_MENU || event.keyCode == KeyEvent.KEYCODE_INFO || event.keyCode == KeyEvent.KEYCODE_SETTINGS || event.keyCode == KeyEvent.KEYCODE_TV_CONTENTS_MENU) {
                // Walks up from the focused view to this screen and stops at the first ancestor
                // whose tag is a File. Focus on the placeholder card or on modeButton therefore
                // finds nothing and falls through to super.
                var v = findFocus() as? View
                var targetFile: File? = null
                while (v != null && v != this@ScreensaverScreen) {
                    targetFile = v.tag as? File
                    if (targetFile != null) break
                    v = v.parent as? View
                }
                if (targetFile != null) {
                    // idx is the focused view's position in its parent row, for example 2 for the
                    // third card. The path is blank, so restoreFocus skips path matching and falls
                    // back to the first focusable card, while the index travels in the FocusTarget
                    // passed to the posted TaskRunnable2.
                    val f = findFocus()
                    val parentRow = f?.parent as? LinearLayout
                    val idx = parentRow?.indexOfChild(f) ?: 0
                    if (!targetFile.delete()) return true
                    // If the deleted file is the stored selection, screensaverType is reset to
                    // "all". refreshContent then maps "all" to the first remaining file when it
                    // schedules the selection.
                    if (preferences.getScreensaverCustomMode() == targetFile.absolutePath) {
                        preferences.setScreensaverCustomMode("all")
                    }
                    showToast("已删除屏保")
                    refreshContent(FocusTarget.Uploaded("", idx))
                    return true
                }
            }
            // BACK is consumed on the down event and calls onBack. The matching up event still
            // goes through super.
            if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                onBack(); return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Returns ModeButtonFocus when modeButton has focus. When the focused view is a card or sits
     * inside one, it returns Uploaded with that card's file path (empty for the untagged
     * placeholder) and child index. Focus anywhere else, such as the QR panel, gives null.
     */
    fun captureFocus(): FocusTarget? {
        val f = findFocus() ?: return null
        if (f == modeButton) return FocusTarget.ModeButtonFocus
        for (i in 0 until thumbnailRow.childCount) {
            val c = thumbnailRow.getChildAt(i)
            var isMatch = c == f
            var p: ViewParent? = f.parent
            while (!isMatch && p != null) {
                if (p == c) { isMatch = true; break }
                p = p.parent
            }
            if (isMatch) {
                val file = c.tag as? File
                val key = file?.absolutePath ?: ""
                return FocusTarget.Uploaded(key, i)
            }
        }
        return null
    }

    /**
     * A focus position that survives a rebuild of thumbnailRow: either the mode button, or a card
     * identified by file path with its index kept alongside.
     */
    sealed class FocusTarget {
        object ModeButtonFocus : FocusTarget()
        data class Uploaded(val path: String, val index: Int) : FocusTarget()
    }

    /**
     * When no target is passed, focus is captured first, because removeAllViews further down
     * destroys the focused card. The rebuild ends by restoring that target, or by posting a
     * FocusRestorer when there is none.
     */
    fun refreshContent(focusTarget: FocusTarget? = null) {
        val toRestore = focusTarget ?: captureFocus()
        val selectionMode = preferences.getScreensaverType()
        val selectionPath = preferences.getScreensaverCustomMode()
        val isCarousel = ScreensaverManager.isCarouselMode(preferences)
        val isCarouselToken = ScreensaverManager.isCarouselMode(preferences)
        if (modeLabel != null) modeLabel.text = if (isCarouselToken) "轮播多张" else "固定一张"

        val online = ConnectivityChecker.isOnline(context)
        // When offline, the panel is hidden and its width and margin are set to 0 so the scroller
        // takes the whole row. Reassigning layoutParams makes the change take effect on the next
        // layout.
        connectionPanel.let { pnl ->
            val lp = pnl.layoutParams as? LinearLayout.LayoutParams
            if (online) {
                pnl.visibility = VISIBLE
                lp?.width = 225
                lp?.rightMargin = 10
            } else {
                pnl.visibility = GONE
                lp?.width = 0
                lp?.rightMargin = 0
            }
            if (lp != null) pnl.layoutParams = lp
        }

        val files = trimScreensaverCache(context)
        statusLabel.text = "(${files.size}/20)"

        // With 3 files on a TV device the label reads "(3/20) · 按遥控器「菜单键」删除"; on other devices it
        // names long-press instead. With no files it is just "(0/20)".
        countLabel?.text = if (files.isEmpty()) "(${files.size}/20)" else "(${files.size}/20) · ${if (AppUtils.isTvDevice(context)) "按遥控器「菜单键」删除" else "长按删除"}"

        if (ConnectivityChecker.isOnline(context)) {
            val app = context.applicationContext as? LauncherApplication
            val repo = app?.container?.itemRepository
            val identity = repo?.getIdentity()
            val deviceId = identity?.deviceId ?: ""
            val sn = identity?.deviceSn ?: ""
            // The push code is derived from the device identity; a missing application container
            // or identity yields empty ID and serial strings.
            serverUrl = RemotePushCardView.generatePushCode(deviceId, sn)
            connectionLabel.text = "连接码 ${formatConnectionCode(serverUrl)}"
            val mode = RemotePushManager.getScreensaverMode(preferences, context)
            val rawIpAddress = NetworkAddresses.getIpAddress(context)
            val trimmedIp = rawIpAddress.trim()
            val safeIp = if (trimmedIp.isEmpty() || trimmedIp == "—" || trimmedIp == "0.0.0.0" ||
                trimmedIp == "127.0.0.1" || trimmedIp.startsWith("127.")) "127.0.0.1" else trimmedIp
            // The local push server is started on every online refresh unless the screensaver mode
            // is "server"; that mode is served by pushClient instead.
            if (mode != "server") {
                PushServer.start(context)
            }
            val localUrl = PushServer.getServerUrl(context)
            val cloudUrl = RemotePushManager.getServerUrl(preferences, "screensaverServerUrl")
            // The install channel comes from shared preferences, and a missing or whitespace-only
            // value becomes "default".
            val channel = context.getSharedPreferences("xile_install_attribution", 0).getString("install_channel", null)?.trim()?.takeIf { it.isNotEmpty() } ?: "default"
            val uploadUrl = RemotePushManager.buildUploadUrl(mode, "screensaver", deviceId, sn, serverUrl, localUrl, cloudUrl, safeIp, channel)
            // The upload URL is rendered as a 480-pixel QR bitmap, and the callback places it into
            // qrCodeImage.
            QrCodeGenerator.loadBitmap(uploadUrl, 480, 1) { bitmap ->
                qrCodeImage.setImageBitmap(bitmap)
            }
            RemotePushCardView.sendPush(context, deviceId, sn, serverUrl, null)
        } else {
            connectionLabel.text = ""
            qrCodeImage.setImageDrawable(null)
        }
        // Every card is rebuilt from the fresh file list, so no view from the previous pass
        // survives. That is why focus is tracked by FocusTarget rather than by view reference.
        thumbnailRow.removeAllViews()
        if (files.isEmpty()) {
            val emptyHint = if (ConnectivityChecker.isOnline(context)) "手机扫码即可添加 · 建议 16:9" else "联网后可扫码添加 · 建议 16:9"

            // The placeholder is focusable but has no File tag. The menu-key delete, the
            // long-click wiring and captureFocus's path all skip it, and captureFocus yields an
            // empty path for it.
            thumbnailRow.addView(object : FrameLayout(context) {
                init {
                    isFocusable = true
                    isFocusableInTouchMode = true
                    clipChildren = false
                    clipToPadding = false
                    background = WallpaperImageLoader.createRoundedBackground(16f)

                    addView(LinearLayout(context).apply {
                        orientation = LinearLayout.VERTICAL
                        gravity = Gravity.CENTER
                        clipChildren = false
                        clipToPadding = false
                        setPadding(16, 20, 16, 20)

                        addView(TextView(context).apply {
                            text = "暂无自定义屏保"
                            setTextColor(Color.rgb(180, 195, 220))
                            setTextSize(TypedValue.COMPLEX_UNIT_PX, 26f)
                            typeface = Typeface.DEFAULT_BOLD
                            gravity = Gravity.CENTER
                            includeFontPadding = false
                            setPadding(8, 2, 8, 2)
                        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

                        addView(TextView(context).apply {
                            text = emptyHint
                            setTextColor(Color.rgb(120, 140, 170))
                            setTextSize(TypedValue.COMPLEX_UNIT_PX, 20f)
                            gravity = Gravity.CENTER
                            includeFontPadding = false
                            setPadding(12, 2, 12, 4)
                        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                            topMargin = 8
                        })
                    }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))

                    addView(View(context).apply {
                        background = GradientDrawable().apply { cornerRadius = 16f; setColor(Color.TRANSPARENT) }
                    }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

                    // getChildAt(1) is the transparent overlay added just above, because the text
                    // column was added first at index 0.
                    onFocusChangeListener = FocusSwitchListener(this, getChildAt(1), this@ScreensaverScreen)
                    setOnClickListener(ScreensaverModeClickListener(this@ScreensaverScreen, 2))
                }
            }, LinearLayout.LayoutParams(400, 225).apply {
                rightMargin = 22
            })
        } else {
            files.forEach { file ->
                // 轮播时每张都标“轮播中”，否则只标当前选中的那张
                val badge = if (selectionMode == "custom" && (isCarousel || selectionPath == file.absolutePath)) {
                    if (isCarousel) "轮播中" else "当前使用"
                } else {
                    null
                }
                val item = FrameLayout(context).apply {
                    isFocusable = true
                    isFocusableInTouchMode = true
                    clipChildren = false
                    clipToPadding = false

                    // The File tag is how dispatchKeyEvent, captureFocus, restoreFocus and the
                    // long-click wiring recognise a real file card.
                    tag = file
                    background = WallpaperImageLoader.createRoundedBackground(16f)
                }
                val itemContainer = FrameLayout(item.context).apply { setBackgroundColor(Color.TRANSPARENT) }
                item.addView(itemContainer, FrameLayout.LayoutParams(-1, -1))
                val thumbImage = RoundedImageView(item.context).apply {
                    setCornerRadiusPx(16f)
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    setBackgroundColor(Color.TRANSPARENT)
                }
                itemContainer.addView(thumbImage, FrameLayout.LayoutParams(-1, -1))
                WallpaperImageLoader.loadWallpaper(file.absolutePath, thumbImage, null)

                // 视频文件右上角加“动态视频”角标
                if (file.name.endsWith(".mp4", true) || file.name.endsWith(".webm", true)) {
                    item.addView(TextView(item.context).apply {
                        text = "动态视频"
                        setTextColor(Color.rgb(255, 220, 100))
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, 18f)
                        typeface = Typeface.DEFAULT_BOLD
                        background = GradientDrawable().apply {
                            setColor(Color.argb(200, 10, 15, 25))
                            cornerRadius = 8f
                            setStroke(1, Color.argb(120, 255, 220, 100))
                        }
                        setPadding(14, 5, 14, 5)
                    }, FrameLayout.LayoutParams(-2, -2).apply {
                        gravity = Gravity.TOP or Gravity.END
                        rightMargin = 10
                        topMargin = 10
                    })
                }

                if (!badge.isNullOrBlank()) {
                    item.addView(TextView(item.context).apply {
                        text = badge
                        setTextColor(Color.rgb(18, 24, 38))
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, 20f)
                        typeface = Typeface.DEFAULT_BOLD
                        background = GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = 8f }
                        setPadding(14, 5, 14, 5)
                    }, FrameLayout.LayoutParams(-2, -2).apply { gravity = Gravity.TOP or Gravity.START; leftMargin = 10; topMargin = 10 }) }

                // The overlay is added last so it draws above the image and both badges.
                // CardFocusListener receives it together with the card and its file.
                val focusOverlay = View(item.context).apply { background = GradientDrawable().apply { cornerRadius = 16f; setColor(Color.TRANSPARENT) } }
                item.addView(focusOverlay, FrameLayout.LayoutParams(-1, -1))
                item.onFocusChangeListener = CardFocusListener(focusOverlay, item, this@ScreensaverScreen, file, 0)
                item.setOnClickListener(DispatchClickListener(file, item, this@ScreensaverScreen, 2))
                thumbnailRow.addView(item, LinearLayout.LayoutParams(400, 225).apply {
                    rightMargin = 22
                })
            }
        }
        // The lambda reads modeButton when it is invoked, not when the listener is built.
        val modeButtonRef = { modeButton }
        val children = (0 until thumbnailRow.childCount).map { thumbnailRow.getChildAt(it) }
        // Every child built above is focusable, so index is the card's position within fileItems.
        // The full list is handed to each FileItemKeyListener so it can reach its neighbours.
        val fileItems = children.filter { it.isFocusable }
        if (fileItems.isNotEmpty()) {
            fileItems.forEachIndexed { index, view ->
                if (view.tag is File) {
                    view.setOnLongClickListener(DeleteFileLongClickListener(thumbnailRow, this@ScreensaverScreen))
                }
                view.setOnKeyListener(FileItemKeyListener(view, thumbnailRow, this@ScreensaverScreen, modeButtonRef, index, ArrayList(fileItems)))
            }
        }
        if (files.isNotEmpty()) {
            // A blank or "all" selection resolves to the first file. For example, after the
            // selected file is deleted, the first remaining file is scheduled.
            val effectivePath = if (selectionPath.isNullOrBlank() || selectionPath == "all") files.first().absolutePath else selectionPath
            scheduleSelection(this, effectivePath)
        }

        // Focus is restored straight away and again in a posted TaskRunnable2, which runs after
        // the rebuilt row has been through layout.
        if (toRestore != null) {
            restoreFocus(toRestore, this)
            post(TaskRunnable2(toRestore, 3, this))
        } else {
            post(FocusRestorer(this, 0))
        }
    }

    /**
     * Scrolls the nearest HorizontalScrollView ancestor so the card sits roughly one slot from the
     * left. When the scroller or the card has no width yet, it posts a CardRemoveRunnable on the
     * card instead and returns.
     */
    fun scrollToView(v: View) {
        var target: HorizontalScrollView? = null
        var p: ViewParent? = v.parent
        while (p != null) {
            if (p is HorizontalScrollView) { target = p; break }
            p = (p as? View)?.parent
        }
        val sv = target ?: return
        if (sv.width <= 0 || v.width <= 0) { v.post(CardRemoveRunnable(this, v, 1)); return }
        val parent = v.parent as? ViewGroup ?: return
        val idx = parent.indexOfChild(v)
        if (idx < 0) return

        // 422 is one card slot, the 400 width plus the 22 right margin. 120 shifts the target left
        // so part of the previous card stays visible.
        val itemStep = 422
        val leadingSlack = 120

        // Content width is count×422−22, because the last margin does not count. For example, 6
        // cards in a 1200-wide scroller with 24+24 padding give 2510−1152 = 1358.
        val maxScroll = (parent.childCount * itemStep - 22) - (sv.width - (sv.paddingLeft + sv.paddingRight))
        val safeMaxScroll = if (maxScroll < 0) 0 else maxScroll
        // Cards 0 and 1 always scroll to 0. With the numbers above, index 3 gives 2×422−120 = 724,
        // and index 5 gives 1568, which is clamped to 1358.
        val targetX = if (idx <= 1 || safeMaxScroll == 0) 0 else ((idx - 1) * itemStep - leadingSlack).coerceIn(0, safeMaxScroll)

        // smoothScrollTo is skipped when the scroller is already at the target, so refocusing the
        // same card does not start a new animation.
        if (targetX != sv.scrollX) {
            sv.smoothScrollTo(targetX, 0)
        }
    }

    /**
     * In "server" mode a single CloudPushTaskWorker is created with a fresh network client, set to
     * server card modes, marked running and scheduled after 1000 ms. Its callback posts variant 1
     * of FocusRestorer. Any other mode stops and drops the client, and repeat calls in server mode
     * leave an existing client alone.
     */
    fun updateServerConnection() {
        val mode = RemotePushManager.getScreensaverMode(preferences, context)
        if (mode == "server") {
            if (pushClient == null) {
                pushClient = CloudPushTaskWorker(context, ClientBuilders.createClientBuilder(context, null, null).build()) { _ -> post(FocusRestorer(this, 1)) }
                pushClient?.setCardModes("server", "server")
                if (pushClient?.running == false) {
                    pushClient?.running = true
                    pushClient?.scheduleNext(1000L)
                }
            }
        } else {
            pushClient?.stop(); pushClient = null
        }
    }

    /**
     * When the screen attaches with no focus, or with focus on modeButton, focus moves to the
     * first visible card so the D-pad starts in the gallery.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow(); if (findFocus() == null || findFocus() == modeButton) findFirstFocusable(thumbnailRow)?.requestFocus()
    }

    /**
     * Cancels any pending debounced apply, releases the background image, stops the push client,
     * unregisters the PushServer listener and stops the executor before the view is detached.
     */
    override fun onDetachedFromWindow() {
        mainHandler.removeCallbacks(applyTask)
        WallpaperImageLoader.clearImage(backgroundImage)
        pushClient?.stop(); pushClient = null
        PushServer.removeListener(preferenceListener)
        waterfallExecutor.shutdownNow()
        super.onDetachedFromWindow()
    }

    /**
     * When focus enters the screen from outside, it lands on the first visible card, or on
     * modeButton when the row has none. If that request fails, the default descendant search is
     * used.
     */
    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        val target = findFirstFocusable(thumbnailRow) ?: modeButton
        return if (target.requestFocus(direction, previouslyFocusedRect)) true else super.onRequestFocusInDescendants(direction, previouslyFocusedRect)
    }

    /**
     * The toast is posted rather than shown inline, so it runs after the current key event has
     * finished, including the refresh that follows a delete.
     */
    fun showToast(message: String) { post(TaskRunnable2(this, 4, message)) }

    companion object {
        const val DEFAULT_INDEX = 0

        @JvmStatic
        fun findFirstFocusable(row: LinearLayout): View? {
            for (i in 0 until row.childCount) {
                val child = row.getChildAt(i)
                if (child?.isFocusable == true && child.visibility == View.VISIBLE) return child
            }
            return null
        }

        @JvmStatic
        fun restoreFocus(target: FocusTarget, screen: ScreensaverScreen) {
            when (target) {
                is FocusTarget.ModeButtonFocus -> {
                    screen.modeButton.requestFocus()
                }
                is FocusTarget.Uploaded -> {
                    var candidate: View? = null
                    if (target.path.isNotBlank()) {
                        for (i in 0 until screen.thumbnailRow.childCount) {
                            val c = screen.thumbnailRow.getChildAt(i)
                            val file = c.tag as? File
                            if (file?.absolutePath == target.path) {
                                candidate = c
                                break
                            }
                        }
                    }
                    if (candidate == null && screen.thumbnailRow.childCount > 0) {
                        candidate = findFirstFocusable(screen.thumbnailRow)
                    }
                    if (candidate != null && candidate.isFocusable) {
                        candidate.requestFocus()
                    } else {
                        val fb = findFirstFocusable(screen.thumbnailRow) ?: screen.modeButton
                        fb.requestFocus()
                    }
                }
            }
        }

        // 首次立即应用，之后延迟 200ms 合并连续的切换
        @JvmStatic
        fun scheduleSelection(screen: ScreensaverScreen, path: String) {
            val normalized = WallpaperUtils.stripVideoPrefix(path)
            if (normalized.isBlank()) return
            screen.mainHandler.removeCallbacks(screen.applyTask)
            screen.requestedPath = normalized
            if (screen.activePath.isBlank()) {
                screen.applyTask.run()
            } else {
                screen.mainHandler.postDelayed(screen.applyTask, 200L)
            }
        }

        @JvmStatic
        fun formatConnectionCode(code: String): String {
            val digits = code.filter { it.isDigit() }
            return when {
                digits.length == 6 -> "${digits.substring(0, 3)} ${digits.substring(3)}"
                digits.isBlank() -> "------"
                else -> digits
            }
        }
    }

    // 上下方向键可跳到指定视图的横向滚动容器
    class PreviewScroller(
        activity: LauncherActivity,
        downTarget: ScreenAccessor,
    ) : HorizontalScrollView(activity) {
        val upTarget: (() -> View?)? = null
        /**
         * The ScreenAccessor is stored as a () -> View? supplier and invoked on each DPAD_DOWN, so
         * the target is looked up at key time.
         */
        val downTarget: (() -> View?)? = { downTarget() as View? }
        val extendClip = true

        init {
            isHorizontalScrollBarEnabled = false
            isVerticalScrollBarEnabled = false
            clipChildren = false
            clipToPadding = false
        }

        /**
         * The normal HorizontalScrollView handling runs first. Up and down are redirected only
         * when it did not consume the event.
         */
        override fun dispatchKeyEvent(event: KeyEvent): Boolean {
            if (super.dispatchKeyEvent(event)) return true
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (event.keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    upTarget?.invoke()?.let { it.requestFocus(); return true }
                }
                if (event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    downTarget?.invoke()?.let { it.requestFocus(); return true }
                }
            }
            return false
        }

        /**
         * executeKeyEvent is also intercepted, so vertical D-pad presses reach the redirect before
         * the scroll view's own arrow handling.
         */
        override fun executeKeyEvent(event: KeyEvent): Boolean {
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (event.keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    upTarget?.invoke()?.let { it.requestFocus(); return true }
                }
                if (event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    downTarget?.invoke()?.let { it.requestFocus(); return true }
                }
            }
            return super.executeKeyEvent(event)
        }

        // 放宽裁剪区域，让获焦放大的卡片不被截断
        override fun dispatchDraw(canvas: Canvas) {
            // The clip keeps the left edge at scrollX but extends 5000 px to the right and 5000 px
            // above and below. Scaled cards can overflow vertically and past the right edge, while
            // content scrolled off to the left stays hidden.
            if (extendClip && width > 0 && height > 0) {
                canvas.save()
                canvas.clipRect(scrollX.toFloat(), -5000f, (scrollX + width + 5000).toFloat(), 5000f)
                super.dispatchDraw(canvas)
                canvas.restore()
            } else {
                super.dispatchDraw(canvas)
            }
        }

        // 禁止 ScrollView 为显示获焦子项而自动滚动，滚动由 scrollToView 控制
        override fun requestChildRectangleOnScreen(child: View, rectangle: Rect, immediate: Boolean): Boolean {
            // Returning false keeps focus changes from scrolling the view on their own; scrolling
            // is left to scrollToView.
            return false
        }
        /**
         * A zero delta also stops the arrow-scroll and focus-search paths from moving the content
         * by themselves.
         */
        override fun computeScrollDeltaToGetChildRectOnScreen(rect: Rect): Int {
            return 0
        }
    }
}
