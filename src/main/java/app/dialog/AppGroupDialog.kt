/*
 * Shows a full-screen dialog with a grid of the apps in one group, taken either from a user
 * group's package names or from a system-app list; user groups end with an extra "add app" tile.
 * onCreate builds a 1920×1080 scaled root holding a centred 1500×860 panel, an 88px title bar and
 * a RecyclerView, and onStart then posts the task that sets the first focus. Focus moves through
 * handleGridKey and focusItem, which use posted tasks when the target row is not laid out yet.
 * shownApps is the shared state: the adapter reads it for its count and binding, and updateApps
 * rewrites it in place and then rebinds. Call onCreate before handleGridKey, updateApps or
 * focusItem, because adapter and recyclerView are lateinit and are only assigned there.
 */
package app.dialog

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.boost.overlay.FocusOutlineStyler
import app.filebrowser.DismissHandler
import app.home.recommend.ClickDispatcher
import app.iconloader.IconLoader
import app.platform.MediaCodecFilter
import app.ui.misc.BitmapShapes
import app.ui.misc.DialogChrome
import app.ui.misc.ScreensaverDialog
import app.ui.misc.ThemeColors

import com.sydavex.launcher.R
import com.sydavex.launcher.domain.AppGroup
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.ui.TvScreenScaler
import com.sydavex.launcher.ui.common.FocusMarqueePolicy
import com.sydavex.launcher.ui.common.LucideIconView
import com.sydavex.launcher.ui.common.MarqueeTextView
import com.sydavex.launcher.ui.common.RoundedDialogPanel
import com.sydavex.launcher.ui.common.RoundedImageView
import com.sydavex.launcher.ui.focus.FocusOutlineFrame

import java.util.HashSet

/**
 * 显示分组内应用列表的弹窗。
 *
 * 数据来源：
 * - **用户应用分组**：按 [AppGroup.packageNames] 在 [allInstalledApps] 中查到的应用，列表末尾带一个"添加应用"按钮。
 * - **"系统应用"分组**（[systemOnly] = true）：列表来自 [systemAppsList]，没有"添加应用"按钮。
 *
 * @param group 显示的分组
 * @param allInstalledApps 完整已安装应用列表
 * @param iconLoader 图标加载入口
 * @param largeLayout 是否大尺寸（横幅）布局
 * @param onAppRemoved 刷新后不再显示的应用逐个回调
 * @param onEmpty 用户分组刷新后变空、弹窗关闭时回调
 * @param systemOnly true = "系统应用"分组模式，列表来自 [systemAppsList] 而非 [group]
 * @param title 标题；null 时使用 `group?.name ?: "应用分组"`
 * @param systemAppsList "系统应用"分组的应用列表（[systemOnly]=true 时使用）
 */
