/*
 * Browses one storage volume: a category bar (全部, 安装包, 视频, 图片, 音乐, 文档) over a focusable file
 * list, with a preview panel on the right. ALL lists the current folder with a "返回上一级" row; the
 * other categories scan the volume (FileListLoader on the scanner's single thread). Every load
 * takes a new loadSequence number, and FileScanTask drops results of older loads. Focus moves to a
 * row through focusItemWhenReady, which retries until the ListView has laid the row out; the
 * refreshToken of each applied list makes older retries stop. The last folder and category are
 * kept in preferences by saveTask (posted on pause) and read back by savedPath/savedCategory.
 */
package com.sydavex.launcher.ui.tools.filemanager.browser

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import app.background.DispatchRunnable
import app.background.HighlightFocusListener
import app.filebrowser.FileListLoader
import app.filebrowser.FileScanner
import app.filebrowser.MediaUtils
import app.home.recommend.ClickDispatcher
import app.storage.model.FileModel
import app.tasks.BrowserKeyListener
import app.tasks.DeferredOpenTask
import app.tasks.FileScanTask
import app.tasks.FocusHighlightListener
import app.tasks.KeyNavigationListener
import app.tasks.ListFocusTask
import app.tasks.LongClickHandler
import app.tasks.MultiTaskRunnable
import app.tasks.PendingSelectionReset
import app.tasks.ScrollStepTask
import app.tasks.UiUpdateRunnable
import com.sydavex.launcher.ui.tools.filemanager.model.FileCategory
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Vertical layout: category bar, path line, then the list area beside a 460 px preview panel. All
 * loads, focus retries and preview updates are coordinated through the counters and pending fields
 * below, on the main thread.
 */
class FileBrowserView(context: Context) : LinearLayout(context) {
    val mainHandler = Handler(Looper.getMainLooper())
    /** Thumbnail and icon jobs for the rows. */
    val executor = Executors.newFixedThreadPool(2)
    /** Scans and lists folders one at a time; also caches category results of one volume. */
    val cache = FileScanner()

    /**
     * "/" is only a placeholder until openVolume or navigateTo sets a real root.
     */
    var rootFolder: File = File("/")
    var currentFolder: File = rootFolder
    var currentCategory = FileCategory.ALL
    val defaultCategory = FileCategory.ALL
    var items: List<FileModel> = emptyList()
    /**
     * Set only by openPath; nothing else in this class reads it.
     */
    var displayMode = 0

    /**
     * Incremented by every load. A background load whose id no longer equals this is treated as
     * cancelled by its own check.
     */
    var loadSequence = 0L
    /**
     * The id of the load in flight, or -1 when none is (cache hit or list applied).
     */
    var pendingLoadId = -1L
    /**
     * Incremented by each applied list. Focus retries carrying an older token stop at once.
     */
    var refreshToken = 0L
    /**
     * Incremented whenever moveSelection must scroll first. The delayed PendingSelectionReset gets
     * its value.
     */
    var scrollGeneration = 0L
    /**
     * -1 only for an empty list; previewTask does nothing for it.
     */
    var selectedIndex = -1

    /** True while a selection named by pendingSelectPath is still being looked for. */
    var searching = false
    /**
     * Null means no target, an empty string means the first row, and any other value is the
     * absolute path of the row to focus.
     */
    var pendingSelectPath: String? = null
    /**
     * Also used by saveTask, so the saved category is the last one asked for; null saves ALL.
     */
    var pendingCategory: FileCategory? = null
    var browserDetached = false
    val detached: Boolean get() = browserDetached

    var onOpenWith: ((FileModel) -> Unit)? = null
    var onFileClick: ((FileModel) -> Unit)? = null

    var saveGeneration = 0L
    var requestGeneration = 0L
    var pendingPath: String? = null
    /**
     * saveTask writes only when this is set and clears it, so posting the task twice writes once.
     */
    var savePending = false
    val saveTask = Runnable {
        if (savePending) {
            savePending = false
            prefs(context).edit()
                .putString(KEY_PATH, pendingPath)
                .putString(KEY_CATEGORY, (pendingCategory ?: defaultCategory).name)
                .apply()
        }
    }
    /**
     * Posted 4 s after a pending selection begins, so a selection that is never found does not
     * stay pending.
     */
    val clearFocusTask = ListFocusTask(this, 0)
    /**
     * Binds the preview to selectedIndex at the time it runs. An index out of range leaves the
     * panel as it is.
     */
    private val previewTask = Runnable { items.getOrNull(selectedIndex)?.let { previewPanel.bindItem(it) } }

