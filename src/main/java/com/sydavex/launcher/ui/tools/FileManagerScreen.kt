/*
 * The file manager: two tabs, 本地文件 (LOCAL) and 远程推送 (PUSH). LOCAL shows the storage volumes as
 * cards; picking one opens it in the FileBrowserView, where files open by type through FileOpener
 * and the built-in viewers. PUSH shows the RemotePushCardView (upload address, push code and QR).
 * Volumes are listed off the main thread (ScanRunnable) and applied by TaskRunnable kind 4, which
 * ends in renderVolumes; storage broadcasts ask for a new scan while the screen is attached. Files
 * pushed to the LAN PushServer show their progress in the banner and refresh the listing.
 */
package com.sydavex.launcher.ui.tools

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import app.background.ActionClickListener
import app.background.FileManagerRefreshRunnable
import app.background.FileManagerRunnable
import app.background.FileSelectRunnable
import app.background.HighlightFocusListener
import app.background.ScanRunnable
import app.background.TabFocusListener
import app.cloudpush.PushResponseAction
import app.filebrowser.FileActionHandler
import app.filebrowser.FileAndOverlayAction
import app.filebrowser.FileDispatcher
import app.filebrowser.FileOpener
import app.filebrowser.FileTypeUtils
import app.filebrowser.FileViewerRouter
import app.filebrowser.OpenFileDialog
import app.home.recommend.DispatchKeyListener
import app.home.recommend.KeyDispatcher
import app.home.recommend.TaskRunnable
import app.jank.PushServer
import app.launcher.DesktopConfigStore
import app.storage.model.FileModel
import app.storage.model.VolumeItem
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.ui.tools.filemanager.browser.FileBrowserView
import com.sydavex.launcher.ui.tools.filemanager.browser.VolumeOverviewView
import com.sydavex.launcher.ui.tools.filemanager.model.FileCategory
import com.sydavex.launcher.ui.tools.filemanager.model.MainTab
import com.sydavex.launcher.ui.tools.filemanager.push.RemotePushCardView
import com.sydavex.launcher.ui.tools.filemanager.push.RemotePushManager
import com.sydavex.launcher.ui.tools.filemanager.push.RemotePushProgressBanner
import com.sydavex.launcher.ui.tools.filemanager.viewers.AudioPlayerOverlay
import com.sydavex.launcher.ui.tools.filemanager.viewers.ImageViewerOverlay
import com.sydavex.launcher.ui.tools.filemanager.viewers.PdfRendererOverlay
import com.sydavex.launcher.ui.tools.filemanager.viewers.TextViewerOverlay
import com.sydavex.launcher.ui.tools.filemanager.viewers.VideoPlayerOverlay
import java.io.File
import java.util.concurrent.Executors

/**
 * FrameLayout that stacks, in add order, the tab row, the three content views, the empty-volumes
 * text, the push banner, the five viewer overlays and the loading overlay. Children added later
 * draw above earlier ones, so the viewers cover the banner and the loading overlay covers
 * everything. openDocumentPicker is only invoked from the picker button.
 */