class AppGroupDialog(
    context: Context,
    val group:                AppGroup?,
    val allInstalledApps:     List<AppItem>,
    val iconLoader:           IconLoader,
    val largeLayout:          Boolean,
    val onAppSelected:        ((AppItem) -> Any?)?,
    val onAppAdded:           ((AppItem) -> Any?)? = null,
    val onAppRemoved:         ((AppItem) -> Any?)? = null,
    val onAppMoved:           ((AppItem) -> Any?)? = null,
    val onEmpty:              (() -> Unit)? = null,
    val onDismiss:            (() -> Any?)?,
    val systemOnly:           Boolean,
    val title:                String? = null,
    systemAppsList:           List<AppItem> = emptyList(),
) : ScreensaverDialog(context) {

    /** 最近一次传入的已安装应用列表。 */
    var installedApps: List<AppItem> = allInstalledApps

    /** 当前页面要展示的 App 列表。
     *
     *  来源按模式分支：
     *  - **系统应用模式**（[systemOnly] = true）：直接是 [systemAppsList]
     *  - **用户分组模式**（普通）：从 [group].packageNames 查到的对应 [AppItem]，**不是** [allInstalledApps] 全集 */
    val shownApps: MutableList<AppItem> = when {
        // systemOnly wins over group. toMutableList makes a new list, so the later clear/addAll in
        // updateApps never touches the caller's list. In group mode the order follows
        // packageNames, and packages with no installed match are dropped. A duplicated package
        // name yields the same item twice, because find returns the first match.
        systemOnly -> systemAppsList.toMutableList()
        group != null -> group.packageNames
            .mapNotNull { pkg -> allInstalledApps.find { it.packageName == pkg } }
            .toMutableList()
        else -> mutableListOf()
    }

    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var adapter: AppAdapter
    lateinit var recyclerView: RecyclerView
    var hostDialog: ScreensaverDialog? = null
    /**
     * Starts at NO_POSITION (-1), meaning no item has been recorded yet.
     */
    var focusedIndex = RecyclerView.NO_POSITION
    /**
     * Holds the one ScrollToPositionTask that is still posted, so focusItem can cancel it before
     * posting a newer one.
     */
    var pendingScroll: ScrollToPositionTask? = null

    /** 网格方向键处理：先交给边缘处理，未处理时按列数上下左右移动焦点；目标越界时不消费按键。 */
    fun handleGridKey(view: View, position: Int, event: KeyEvent): Boolean {
        // Only ACTION_DOWN is handled; the matching ACTION_UP returns false and is left to the
        // default handling.
        if (event.action != KeyEvent.ACTION_DOWN) return false
        // Must match the column count given to GridLayoutManager in onCreate, or up/down would
        // land in the wrong column.
        val columns = if (largeLayout) 5 else 6
        val count = adapter.itemCount
        if (count <= 0) return false
        // The edge helper gets the first chance; when it returns true the key counts as consumed
        // and no default move happens.
        if (!handleGridEdgeKey(view, event, position, columns, count, ScreensaverListLambda(position, this))) {
            // With 6 columns, position 8 moves to 2 on UP, to 14 on DOWN, to 7 on LEFT and to 9 on
            // RIGHT. Any other key gives -1, which the range check below rejects.
            val target = when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP    -> position - columns
                KeyEvent.KEYCODE_DPAD_DOWN  -> position + columns
                KeyEvent.KEYCODE_DPAD_LEFT  -> position - 1
                KeyEvent.KEYCODE_DPAD_RIGHT -> position + 1
                else                        -> -1
            }
            // With 12 items, DOWN from 8 gives 14, which is out of range, so false is returned and
            // the key falls through instead of being swallowed.
            if (target < 0 || target >= count) return false
            if (target != position) focusItem(target)
        }
        return true
    }

    /** 用新的已安装列表刷新 [shownApps]。
     *
     * 系统应用分组：取 [installed] 中 isSystem 的应用按标题排序；用户应用分组：保留 [shownApps] 中仍已安装的应用。
     * 包名序列没变化时直接返回；否则被移除的应用逐个回调 [onAppRemoved]，用户分组变空时关闭弹窗并回调 [onEmpty]。 */
    fun updateApps(installed: List<AppItem>) {
        // A hidden dialog ignores updates, so installedApps is not changed and no callback fires.
        if (!isShowing) return
        installedApps = installed
        val newApps = if (systemOnly) {
            // System mode rebuilds from the new installed list and sorts by title; it ignores the
            // systemAppsList passed at construction.
            installed.filter { it.isSystem }.sortedBy { it.title }
        } else {
            // In user mode a HashSet makes each membership check constant time. This mode can only
            // drop apps, never add them, and it keeps the existing order.
            val installedSet = installed.mapTo(HashSet(installed.size)) { it.packageName }
            shownApps.filter { it.packageName in installedSet }
        }
        // Compares ordered package-name lists. In system mode a new title order alone counts as a
        // change and leads to a rebind.
        if (newApps.map { it.packageName } == shownApps.map { it.packageName }) return

        // Computed before the clear below, while shownApps still holds the old entries.
        val removed = shownApps.filter { old -> newApps.none { it.packageName == old.packageName } }

        shownApps.clear()
        shownApps.addAll(newApps)

        // Callbacks run after shownApps already holds the new list, so a callback reading it sees
        // the updated state.
        removed.forEach { onAppRemoved?.invoke(it) }

        // Only user groups close when they become empty; an empty system list stays open with no
        // tiles.
        if (!systemOnly && shownApps.isEmpty()) {
            dismiss()
            onEmpty?.invoke()
            return
        }
        // A full rebind is used because positions shift, and so does the add tile's insertPos.
        // With itemAnimator set to null this causes no animation.
        adapter.notifyDataSetChanged()
        // Posted so that it runs after the layout pass caused by the rebind.
        recyclerView.post(ScrollToEndTask(0, this))
    }

    /** 程序化调焦到第 [pos] 个 item。 */
    fun focusItem(pos: Int) {
        // Rejects out-of-range positions, which includes every position when the adapter is empty.
        if (pos !in 0 until adapter.itemCount) return
        // Cancels an earlier deferred focus request so that only the latest request takes effect.
        pendingScroll?.let { recyclerView.removeCallbacks(it); pendingScroll = null }
        // Returns null when that position has no laid-out holder, for example a row that is
        // scrolled off screen.
        val holder = recyclerView.findViewHolderForAdapterPosition(pos)
        val target = when (holder) {
            is AppItemHolder -> holder.focusFrame
            is AddAppHolder  -> holder.focusFrame
            else             -> null
        }
        if (target != null) {
            // Skips requestFocus when the frame already has focus, so its focus animation is not
            // triggered again.
            if (!target.isFocused) target.requestFocus()
        } else {
            // Scrolls first, then posts the task so it runs after layout, when the holder should
            // exist; pendingScroll keeps it so a later call can cancel it.
            recyclerView.scrollToPosition(pos)
            val task = ScrollToPositionTask(this, pos, 0)
            pendingScroll = task
            recyclerView.post(task)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature has to come before setContentView, which is called at the end of
        // this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        DialogChrome.applyWindowStyle(window)
        val root = FrameLayout(context).apply {
            clipChildren  = false
            clipToPadding = false
            isClickable   = true
        }
        // The root is clickable, so taps on it outside the panel go to this listener. The panel is
        // clickable too, so taps on the panel stop there and never reach the root.
        root.setOnClickListener(ShortcutPickerClickListener(0, this))
        DialogChrome.setupDialogBackground(this, root)

        val panel = RoundedDialogPanel(context, RoundedDialogPanel.BORDER_COLOR, 16)
        panel.isClickable = true

        // Large mode uses 5 columns and a 32px row gap; small mode uses 6 columns and a 28px gap.
        val columns = if (largeLayout) 5 else 6
        val rowGap = if (largeLayout) 32 else 28
        adapter = AppAdapter()

        val grid = RecyclerView(context)
        val manager = GridLayoutManager(grid.context, columns)
        manager.isItemPrefetchEnabled = true
        // Prefetches two rows ahead.
        manager.initialPrefetchItemCount = columns * 2
        grid.layoutManager = manager
        grid.adapter = adapter
        // With no item animator, notifyDataSetChanged redraws the grid at once, without change
        // animations.
        grid.itemAnimator = null
        grid.overScrollMode = View.OVER_SCROLL_NEVER
        grid.setHasFixedSize(true)
        // Keeps four rows of views cached. The pool limit below applies only to viewType 0, the
        // app tiles; the add tile (type 1) keeps the default pool size.
        grid.setItemViewCacheSize(columns * 4)
        grid.recycledViewPool.setMaxRecycledViews(0, columns * 6)
        grid.clipChildren = false
        grid.clipToPadding = false
        if (Build.VERSION.SDK_INT >= 21) {
            grid.clipToOutline = false
        }
        // clipChildren/clipToPadding false together with this padding let focus outlines draw past
        // cell bounds. The 120px bottom padding leaves room under the last row.
        grid.setPadding(30, 32, 30, 120)
        grid.isFocusable = false
        grid.isFocusableInTouchMode = false
        grid.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        // A threshold equal to columns leaves the first row with no top gap.
        grid.addItemDecoration(ItemSpacingDecoration(columns, rowGap))
        recyclerView = grid

        // 网格外包一层裁剪容器，标题栏下方 88px 开始
        val gridClip = FrameLayout(context).apply {
            clipChildren  = true
            clipToPadding = true
        }
        gridClip.addView(recyclerView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        ))
        val gridLp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        ).apply { topMargin = 88 }
        // gridClip clips, so scrolled rows never draw over the title bar. Its 88px top margin
        // matches the header height.
        panel.addView(gridClip, gridLp)

        val header = FrameLayout(context)
        // Uses the explicit title, then the group name, then a fixed default.
        val headerText = title ?: group?.name ?: "应用分组"
        val titleView = TextView(context)
        MediaCodecFilter.styleText(titleView, headerText, Color.WHITE, TypedValue.COMPLEX_UNIT_PX, 40f)
        titleView.typeface = Typeface.DEFAULT_BOLD
        titleView.gravity = Gravity.CENTER
        titleView.includeFontPadding = false
        titleView.setShadowLayer(4f, 0f, 2f, Color.argb(140, 0, 0, 0))
        header.addView(titleView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 88))
        // The header is added after the grid, so it draws on top of it.
        panel.addView(header, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 88))

        // Sizes here are in the 1920×1080 space of the scaler root, which leaves a 210px margin
        // left and right and a 110px margin top and bottom.
        root.addView(panel, FrameLayout.LayoutParams(1500, 860, Gravity.CENTER))

        val scaler = TvScreenScaler(context)
        scaler.addView(root, ViewGroup.LayoutParams(1920, 1080))
        setContentView(scaler)
        setOnKeyListener(DialogBackKeyListener(this, 0))
        setOnDismissListener(DismissHandler(2, this))
    }

    override fun onStart() {
        super.onStart()
        // Forces a full-screen window on every start, so the 1920×1080 scaled root can fill the
        // screen.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Posted so the initial focus runs after the first layout, when the grid's holders exist.
        recyclerView.post(RecyclerUpdateTask(0, this))
    }

    // ── 应用列表项持有者 ───────────────────────────────────────

    /** 普通应用 Item 持有者。 */
    class AppItemHolder(
        itemView:        FrameLayout,
        val focusFrame:  FocusOutlineFrame,
        val image:       RoundedImageView,
        val titleView:   MarqueeTextView,
    ) : RecyclerView.ViewHolder(itemView)

    /** "+ 添加应用" Item 持有者。 */
    class AddAppHolder(
        itemView:       FrameLayout,
        val label:      TextView,
        val focusFrame: FocusOutlineFrame,
    ) : RecyclerView.ViewHolder(itemView)

    // ── 应用列表适配器 ────────────────────────────────────────────

    /**
     * 应用网格适配器。
     *
     * 数据布局：
     * - 前 N 项（N = [shownApps] 个数）—— [AppItemHolder]，绑定图标 + 标题。
     * - 第 N+1 项（仅 [systemOnly] = false）—— [AddAppHolder]，"+ 添加应用"按钮。
     *
     * @property addAppType "添加应用"按钮的 viewType，恒为 1（`getItemViewType` 在越界时返回）。
     */
    inner class AppAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Type 0 is an app tile and type 1 is the add tile; onCreate's recycled-pool limit targets
         * type 0.
         */
        private val addAppType = 1

        /**
         * Any position at or past shownApps.size is the add tile. In system mode itemCount equals
         * shownApps.size, so type 1 never occurs.
         */
        override fun getItemViewType(position: Int)
            = if (position < shownApps.size) 0 else addAppType

        /**
         * A user group with 7 apps has 8 items, and position 7 is the add tile; a system list with
         * 7 apps has 7 items.
         */
        override fun getItemCount()
            = shownApps.size + if (systemOnly) 0 else 1

        override fun onCreateViewHolder(
            parent:   ViewGroup,
            typeId:         Int,
        ): RecyclerView.ViewHolder {
            val itemView = FrameLayout(context)
            // Together with the row gap, rows sit 226+32=258px apart in large mode and
            // 260+28=288px apart in small mode.
            val itemH = if (largeLayout) 226 else 260
            itemView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemH)
            itemView.clipChildren = false
            itemView.clipToPadding = false
            val cellView = FrameLayout(context).apply {
                clipChildren  = false
                clipToPadding = false
            }
            val topCenter = Gravity.TOP or Gravity.CENTER_HORIZONTAL

            // Any typeId other than 0 builds the add tile.
            return if (typeId == 0) {
                if (largeLayout) {
                    // 横幅卡片：上方 248×148 图框 + 下方标题
                    val frameView = FocusOutlineFrame(context).apply {
                        cornerRadiusPx          = 32f
                        clipContentToRadius     = false
                        isFocusable             = true
                        isFocusableInTouchMode  = true
                        background              = null
                        focusInDuration = 180L; focusOutDuration = 140L
                    }
                    val iconView = RoundedImageView(context).apply {
                        cornerRadiusPx = 32f
                        scaleType = ImageView.ScaleType.FIT_XY
                    }
                    frameView.addView(iconView, FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
                    ))
                    // The frame spans y 10–158. The title at topMargin 182 starts 24px below it.
                    val frameLp = FrameLayout.LayoutParams(248, 148, topCenter).apply { topMargin = 10 }
                    cellView.addView(frameView, frameLp)

                    val titleView = MarqueeTextView(context).apply {
                        setTextColor(Color.WHITE)
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, 32f)
                        gravity = Gravity.CENTER
                        includeFontPadding = false
                        setSingleLine(true)
                        ellipsize = TextUtils.TruncateAt.END
                        setShadowLayer(4f, 0f, 2f, Color.argb(140, 0, 0, 0))
                    }
                    val titleLp = FrameLayout.LayoutParams(248, 46, topCenter).apply { topMargin = 182 }
                    cellView.addView(titleView, titleLp)
                    itemView.addView(cellView, FrameLayout.LayoutParams(
                        248, FrameLayout.LayoutParams.WRAP_CONTENT, topCenter
                    ))

                    FocusOutlineStyler.applyFocusOutlineWithFlags(
                        frameView, cellView, FocusOutlineStyler.computeLabelCenterX(148, 10, 12), false, 16
                    )
                    // 标题跑马灯跟随图框焦点
                    titleView.unregisterFocusListener()
                    titleView.focusOutline = frameView
                    titleView.surface = FocusMarqueePolicy.Surface.DIALOG
                    titleView.hasFocus = false
                    if (titleView.attachedToWindow) titleView.registerFocusListener()
                    titleView.updateFocusState()
                    AppItemHolder(itemView, frameView, iconView, titleView)
                } else {
                    // 小尺寸模式：上方 160×160 图标框 + 下方标题
                    val frameView = FocusOutlineFrame(context).apply {
                        cornerRadiusPx = 28f
                        isFocusable             = true
                        isFocusableInTouchMode  = true
                        focusInDuration = 180L; focusOutDuration = 140L
                    }
                    val iconView = RoundedImageView(context).apply {
                        cornerRadiusPx = 24f
                        scaleType = ImageView.ScaleType.FIT_CENTER
                    }
                    // A 4px inset on each side centres the 152px icon in the 160px frame
                    // (4+152+4=160).
                    frameView.addView(iconView, FrameLayout.LayoutParams(152, 152)
                        .apply { leftMargin = 4; topMargin = 4 })
                    val frameLp = FrameLayout.LayoutParams(160, 160, topCenter).apply { topMargin = 10 }
                    cellView.addView(frameView, frameLp)

                    val titleView = MarqueeTextView(context).apply {
                        setTextColor(Color.WHITE)
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, 34f)
                        gravity = Gravity.CENTER
                        includeFontPadding = false
                        setSingleLine(true)
                        ellipsize = TextUtils.TruncateAt.END
                    }
                    // The frame spans y 10–170, so the title begins 20px below it. The title is
                    // 232px wide, wider than the frame, to fit longer names.
                    val titleLp = FrameLayout.LayoutParams(232, 46, topCenter).apply { topMargin = 190 }
                    cellView.addView(titleView, titleLp)
                    itemView.addView(cellView, FrameLayout.LayoutParams(
                        232, FrameLayout.LayoutParams.WRAP_CONTENT, topCenter
                    ))

                    FocusOutlineStyler.applyFocusStyleConditional(
                        frameView, cellView, 116f, FocusOutlineStyler.computeLabelCenterX(152, 14, 12), false
                    )
                    titleView.unregisterFocusListener()
                    titleView.focusOutline = frameView
                    titleView.surface = FocusMarqueePolicy.Surface.DIALOG
                    titleView.hasFocus = false
                    if (titleView.attachedToWindow) titleView.registerFocusListener()
                    titleView.updateFocusState()
                    AppItemHolder(itemView, frameView, iconView, titleView)
                }
            } else if (largeLayout) {
                // "添加应用"按钮（大尺寸）：结构和横幅卡片对齐
                val frameView = FocusOutlineFrame(context).apply {
                    cornerRadiusPx          = 32f
                    clipContentToRadius     = false
                    isFocusable             = true
                    isFocusableInTouchMode  = true
                    focusInDuration = 180L; focusOutDuration = 140L
                }
                // The add tile shows a dark rounded background with a plus icon instead of an app
                // image.
                val drawable = GradientDrawable()
                drawable.setColor(ThemeColors.overlayDark)
                drawable.cornerRadius = 32f
                frameView.background = drawable

                val iconView = LucideIconView(context)
                iconView.setImageResource(R.drawable.ic_lucid_icon_add)
                frameView.addView(iconView, FrameLayout.LayoutParams(56, 56, Gravity.CENTER))
                val frameLp = FrameLayout.LayoutParams(248, 148, topCenter).apply { topMargin = 10 }
                cellView.addView(frameView, frameLp)

                val label = TextView(context).apply {
                    text = "添加应用"
                    setTextColor(ThemeColors.glassBright)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, 32f)
                    gravity = Gravity.CENTER
                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                    includeFontPadding = false
                    setSingleLine(true)
                    setShadowLayer(4f, 0f, 2f, Color.argb(140, 0, 0, 0))
                }
                val labelLp = FrameLayout.LayoutParams(248, 46, topCenter).apply { topMargin = 182 }
                cellView.addView(label, labelLp)
                itemView.addView(cellView, FrameLayout.LayoutParams(
                    248, FrameLayout.LayoutParams.WRAP_CONTENT, topCenter
                ))

                FocusOutlineStyler.applyFocusOutlineWithFlags(
                    frameView, cellView, FocusOutlineStyler.computeLabelCenterX(148, 10, 12), true, 32
                )
                AddAppHolder(itemView, label, frameView)
            } else {
                // "添加应用"按钮（小尺寸）：结构和图标卡片对齐
                val frameView = FocusOutlineFrame(context).apply {
                    cornerRadiusPx = 28f
                    isFocusable             = true
                    isFocusableInTouchMode  = true
                    focusInDuration = 180L; focusOutDuration = 140L
                }
                // Inner 152px box, inset like app icons, so the dark background and the plus sit
                // where an app icon would.
                val iconBox = FrameLayout(context)
                val drawable = GradientDrawable()
                drawable.setColor(ThemeColors.overlayDark)
                drawable.cornerRadius = 24f
                iconBox.background = drawable

                val iconView = LucideIconView(iconBox.context)
                iconView.setImageResource(R.drawable.ic_lucid_icon_add)
                iconBox.addView(iconView, FrameLayout.LayoutParams(56, 56, Gravity.CENTER))
                frameView.addView(iconBox, FrameLayout.LayoutParams(152, 152)
                    .apply { leftMargin = 4; topMargin = 4 })
                val frameLp = FrameLayout.LayoutParams(160, 160, topCenter).apply { topMargin = 10 }
                cellView.addView(frameView, frameLp)

                val label = TextView(context).apply {
                    text = "添加应用"
                    setTextColor(ThemeColors.glassBright)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, 34f)
                    gravity = Gravity.CENTER
                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                    includeFontPadding = false
                    setSingleLine(true)
                }
                val labelLp = FrameLayout.LayoutParams(232, 46, topCenter).apply { topMargin = 190 }
                cellView.addView(label, labelLp)
                itemView.addView(cellView, FrameLayout.LayoutParams(
                    232, FrameLayout.LayoutParams.WRAP_CONTENT, topCenter
                ))

                FocusOutlineStyler.applyFocusStyleConditional(
                    frameView, cellView, 116f, FocusOutlineStyler.computeLabelCenterX(152, 14, 12), false
                )
                AddAppHolder(itemView, label, frameView)
            }
        }

        override fun onBindViewHolder(
            item: RecyclerView.ViewHolder,
            position:          Int,
        ) {
            when (item) {
                is AppItemHolder -> {
                    // ── App item ─────────────────────────────────────────
                    val app = shownApps[position]
                    item.titleView.text = app.title

                    // large：优先横幅图，没有时退回圆角应用图标；small：应用图标
                    val image = item.image
                    if (largeLayout) {
                        // Uses the cached banner, or loads it if missing. The 32px rounding is
                        // baked into the cropped bitmap, so the view radius is set to 0 to avoid
                        // rounding twice.
                        val banner = iconLoader.getCachedCard(app) ?: iconLoader.loadBanner(app)
                        if (banner != null) {
                            image.setImageBitmap(BitmapShapes.createRoundedBitmap(banner, 32f, 248, 148))
                            image.cornerRadiusPx = 0f
                        } else {
                            // Reset to 32 because a recycled holder may still carry the 0 set by
                            // an earlier banner bind.
                            image.cornerRadiusPx = 32f
                            val icon = iconLoader.getIcon(app)
                            if (icon != null) {
                                image.setImageDrawable(BitmapDrawable(context.resources, icon))
                            } else {
                                image.setImageResource(2131230945)
                            }
                        }
                    } else {
                        val icon = iconLoader.getIcon(app)
                        if (icon != null) {
                            image.setImageDrawable(BitmapDrawable(context.resources, icon))
                        } else {
                            image.setImageResource(2131230945)
                        }
                    }

                    // Listeners are replaced on every bind because recycled holders change
                    // position and app.
                    item.focusFrame.setOnClickListener(
                        ClickDispatcher(this@AppGroupDialog, 10, app)
                    )
                    item.focusFrame.setOnKeyListener(
                        ItemKeyListener(this@AppGroupDialog, item, position, app)
                    )
                    item.focusFrame.onFocusChangeListener = ItemFocusListener(position, 0, this@AppGroupDialog, item)
                }
                is AddAppHolder -> {
                    // Equals the add tile's own adapter position; it is recomputed on each bind,
                    // so it stays correct after updateApps changes the list.
                    val insertPos = shownApps.size
                    item.focusFrame.setOnClickListener(ShortcutPickerClickListener(1, this@AppGroupDialog))
                    item.focusFrame.setOnKeyListener(PickerItemKeyListener(item, insertPos, this@AppGroupDialog))
                    item.focusFrame.onFocusChangeListener = FocusChangeDispatcher(item, this@AppGroupDialog, insertPos, 1)
                }
            }
        }
    }

    // ── 分隔 ───────────────────────────────────────────────────

    /**
     * 从第 [threshold] 个位置起（即第二行起）给每项加上 [topOffset] 的顶部间距。
     */
    private class ItemSpacingDecoration(
        private val threshold: Int,
        private val topOffset: Int,
    ) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(
            outRect:          Rect,
            view:                   View,
            parent:  RecyclerView,
            state:        RecyclerView.State,
        ) {
            // Returns NO_POSITION (-1) for views being removed, which is below the threshold, so
            // they get no offset.
            val pos = parent.getChildAdapterPosition(view)
            // With 6 columns and a 28px gap, positions 0–5 get no top offset and position 6 onward
            // get 28px.
            if (pos < threshold) return
            outRect.top = topOffset
        }
    }

}