    val categoryBar = LinearLayout(context)
    val contentContainer = FrameLayout(context)
    val fileList = ListView(context)
    val adapter = FileBrowserAdapter(this)
    val previewPanel = FilePreviewPanel(context)
    private val pathView = TextView(context)
    private val hintView = TextView(context)
    private val emptyIcon = ImageView(context)
    private val emptyText = TextView(context)
    private val emptyView = LinearLayout(context)

    init {
        orientation = VERTICAL
        clipChildren = false
        clipToPadding = false
        categoryBar.orientation = HORIZONTAL
        categoryBar.clipChildren = false
        categoryBar.clipToPadding = false
        // One tab per FileCategory in declaration order, so child index equals ordinal.
        // selectCategory, updateCategoryStyles, moveSelection and the screen's moveFocusDown rely
        // on this.
        for ((index, category) in FileCategory.values().withIndex()) {
            val tab = TextView(context).apply {
                text = category.title
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 30f)
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                isFocusable = true
                isFocusableInTouchMode = true
                setPadding(36, 0, 36, 0)
            }
            tab.onFocusChangeListener = FocusHighlightListener(tab, this, category, 0)
            tab.setOnKeyListener(KeyNavigationListener(this, index))
            tab.setOnClickListener(ClickDispatcher(this, 4, category))
            categoryBar.addView(tab, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 64).apply { rightMargin = 20 })
        }
        addView(categoryBar, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 64))

        pathView.setTextColor(Color.rgb(155, 172, 195))
        pathView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24f)
        pathView.maxLines = 1
        // Truncating at the start keeps the end of a long path, which is the current folder.
        pathView.ellipsize = TextUtils.TruncateAt.START
        addView(pathView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = 20 })

        val body = LinearLayout(context).apply {
            orientation = HORIZONTAL
            clipChildren = false
            clipToPadding = false
        }
        fileList.adapter = adapter
        // Rows must take focus themselves. A transparent selector leaves each row's own background
        // as the only focus highlight.
        fileList.itemsCanFocus = true
        fileList.divider = null
        fileList.dividerHeight = 10
        fileList.selector = GradientDrawable().apply { setColor(Color.TRANSPARENT) }
        fileList.isVerticalScrollBarEnabled = false
        fileList.clipToPadding = false
        fileList.setPadding(12, 12, 12, 12)
        fileList.setOnKeyListener(BrowserKeyListener(this, 0))
        contentContainer.addView(fileList, FrameLayout.LayoutParams(-1, -1))

        emptyView.orientation = VERTICAL
        emptyView.gravity = Gravity.CENTER
        emptyView.visibility = View.GONE
        emptyText.setTextColor(Color.rgb(155, 172, 195))
        emptyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30f)
        emptyView.addView(emptyIcon, LayoutParams(120, 120))
        emptyView.addView(emptyText, LayoutParams(-2, -2).apply { topMargin = 20 })
        contentContainer.addView(emptyView, FrameLayout.LayoutParams(-1, -1))

        hintView.setTextColor(Color.rgb(250, 204, 21))
        hintView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22f)
        hintView.text = "文件较多，仅显示前 400 个"
        hintView.visibility = View.GONE
        // Shown only by showTruncationHint, for non-ALL results whose load reported truncation.
        contentContainer.addView(hintView, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.END))

        // The list area takes all width left over beside the fixed 460 px preview with its 30 px
        // margin.
        body.addView(contentContainer, LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        body.addView(previewPanel, LayoutParams(460, ViewGroup.LayoutParams.MATCH_PARENT).apply { leftMargin = 30 })
        addView(body, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = 16 })
        updateCategoryStyles()
    }

    /** Shows a volume: its root in ALL, or the given folder inside it with selectPath focused. */
    fun openVolume(root: File, folder: File?, category: FileCategory, selectPath: String?) {
        rootFolder = root
        // The category cache belongs to one volume, so it is dropped before a different root is
        // used.
        clearCache()
        currentCategory = category
        // A folder that is not a directory or lies outside root falls back to root. For example,
        // /mnt/x with root /storage/ABCD opens /storage/ABCD.
        currentFolder = folder?.takeIf { it.isDirectory && it.absolutePath.startsWith(root.absolutePath) } ?: root
        setPendingSelection(selectPath, category)
        load(false, null)
    }

    fun openPath(path: String, mode: Int) {
        displayMode = mode
        // A path that is not a directory leaves the listing as it is, though mode is still stored.
        val folder = File(path)
        if (folder.isDirectory) navigateTo(folder, null)
    }

    /** Lists folder in ALL and focuses the row of selectPath once it is listed. */
    fun navigateTo(folder: File, selectPath: String?) {
        // A folder outside the current root becomes the new root, so the back handling in the
        // screen stops there.
        if (!folder.absolutePath.startsWith(rootFolder.absolutePath)) rootFolder = folder
        currentFolder = folder
        currentCategory = FileCategory.ALL
        // A null selectPath becomes "", which focuses the first row.
        setPendingSelection(selectPath ?: "", FileCategory.ALL)
        load(false, null)
    }

    fun refresh() {
        clearCache()
        // Asks for the same file to be focused again after the reload. load(true, null) keeps the
        // scroll position.
        setPendingSelection(items.getOrNull(selectedIndex)?.file?.absolutePath, currentCategory)
        load(true, null)
    }

    fun clearCache() {
        cache.cache.clear()
        cache.currentFolder = null
    }

    fun selectCategory(category: FileCategory, openScreen: Boolean) {
        if (category != currentCategory) {
            currentCategory = category
            // Re-choosing the current category does not reload. A new one is loaded with resetPage
            // 0, which scrolls back to the top.
            setPendingSelection(null, category)
            load(false, 0)
        }
        updateCategoryStyles()
        if (openScreen) categoryBar.getChildAt(category.ordinal)?.requestFocus()
    }

    private fun setPendingSelection(path: String?, category: FileCategory) {
        mainHandler.removeCallbacks(clearFocusTask)
        pendingSelectPath = path
        pendingCategory = category
        searching = path != null
        // Only a real request arms the 4 s timeout; any earlier timeout is cancelled first.
        if (searching) mainHandler.postDelayed(clearFocusTask, 4000L)
    }

    fun load(refresh: Boolean, resetPage: Int?) {
        val requestId = ++loadSequence
        // The fields are copied, so a later navigation does not change what this request lists.
        val category = currentCategory
        val folder = currentFolder
        val root = rootFolder
        val normalized = root.absolutePath.trimEnd('/')
        pathView.text = if (category == FileCategory.ALL) folder.absolutePath else root.absolutePath + " · " + category.title
        pendingLoadId = requestId
        // The list area is dimmed to 0.6 alpha while a load is in flight. Both the cache path and
        // applyFileList restore it to 1.
        contentContainer.alpha = 0.6f
        // The cache serves only non-ALL categories, and only when it holds results for this exact
        // volume root. Folder listings always go to the loader.
        val cached = if (category != FileCategory.ALL && cache.currentFolder == normalized) cache.cache[category] else null
        if (cached != null) {
            pendingLoadId = -1
            contentContainer.alpha = 1f
            showTruncationHint(category, cached.isTruncated)
            applyFileList(cached.items, null, folder.absolutePath, refresh, category, resetPage)
            return
        }
        // At the volume root no parent is passed. Example: root /storage/ABCD/ normalizes to
        // /storage/ABCD, which equals the folder /storage/ABCD, so parent is null.
        val parent = if (folder.absolutePath.trimEnd('/') == normalized) null else folder.parentFile
        cache.executor.execute(
            FileListLoader(category, cache, folder, parent, root, { requestId != loadSequence }) { result ->
                mainHandler.post(FileScanTask(this, requestId, category, folder, normalized, result, null, folder.absolutePath, refresh, resetPage))
            }
        )
    }

    fun showTruncationHint(category: FileCategory, truncated: Boolean) {
        hintView.visibility = if (category != FileCategory.ALL && truncated) View.VISIBLE else View.GONE
    }

    fun applyFileList(list: List<FileModel>, activeQuery: String?, sourceFolder: String?, refresh: Boolean, category: FileCategory, resetPage: Int?) {
        pendingLoadId = -1
        contentContainer.alpha = 1f
        if (category == FileCategory.ALL) hintView.visibility = View.GONE
        items = list
        // A new token invalidates focus retries still queued for the previous list.
        refreshToken++
        adapter.notifyDataSetChanged()
        // The up row does not count, so a folder holding nothing else shows the empty view.
        val empty = list.none { !it.isParentUp }
        emptyView.visibility = if (empty) View.VISIBLE else View.GONE
        emptyText.text = category.emptyTitle
        emptyIcon.setImageResource(category.emptyIconRes)
        // The list is scrolled to the top unless this is a refresh without resetPage. Example:
        // refresh=true and resetPage=null keeps the user's scroll position.
        if (resetPage != null || !refresh) fileList.setSelection(0)
        val wanted = pendingSelectPath
        var target = if (wanted == null) -1 else list.indexOfFirst { it.file.absolutePath == wanted }
        // An empty wanted path asks for the first row.
        if (wanted != null && wanted.isEmpty() && list.isNotEmpty()) target = 0
        if (target >= 0) {
            selectedIndex = target
            // Focus is applied later through DeferredOpenTask, tied to this list's token.
            fileList.post(DeferredOpenTask(refreshToken, this, target, list[target]))
        } else {
            // Nothing matched, so the pending request ends here and the first row, if any, becomes
            // selected.
            searching = false
            pendingSelectPath = null
            selectedIndex = if (list.isEmpty()) -1 else 0
        }
        mainHandler.removeCallbacks(previewTask)
        previewPanel.visibility = if (list.isEmpty()) View.INVISIBLE else View.VISIBLE
        // Run at once rather than after the 120 ms delay used on focus changes, so the preview
        // matches the new list immediately.
        previewTask.run()
        updateCategoryStyles()
    }

    fun updateCategoryStyles() {
        // While a selection is still being looked for, the tab of the requested category is
        // highlighted.
        val shown = if (searching) pendingCategory ?: currentCategory else currentCategory
        for (i in 0 until categoryBar.childCount) {
            val tab = categoryBar.getChildAt(i) as TextView
            val selected = FileCategory.values()[i] == shown
            val focused = tab.isFocused
            tab.setTextColor(if (selected || focused) Color.WHITE else Color.rgb(155, 172, 195))
            tab.background = GradientDrawable().apply {
                cornerRadius = 32f
                when {
                    focused -> setColor(Color.rgb(56, 132, 255))
                    selected -> setColor(Color.argb(60, 255, 255, 255))
                    else -> setColor(Color.TRANSPARENT)
                }
            }
        }
    }

    fun onItemClick(model: FileModel) {
        when {
            model.isParentUp -> {
                val from = currentFolder.absolutePath
                // The folder being left is passed as the path to select, so its row is focused in
                // the parent.
                currentFolder.parentFile?.let { navigateTo(it, from) }
            }
            // An empty select path focuses the first row of the opened folder.
            model.isDirectory -> navigateTo(model.file, "")
            else -> onFileClick?.invoke(model)
        }
    }

    /** Called when a row gains focus: remembers it and shows it in the preview panel. */
    fun scheduleFocus(model: FileModel) {
        // The row's model is looked up by equality in the current items. A row from an older list
        // that no longer matches is ignored.
        val index = items.indexOf(model)
        if (index < 0) return
        selectedIndex = index
        mainHandler.removeCallbacks(previewTask)
        // A 120 ms debounce: while rows change quickly, the preview binds only after focus has
        // rested that long.
        mainHandler.postDelayed(previewTask, 120L)
    }

    fun scrollToItem(index: Int, smooth: Boolean) {
        val model = items.getOrNull(index) ?: return
        // A smooth scroll is used when asked for. Otherwise the row is placed only if it is off
        // screen. focusItemWhenReady then waits for the row to be laid out.
        if (smooth) fileList.smoothScrollToPosition(index) else ensureItemVisible(this, index)
        focusItemWhenReady(index, 0, refreshToken, model, this)
    }

    fun focusPosition(index: Int) = scrollToItem(index, false)

    fun moveSelection(v: View, delta: Int) {
        // Rows carry their FileModel as tag; a view without one is ignored.
        val model = v.tag as? FileModel ?: return
        val next = items.indexOf(model) + delta
        // Moving up from the first row goes to the tab of the current category. Moving down from
        // the last row does nothing.
        if (next < 0) {
            categoryBar.getChildAt(currentCategory.ordinal)?.requestFocus()
            return
        }
        if (next >= items.size) return
        selectedIndex = next
        val generation = ++scrollGeneration
        val row = fileList.getChildAt(next - fileList.firstVisiblePosition)
        // A row that is fully inside the list's height is focused at once. Otherwise the list
        // scrolls first and a reset is posted 16 ms later, about one frame.
        if (row != null && row.top >= 0 && row.bottom <= fileList.height) {
            row.requestFocus()
        } else {
            ensureItemVisible(this, next)
            mainHandler.postDelayed(PendingSelectionReset(next, generation, this), 16L)
        }
    }

    fun refocusItem(position: Int) {
        val model = items.getOrNull(position) ?: return
        focusItemWhenReady(position, 0, refreshToken, model, this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        browserDetached = false
    }

    override fun onDetachedFromWindow() {
        browserDetached = true
        // Pending preview and timeout callbacks are dropped so they do not run against a detached
        // view.
        mainHandler.removeCallbacks(previewTask)
        mainHandler.removeCallbacks(clearFocusTask)
        super.onDetachedFromWindow()
    }

    /** One row a FileModel: thumbnail box, name and meta line; the row's tag is its model. */
    class FileBrowserAdapter(private val browser: FileBrowserView) : BaseAdapter() {
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

        override fun getCount(): Int = browser.items.size
        override fun getItem(position: Int): Any = browser.items[position]
        /**
         * Ids are positions, so they change whenever the list changes.
         */
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val context = browser.context
            val item = browser.items[position]
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                isFocusable = true
                isFocusableInTouchMode = true
                setPadding(20, 14, 20, 14)
                background = createItemBackground(false)
                tag = item
            }
            val frame = FrameLayout(context).apply {
                background = GradientDrawable().apply {
                    cornerRadius = 14f
                    setColor(Color.argb(30, 255, 255, 255))
                }
            }
            val image = ImageView(context).apply {
                setPadding(14, 14, 14, 14)
                scaleType = ImageView.ScaleType.FIT_CENTER
                setImageResource(item.iconRes)
                // The image is tagged with the file path, while the row's tag is the model itself.
                tag = item.file.absolutePath
            }
            frame.addView(image, FrameLayout.LayoutParams(-1, -1))
            row.addView(frame, LinearLayout.LayoutParams(84, 84))
            val info = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            info.addView(TextView(context).apply {
                text = item.name
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 30f)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.MIDDLE
            })
            info.addView(TextView(context).apply {
                text = when {
                    item.isParentUp -> "返回上一级目录"
                    item.isDirectory -> "文件夹 · " + dateFormat.format(Date(item.lastModified))
                    else -> MediaUtils.formatFileSize(item.size) + " · " + dateFormat.format(Date(item.lastModified))
                }
                setTextColor(Color.rgb(155, 172, 195))
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 22f)
                maxLines = 1
            }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = 6 })
            row.addView(info, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = 24 })
            row.onFocusChangeListener = HighlightFocusListener(1, browser, this)
            row.setOnKeyListener(BrowserKeyListener(browser, 1))
            row.setOnClickListener(ClickDispatcher(row, 5, browser))
            row.setOnLongClickListener(LongClickHandler(row, 0, browser))
            // Folders and the up row keep their icon; only files get a thumbnail.
            if (!item.isDirectory) loadThumbnail(item, image, frame)
            return row
        }

        private fun loadThumbnail(item: FileModel, image: ImageView, frame: FrameLayout) {
            // The bitmap cache is keyed by absolute path. A hit is applied synchronously; a miss
            // starts a background job for PICTURE, VIDEO or APK only.
            val cached = MediaUtils.bitmapCache.get(item.file.absolutePath)
            if (cached != null) {
                styleThumbnail(image, frame, item.category == FileCategory.APK)
                image.setImageBitmap(cached)
                return
            }
            when (item.category) {
                FileCategory.PICTURE -> browser.executor.execute(MultiTaskRunnable(item, browser, image, frame, 0))
                FileCategory.VIDEO -> browser.executor.execute(DispatchRunnable(item, browser, image, frame, 1))
                FileCategory.APK -> browser.executor.execute(UiUpdateRunnable(browser, item, image, this, frame, 0))
                else -> Unit
            }
        }

        companion object {
            /**
             * A focused row gets the accent fill and a 3 px white stroke; otherwise it gets a
             * faint translucent fill.
             */
            fun createItemBackground(focused: Boolean): GradientDrawable = GradientDrawable().apply {
                cornerRadius = 20f
                if (focused) {
                    setColor(Color.rgb(56, 132, 255))
                    setStroke(3, Color.WHITE)
                } else {
                    setColor(Color.argb(22, 255, 255, 255))
                }
            }

            /** An APK icon keeps some padding (showOverlay); pictures and videos fill the box. */
            fun styleThumbnail(image: ImageView, container: FrameLayout, showOverlay: Boolean) {
                val pad = if (showOverlay) 8 else 0
                image.setPadding(pad, pad, pad, pad)
                image.scaleType = if (showOverlay) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
                // Clips the image to the frame's rounded background, so a cropped thumbnail keeps
                // the 14 px corners.
                container.clipToOutline = true
            }
        }
    }

    companion object {
        const val PREFS = "xile_file_manager"
        const val KEY_PATH = "last_path"
        const val KEY_CATEGORY = "last_category"

        /**
         * All saved browser state lives in this private preferences file.
         */
        fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        fun savedPath(context: Context): String? = prefs(context).getString(KEY_PATH, null)

        /**
         * A missing key fails on !!, and an unknown name fails in valueOf. Both are caught and
         * give ALL.
         */
        fun savedCategory(context: Context): FileCategory =
            runCatching { FileCategory.valueOf(prefs(context).getString(KEY_CATEGORY, null)!!) }.getOrDefault(FileCategory.ALL)

        /** Reloads the current listing, or lists folder when one is given. */
        fun refreshFolder(browser: FileBrowserView, folder: File?, keepFocus: Boolean, flags: Int) {
            if (folder != null) browser.navigateTo(folder, null) else browser.refresh()
        }

        /**
         * Does nothing when the row is already in the visible range. Otherwise the row is placed a
         * third of the way down. For example, a list 900 px tall puts it 300 px from the top.
         */
        fun ensureItemVisible(view: FileBrowserView, index: Int) {
            val list = view.fileList
            if (index < list.firstVisiblePosition || index > list.lastVisiblePosition) {
                list.setSelectionFromTop(index, list.height / 3)
            }
        }

        /** Focuses the row of target once it is laid out; gives up after 12 tries or a newer list. */
        fun focusItemWhenReady(targetIndex: Int, attempt: Int, token: Long, target: FileModel, owner: FileBrowserView) {
            // Stops silently when a newer list has been applied or the browser is detached.
            if (token != owner.refreshToken || owner.browserDetached) return
            val list = owner.fileList
            val row = list.getChildAt(targetIndex - list.firstVisiblePosition)
            // The row at that position is used only if its tag equals target. This guards against
            // a position that now holds a different item.
            if (row != null && row.tag == target) {
                row.requestFocus()
                // FocusSettleTask gets the same token, attempt and index, so it can follow up on
                // this focus request.
                list.post(app.tasks.FocusSettleTask(token, owner, row, target, attempt, targetIndex))
                return
            }
            // The give-up branch runs only when a call with attempt 12 or more still finds no
            // matching row. It selects the position without focus and ends the pending selection.
            if (attempt >= 12) {
                list.setSelection(targetIndex)
                owner.searching = false
                owner.pendingSelectPath = null
                owner.updateCategoryStyles()
                return
            }
            ensureItemVisible(owner, targetIndex)
            // Scrolls toward the row and passes attempt on to ScrollStepTask for the next try
            // after layout.
            list.post(ScrollStepTask(attempt, token, owner, targetIndex, target, 0))
        }
    }
}