class FileManagerScreen(
    val activity: LauncherActivity,
    private val openDocumentPicker: () -> Unit
) : FrameLayout(activity) {
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Single thread shared by the image, PDF and text viewers. It is shut down on detach, and
     * after that it rejects new tasks.
     */
    val bgExecutor = Executors.newSingleThreadExecutor()
    val preferences = DesktopConfigStore(activity)

    /**
     * When null, handleBack returns false for any press the browser does not use itself.
     */
    var onExitToHome: (() -> Unit)? = null
    var pendingAction: (() -> Unit)? = null
    /**
     * Set on detach and never cleared in this class. onResumed checks it so it does not scan after
     * teardown; released is a read-only view of it.
     */
    var destroyed = false
    val released: Boolean get() = destroyed
    var attached = false
    /**
     * True when a saved folder exists at construction. The first renderVolumes clears it through
     * restoreLastPath, so the saved folder is reopened at most once.
     */
    var restoring = false
    /**
     * The class also declares fun setLoading(Boolean), which would clash with this property's
     * generated JVM setter. Renaming the setter avoids the clash.
     */
    @set:JvmName("setLoadingFlag")
    var loading = false

    /**
     * Holds the view that gets focus back when a viewer or dialog closes. openFile, openWith and
     * onFileSelected write it; restoreFocus reads it.
     */
    class FocusState {
        var lastFocused: View? = null
    }

    val focusState = FocusState()
    var currentTab = MainTab.LOCAL

    /**
     * Replaced as a whole list, never changed in place. renderVolumes decides whether to redraw
     * the cards by comparing it by reference with volumeBar.shown.
     */
    var volumes: List<VolumeItem> = emptyList()
    var volumesLoaded = false
    var volumeRefreshPending = false
    /**
     * renderVolumes clears scanning. If rescanPending was set in the meantime, it also resets that
     * flag and posts one more scan.
     */
    var scanning = false
    var rescanPending = false
    /**
     * When true, restoreLastPath leaves the saved folder closed.
     */
    var openedExternally = false
    val receivedFiles = ArrayList<File?>()

    /**
     * A non-null selectedVolume means a volume is open in the browser. isBrowsingVolume and
     * browserShown are derived from it.
     */
    inner class VolumePicker {
        var selectedVolume: VolumeItem? = null
    }

    /** Shows the volume cards with the card of selectPath chosen, taking focus when asked. */
    inner class VolumeBar {
        /**
         * The list last passed to update, kept for the reference check in renderVolumes.
         */
        var shown: List<VolumeItem>? = null

        fun update(selectPath: String?, list: List<VolumeItem>, takeFocus: Boolean) {
            shown = list
            volumeOverview.showVolumes(selectPath, list, takeFocus)
        }
    }

    /**
     * Clickable, so while visible it takes touches meant for the views below. show calls
     * bringToFront so it stays on top even if another child has been brought forward.
     */
    inner class LoadingOverlay : FrameLayout(activity) {
        init {
            visibility = View.GONE
            isClickable = true
            // A 96×96 px spinner centred over the whole screen.
            addView(ProgressBar(activity), LayoutParams(96, 96, Gravity.CENTER))
        }

        fun show() {
            visibility = View.VISIBLE
            bringToFront()
        }

        fun hide() {
            visibility = View.GONE
        }
    }

    val volumePicker = VolumePicker()
    val volumeBar = VolumeBar()
    val isBrowsingVolume: Boolean get() = volumePicker.selectedVolume != null
    val browserShown: Boolean get() = currentTab == MainTab.LOCAL && isBrowsingVolume

    /**
     * localTab, pushTab and rightNeighbor are nullable-typed aliases of these two non-null views.
     */
    val localTabView: TextView = createTab(MainTab.LOCAL)
    val pushTabView: TextView = createTab(MainTab.PUSH)
    val localTab: TextView? get() = localTabView
    val pushTab: TextView? get() = pushTabView
    val rightNeighbor: View? get() = pushTabView
    /**
     * Built with a null tab, so it has empty text until init sets its label.
     */
    private val pickerButton = createTab(null)

    /**
     * browserView and listController are further names for this same instance.
     */
    val fileBrowser = FileBrowserView(activity)
    val browserView: FileBrowserView get() = fileBrowser
    val listController: FileBrowserView get() = fileBrowser
    val volumeOverview = VolumeOverviewView(activity)
    val pushCard = RemotePushCardView(activity)
    val banner = RemotePushProgressBanner(activity)
    val remotePushBanner: RemotePushProgressBanner get() = banner
    val loadingOverlay = LoadingOverlay()
    private val emptyVolumesText = TextView(activity)
    /**
     * Set on the first switch to PUSH, so the ids and push config are read once for the lifetime
     * of the screen.
     */
    private var pushInfoLoaded = false

    /**
     * Each viewer gets refocus as its callback. The image, PDF and text viewers run their
     * background work on the shared bgExecutor.
     */
    val imageViewer = ImageViewerOverlay(activity, bgExecutor) { refocus() }
    val videoPlayer = VideoPlayerOverlay(activity) { refocus() }
    val audioPlayer = AudioPlayerOverlay(activity) { refocus() }
    val pdfViewer = PdfRendererOverlay(activity, bgExecutor) { refocus() }
    val textViewer = TextViewerOverlay(activity, bgExecutor) { refocus() }
    /**
     * The router gets the five viewers plus three actions bound to this screen. openFile reaches
     * it only through the dispatcher wrappers passed to FileOpener.
     */
    val router = FileViewerRouter(
        activity, preferences, imageViewer, videoPlayer, audioPlayer, pdfViewer, textViewer,
        FileSelectHandler(this), ClearFilesAction(this), RefreshFilesAction(this)
    )

    /** Progress and results of LAN pushes, called on the main thread by PushServer. */
    val pushListener = object : PushServer.PushListener {
        override fun onMessage(message: String) = banner.startTransfer(message)
        override fun onProgress(percent: Int) = banner.updateProgress(percent)
        // The saved file is handled by a posted FileSelectRunnable of kind 0 rather than inline.
        // reload uses kind 1 of the same runnable.
        override fun onFileSaved(file: File, type: String) {
            post(FileSelectRunnable(this@FileManagerScreen, file, 0))
        }
        override fun onDone() {
            post(FileManagerRunnable(this@FileManagerScreen, 3))
        }
    }

    /**
     * Debounces scans. Each broadcast cancels the pending scanTask and reschedules it 800 ms
     * later. For example, events at 0 ms and 500 ms give one scan at 1300 ms. scanTask is read
     * only when a broadcast arrives, by which time construction has assigned it.
     */
    private val storageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            volumeRefreshPending = true
            removeCallbacks(scanTask)
            postDelayed(scanTask, 800L)
        }
    }
    /**
     * A single instance, so removeCallbacks can cancel an earlier post of it before a new one.
     */
    private val scanTask = ScanRunnable(this, activity)

    init {
        setBackgroundColor(Color.rgb(11, 15, 25))
        clipChildren = false
        clipToPadding = false
        val tabRow = android.widget.LinearLayout(activity).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            clipChildren = false
            clipToPadding = false
        }
        tabRow.addView(localTabView, android.widget.LinearLayout.LayoutParams(240, 80).apply { rightMargin = 24 })
        tabRow.addView(pushTabView, android.widget.LinearLayout.LayoutParams(240, 80).apply { rightMargin = 24 })
        tabRow.addView(pickerButton, android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 80))
        // The row sits 48 px from the top and is 80 px tall. The content views start at 170 px,
        // which leaves a 42 px gap below the tabs.
        addView(tabRow, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 80).apply { leftMargin = 80; topMargin = 48 })

        // These listeners take this screen and a numeric kind. Their behaviour lives in those
        // classes.
        localTabView.onFocusChangeListener = TabFocusListener(this, localTabView, 0)
        localTabView.setOnKeyListener(DispatchKeyListener(1, this))
        localTabView.setOnClickListener(ActionClickListener(0, this))
        pushTabView.onFocusChangeListener = HighlightFocusListener(0, pushTabView, this)
        pushTabView.setOnKeyListener(KeyDispatcher(1, this))
        pushTabView.setOnClickListener(app.home.recommend.ClickRouter(1, this))
        pickerButton.text = "系统文件选择器"
        pickerButton.setPadding(36, 0, 36, 0)
        pickerButton.setOnClickListener { openDocumentPicker() }
        // The picker is styled as never selected, so only focus highlights it.
        pickerButton.setOnFocusChangeListener { v, hasFocus -> styleTab(v as TextView, false, hasFocus) }

        val content = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
            leftMargin = 80; rightMargin = 80; topMargin = 170; bottomMargin = 40
        }
        // All three content views share the same margins. LayoutParams(content) copies the params,
        // so each view gets its own object.
        addView(volumeOverview, content)
        addView(fileBrowser, LayoutParams(content))
        addView(pushCard, LayoutParams(content))
        emptyVolumesText.text = "未找到可用的存储设备"
        emptyVolumesText.setTextColor(Color.rgb(155, 172, 195))
        emptyVolumesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 32f)
        emptyVolumesText.visibility = View.GONE
        addView(emptyVolumesText, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // At start only volumeOverview is visible. selectTab recomputes all three visibilities
        // afterwards.
        fileBrowser.visibility = View.GONE
        pushCard.visibility = View.GONE

        volumeOverview.volumeClickListener = { selectVolume(it) }
        volumeOverview.navigateUpListener = { localTabView.requestFocus() }
        pushCard.onNavigateUpListener = { pushTabView.requestFocus() }
        fileBrowser.onFileClick = { openFile(it) }
        fileBrowser.onOpenWith = { openWith(it) }

        addView(banner, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = 60 })
        for (viewer in listOf(imageViewer, videoPlayer, audioPlayer, pdfViewer, textViewer)) {
            addView(viewer, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        addView(loadingOverlay, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        styleTab(localTabView, true, false)
        styleTab(pushTabView, false, false)
        styleTab(pickerButton, false, false)
        // Read before the first scan, so the first renderVolumes knows whether to reopen the last
        // folder.
        restoring = FileBrowserView.savedPath(activity) != null
        // The overlay blocks input from construction onward.
        setLoading(true)
        // View.post queues both runnables until the view is attached, and they run in this order
        // on the main thread.
        post(scanTask)
        post(TaskRunnable(MainTab.LOCAL, 6, this))
    }

    /**
     * A null tab gives an empty title; the caller sets the text.
     */
    private fun createTab(tab: MainTab?): TextView = TextView(activity).apply {
        text = tab?.title ?: ""
        gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_PX, 32f)
        typeface = Typeface.DEFAULT_BOLD
        isFocusable = true
        isFocusableInTouchMode = true
    }

    fun showToast(text: String) = activity.showToast(text)

    /**
     * Keeps the loading flag and the overlay's visibility in step.
     */
    fun setLoading(value: Boolean) {
        loading = value
        if (value) loadingOverlay.show() else loadingOverlay.hide()
    }

    /**
     * Every visibility is derived from tab plus isBrowsingVolume, so calling this again after
     * changing the selection resynchronises the views. The empty text also needs volumesLoaded, so
     * it does not show before the first scan has finished. Tab styles keep each tab's current
     * focus state.
     */
    fun selectTab(tab: MainTab) {
        currentTab = tab
        val local = tab == MainTab.LOCAL
        pushCard.visibility = if (local) View.GONE else View.VISIBLE
        volumeOverview.visibility = if (local && !isBrowsingVolume) View.VISIBLE else View.GONE
        fileBrowser.visibility = if (local && isBrowsingVolume) View.VISIBLE else View.GONE
        emptyVolumesText.visibility = if (local && !isBrowsingVolume && volumesLoaded && volumes.isEmpty()) View.VISIBLE else View.GONE
        styleTab(localTabView, local, localTabView.isFocused)
        styleTab(pushTabView, !local, pushTabView.isFocused)
        if (!local && !pushInfoLoaded) loadPushInfo()
    }

    /** Reads the device ids and the remote push config, then fills the push card. */
    private fun loadPushInfo() {
        pushInfoLoaded = true
        // Any exception from the repository gives null, and both ids then become empty strings.
        val identity = runCatching { activity.container.itemRepository.getIdentity() }.getOrNull()
        val deviceId = identity?.deviceId ?: ""
        val deviceSn = identity?.deviceSn ?: ""
        pushCard.refreshPushCode(deviceId, deviceSn)
        RemotePushManager.refreshConfig(activity, preferences, null, PushResponseAction(preferences, pushCard, deviceId, deviceSn))
    }

    fun moveFocusDown() {
        when {
            currentTab == MainTab.PUSH -> pushCard.requestFocus()
            // The category bar has one child per FileCategory in ordinal order, so the ordinal
            // indexes the tab of the current category.
            isBrowsingVolume -> fileBrowser.categoryBar.getChildAt(fileBrowser.currentCategory.ordinal)?.requestFocus()
            else -> volumeOverview.requestInitialFocus()
        }
    }

    /**
     * Opens at the volume root in ALL. An empty select path makes the browser focus the first row.
     * selectTab then hides the overview and shows the browser.
     */
    fun selectVolume(volume: VolumeItem) {
        volumePicker.selectedVolume = volume
        fileBrowser.openVolume(File(volume.path), null, FileCategory.ALL, "")
        selectTab(MainTab.LOCAL)
    }

    /**
     * Only hides the browser; the overview is not shown again here. Callers follow with selectTab
     * or showLocalRoot.
     */
    fun exitVolume() {
        volumePicker.selectedVolume = null
        fileBrowser.visibility = View.GONE
    }

    fun showLocalRoot() {
        selectTab(MainTab.LOCAL)
        volumeBar.update(null, volumes, true)
    }

    /** Applies the last volume list; it also ends a scan and starts the one asked for meanwhile. */
    fun renderVolumes() {
        scanning = false
        // A list the bar already shows keeps its cards, selection and focus.
        if (!isBrowsingVolume && volumeBar.shown !== volumes) volumeBar.update(null, volumes, false)
        selectTab(currentTab)
        // Posting defers this step until after the visibility changes above have been applied.
        post(FileManagerRefreshRunnable(this, 0))
        if (restoring) restoreLastPath()
        if (rescanPending) {
            rescanPending = false
            post(scanTask)
        }
    }

    /**
     * Runs once: restoring is cleared first, even when nothing is restored. The volume chosen is
     * the first in list order whose path is a prefix of the saved path. For example,
     * /storage/ABCD/Movies matches a volume at /storage/ABCD.
     */
    private fun restoreLastPath() {
        restoring = false
        if (openedExternally || isBrowsingVolume) return
        val path = FileBrowserView.savedPath(activity) ?: return
        val volume = volumes.firstOrNull { path.startsWith(it.path) } ?: return
        volumePicker.selectedVolume = volume
        // openVolume falls back to the volume root if the saved folder is no longer a directory
        // inside it.
        fileBrowser.openVolume(File(volume.path), File(path), FileBrowserView.savedCategory(activity), "")
        selectTab(MainTab.LOCAL)
    }

    /**
     * Null whenever no volume is open, whatever the browser last showed.
     */
    val currentPath: String? get() = if (isBrowsingVolume) fileBrowser.currentFolder.absolutePath else null
    val currentCategory: FileCategory? get() = if (isBrowsingVolume) fileBrowser.currentCategory else null

    fun openFile(model: FileModel) {
        // Remembered before the viewer or app takes focus, so restoreFocus can return to this row.
        focusState.lastFocused = findFocus()
        FileOpener.openByCategory(
            activity, model.file, model.category, preferences,
            null, FileDispatcher(router, 0), FileActionHandler(router, 1),
            FileDispatcher(router, 1), FileActionHandler(router, 2), FileAndOverlayAction(0, router)
        )
    }

    fun openWith(model: FileModel) {
        focusState.lastFocused = findFocus()
        // The video flag is passed to getMimeType for files classed as VIDEO. The dialog's first
        // action is a normal openFile of the same model.
        val mime = FileTypeUtils.getMimeType(model.file, model.category == FileCategory.VIDEO)
        OpenFileDialog(activity, model.file, mime, preferences, { openFile(model) }, ClearFilesAction(this)).show()
    }

    /**
     * Posted rather than run directly, so it acts after the closing viewer has finished its own
     * work.
     */
    private fun refocus() {
        post(FileManagerRunnable(this, 2))
    }

    /** Reloads the listing and the volumes; a file opens the local tab at its folder. */
    fun reload(file: File? = null) {
        if (file != null) {
            post(FileSelectRunnable(this, file, 1))
            return
        }
        // The browser keeps its selected row through refresh. A volume scan is posted in every
        // case, so new or removed drives show up too.
        if (isBrowsingVolume) fileBrowser.refresh()
        post(scanTask)
    }

    fun restoreFocus() {
        val last = focusState.lastFocused
        // A row from an older listing can be detached or hidden, so it is used only if it is still
        // attached and shown. Otherwise focus goes to the tab of the current page.
        if (last != null && last.isAttachedToWindow && last.isShown) last.requestFocus()
        else if (currentTab == MainTab.LOCAL) localTabView.requestFocus() else pushTabView.requestFocus()
    }

    fun onResumed() {
        // Skipped after detach.
        if (!destroyed) post(scanTask)
    }

    /** True when the press was used here: closing a folder or volume, or leaving to home. */
    fun handleBack(): Boolean {
        if (currentTab == MainTab.LOCAL && isBrowsingVolume) {
            // trimEnd makes /storage/ABCD/ and /storage/ABCD compare equal.
            val root = fileBrowser.rootFolder.absolutePath.trimEnd('/')
            val folder = fileBrowser.currentFolder
            // Only ALL steps up a folder. Example: root /storage/ABCD, folder
            // /storage/ABCD/Movies: the browser lists /storage/ABCD with the Movies row focused.
            // At the root, or in any other category, the volume is closed instead.
            if (fileBrowser.currentCategory == FileCategory.ALL && folder.absolutePath.trimEnd('/') != root) {
                folder.parentFile?.let { fileBrowser.navigateTo(it, folder.absolutePath) }
                return true
            }
            val path = volumePicker.selectedVolume?.path
            exitVolume()
            selectTab(MainTab.LOCAL)
            // Passing the closed volume's path selects its card again, with focus on it.
            volumeBar.update(path, volumes, true)
            return true
        }
        val exit = onExitToHome ?: return false
        exit()
        return true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        // The server and listener are tied to attachment; onDetachedFromWindow removes the
        // listener.
        PushServer.start(activity)
        PushServer.addListener(pushListener)
        val media = IntentFilter().apply {
            addAction(Intent.ACTION_MEDIA_MOUNTED)
            addAction(Intent.ACTION_MEDIA_UNMOUNTED)
            addAction(Intent.ACTION_MEDIA_REMOVED)
            addAction(Intent.ACTION_MEDIA_EJECT)
            addAction(Intent.ACTION_MEDIA_BAD_REMOVAL)
            // Media broadcasts carry a data URI. A filter without a data scheme does not match
            // intents that have data, so the file scheme is needed.
            addDataScheme("file")
        }
        register(storageReceiver, media)
        val usb = IntentFilter().apply {
            // A separate filter without a data scheme, since the USB device intents are matched on
            // action only.
            addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED")
            addAction("android.hardware.usb.action.USB_DEVICE_DETACHED")
        }
        register(usbReceiver, usb)
    }

    /**
     * From API 33 registerReceiver takes an export flag; older releases use the two-argument form.
     */
    private fun register(receiver: BroadcastReceiver, filter: IntentFilter) {
        if (android.os.Build.VERSION.SDK_INT >= 33) activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        else activity.registerReceiver(receiver, filter)
    }

    private val usbReceiver = object : BroadcastReceiver() {
        // Forwards to storageReceiver, so USB events share the same 800 ms debounce.
        override fun onReceive(context: Context?, intent: Intent?) = storageReceiver.onReceive(context, intent)
    }

    override fun onDetachedFromWindow() {
        attached = false
        destroyed = true
        PushServer.removeListener(pushListener)
        // unregisterReceiver throws when the receiver is not registered. runCatching keeps
        // teardown going in that case.
        runCatching { activity.unregisterReceiver(storageReceiver) }
        runCatching { activity.unregisterReceiver(usbReceiver) }
        removeCallbacks(scanTask)
        videoPlayer.releasePlayer()
        audioPlayer.releasePlayer()
        // Every executor, including the browser's, is shut down here. After detach they reject new
        // work, and this instance is not meant to be reattached.
        bgExecutor.shutdown()
        fileBrowser.executor.shutdown()
        fileBrowser.cache.executor.shutdown()
        fileBrowser.previewPanel.backgroundExecutor.shutdown()
        super.onDetachedFromWindow()
    }

    companion object {
        /** Selected tabs are a light pill, the focused one the accent colour. */
        fun styleTab(view: TextView, selected: Boolean, focused: Boolean) {
            view.setTextColor(if (selected || focused) Color.WHITE else Color.rgb(155, 172, 195))
            view.background = GradientDrawable().apply {
                cornerRadius = 40f
                when {
                    focused -> setColor(Color.rgb(56, 132, 255))
                    selected -> setColor(Color.argb(60, 255, 255, 255))
                    else -> setColor(Color.argb(20, 255, 255, 255))
                }
            }
        }

        /** A file is about to open through its type: focus returns to its row afterwards. */
        fun onFileSelected(screen: FileManagerScreen, file: File) {
            // If nothing inside the screen has focus, the earlier remembered view is kept.
            screen.focusState.lastFocused = screen.findFocus() ?: screen.focusState.lastFocused
        }
    }
}
