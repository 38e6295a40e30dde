/*
 * Builds a full-screen 1920x1080 TV dialog that lets the user pick one app from a grid, split into
 * installed and system tabs when both kinds exist. Focus is moved by hand: focusItem and focusTab
 * move it between tiles and the tab row, and focusIndex records which one holds it, with -1
 * meaning the tab row. showTab refilters apps into filteredApps, which the adapter reads through a
 * lambda, so filteredApps must be replaced before notifyDataSetChanged runs. Choosing a tile calls
 * selectCallback and then dismisses. Every dismissal runs dismissCallback and first cancels any
 * pending focus post.
 */
package com.sydavex.launcher.ui.home

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.ui.TvScreenScaler
import com.sydavex.launcher.ui.common.RoundedDialogPanel
import app.dialog.UiActionRunner
import app.iconloader.IconLoader
import app.ui.misc.DialogChrome
import app.ui.misc.ScreensaverDialog
import app.platform.MediaCodecFilter

/**
 * paged selects 5 columns, 32-px row spacing, adapter value 226 and banner prefetch, instead of 6
 * columns, 28 px, 260 and icon prefetch.
 */
internal class ShortcutAppPickerDialog(
    context: Context,
    val apps: List<AppItem>,
    private val iconLoader: IconLoader,
    internal val selectCallback: (AppItem) -> Unit,
    val dismissCallback: () -> Unit,
    private val paged: Boolean = false,
) : ScreensaverDialog(context) {

    internal val systemOnly = false
    internal val columns = if (paged) 5 else 6
    private val rowSpacing = if (paged) 32 else 28

    var filteredApps: List<AppItem> = emptyList()
    /**
     * Adapter position of the tile that should hold focus, or -1 while the tab row has it; the
     * back-key handler only returns to the tabs when this is 0 or more.
     */
    var focusIndex = -1
    /** Column of the top-row tile that the up key left for the tab row. */
    internal var returnColumn = 0
    private var scrollOffset = 0
    /**
     * Post queued by focusItem when the target tile is not laid out yet; it is kept so a newer
     * focus move, a tab switch or a dismiss can remove it before it runs.
     */
    private var pendingFocusRunnable: Runnable? = null
    lateinit var grid: RecyclerView
    /**
     * Stays null when the tab row is a plain label, which also turns off back-to-tabs handling and
     * tab styling.
     */
    internal var tabs: Array<TextView>? = null
    internal var selectedTab = 0
    private var emptyView: TextView? = null

    internal companion object {
        val tabBackgroundColor = Color.argb(90, 255, 255, 255)
        val selectedTextColor = Color.WHITE
        val unselectedTextColor = Color.argb(135, 255, 255, 255)

        /**
         * Focus takes precedence over selection: a white pill with black text, then a translucent
         * pill with white text, else no background with dimmed text. A new drawable is created on
         * each call.
         */
        fun styleTab(textView: TextView, selected: Boolean, focused: Boolean) {
            textView.gravity = Gravity.CENTER
            textView.textAlignment = View.TEXT_ALIGNMENT_CENTER
            textView.includeFontPadding = false
            textView.isSingleLine = true
            textView.maxLines = 1
            textView.setPadding(0, 3, 0, 0)
            textView.typeface = Typeface.DEFAULT_BOLD
            when {
                focused -> {
                    textView.background = GradientDrawable().apply {
                        setColor(Color.WHITE)
                        cornerRadius = 35f
                    }
                    textView.setTextColor(Color.BLACK)
                    textView.setShadowLayer(0f, 0f, 0f, 0)
                }
                selected -> {
                    textView.background = GradientDrawable().apply {
                        setColor(tabBackgroundColor)
                        cornerRadius = 35f
                    }
                    textView.setTextColor(selectedTextColor)
                    textView.setShadowLayer(0f, 0f, 0f, 0)
                }
                else -> {
                    textView.background = null
                    textView.setTextColor(unselectedTextColor)
                    textView.setShadowLayer(0f, 0f, 0f, 0)
                }
            }
        }
    }

    /**
     * The data lambda lets the adapter always read the current filteredApps without being rebuilt.
     * On selection, selectCallback runs before dismiss, and dismiss in turn triggers
     * dismissCallback through the dismiss listener.
     */
    private val adapter = ShortcutAdapter(
        iconLoader,
        { filteredApps },
        if (paged) 226 else 260,
        paged,
        { app: AppItem, _: Int ->
            selectCallback(app)
            dismiss()
        },
        { holder -> focusItem(holder.bindingAdapterPosition) },
        // UP from the first row, or BACK, returns to the tab row.
        { holder, keyCode, event ->
            val toTabs = event.action == KeyEvent.ACTION_DOWN && !systemOnly && tabs != null &&
                (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_DPAD_UP && holder.bindingAdapterPosition in 0 until columns)
            if (toTabs) focusTab()
            toTabs
        },
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        DialogChrome.applyWindowStyle(window)
        // The host fills the 1920x1080 surface, and clicks on it outside the panel dismiss the
        // dialog. The panel is made clickable so taps on it are consumed there and do not reach
        // the host.
        val host = FrameLayout(context).apply {
            clipChildren = false
            clipToPadding = false
            isClickable = true
            setOnClickListener { dismiss() }
        }
        DialogChrome.setupDialogBackground(this, host)

        val dialogPanel = RoundedDialogPanel(context, RoundedDialogPanel.BORDER_COLOR, 16).apply {
            isClickable = true
        }

        grid = RecyclerView(context).apply {
            setLayoutManager(object : GridLayoutManager(context, columns) {
                // Lays out 120 extra pixels at both ends, so nearby rows exist before scrolling
                // reaches them and focusItem can more often find a tile without waiting.
                override fun calculateExtraLayoutSpace(
                    state: RecyclerView.State,
                    extraLayoutSpace: IntArray,
                ) {
                    extraLayoutSpace[0] = 120
                    extraLayoutSpace[1] = 120
                }
            }.apply {
                isItemPrefetchEnabled = true
                // Prefetches two rows, e.g. 12 items with 6 columns.
                initialPrefetchItemCount = columns * 2
            })
            this.adapter = this@ShortcutAppPickerDialog.adapter
            itemAnimator = null
            overScrollMode = View.OVER_SCROLL_NEVER
            setHasFixedSize(true)
            // The view cache holds four rows and the pool holds six rows of view type 0, which is
            // 24 and 36 views with 6 columns.
            setItemViewCacheSize(columns * 4)
            recycledViewPool.setMaxRecycledViews(0, columns * 6)
            clipChildren = false
            clipToPadding = false
            if (Build.VERSION.SDK_INT >= 21) {
                clipToOutline = false
            }
            setPadding(30, 32, 30, 120)
            // Keeps the grid and its tiles out of normal focus traversal, so focus enters the grid
            // only through the explicit focusItem calls.
            isFocusable = false
            isFocusableInTouchMode = false
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State,
                ) {
                    // The first row, positions 0 until columns, gets no top offset, and every
                    // later row is pushed down by rowSpacing; e.g. position 6 with 6 columns gets
                    // 28 px.
                    val position = parent.getChildAdapterPosition(view)
                    if (position >= columns) {
                        outRect.top = rowSpacing
                    }
                }
            })
        }
        // Overlays the grid in the same frame and is shown by showTab only when filteredApps is
        // empty.
        emptyView = TextView(context).apply {
            MediaCodecFilter.styleText(this, "暂无可选择的应用", Color.argb(180, 255, 255, 255), 0, 30f)
            includeFontPadding = false
            gravity = Gravity.CENTER
            visibility = View.GONE
        }
        val gridFrame = FrameLayout(context).apply {
            clipChildren = true
            clipToPadding = true
            addView(grid, FrameLayout.LayoutParams(-1, -1))
            addView(emptyView, FrameLayout.LayoutParams(-1, -1))
        }
        dialogPanel.addView(
            gridFrame,
            FrameLayout.LayoutParams(-1, -1).apply {
                // Pushes the grid below the 88-px tab row that is added on top of the panel next.
                topMargin = 88
            },
        )

        val tabRow = FrameLayout(context).apply {
            clipChildren = false
            clipToPadding = false
            setBackgroundColor(Color.TRANSPARENT)
            // Two tabs appear only when at least one system app exists; otherwise a single label
            // is shown and tabs stays null.
            val hasSystemApps = !systemOnly && apps.any { it.isSystem }
            when {
                systemOnly -> {
                    addView(
                        createLabel("系统应用"),
                        FrameLayout.LayoutParams(-1, 88),
                    )
                }
                !hasSystemApps -> {
                    addView(
                        createLabel("已安装应用"),
                        FrameLayout.LayoutParams(-1, 88),
                    )
                }
                else -> {
                    val tabContainer = LinearLayout(context).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER
                        clipChildren = false
                        clipToPadding = false
                        // Tab 0 lists non-system apps and tab 1 lists system apps, matching the
                        // filter in showTab.
                        tabs = arrayOf(
                            createTab(0, "已安装应用"),
                            createTab(1, "系统应用"),
                        )
                        addView(
                            tabs!![0],
                            LinearLayout.LayoutParams(300, 70).apply {
                                marginEnd = 28
                                gravity = Gravity.CENTER
                            },
                        )
                        addView(
                            tabs!![1],
                            LinearLayout.LayoutParams(300, 70).apply {
                                gravity = Gravity.CENTER
                            },
                        )
                    }
                    addView(
                        tabContainer,
                        FrameLayout.LayoutParams(-2, 88, Gravity.CENTER),
                    )
                }
            }
        }
        // Added after gridFrame, so the tab row draws over the top strip of the panel.
        dialogPanel.addView(tabRow, FrameLayout.LayoutParams(-1, 88))
        host.addView(
            dialogPanel,
            FrameLayout.LayoutParams(1500, 860, Gravity.CENTER),
        )

        setContentView(
            TvScreenScaler(context).apply {
                addView(host, ViewGroup.LayoutParams(1920, 1080))
            },
        )
        (window?.decorView as? ViewGroup)?.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        // Back from the grid returns to the tab row when there is one.
        setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK &&
                event.action == KeyEvent.ACTION_UP &&
                focusIndex >= 0 &&
                tabs != null
            ) {
                focusTab()
                true
            } else {
                false
            }
        }
        // Runs for every dismissal, including tile selection and clicks outside the panel, so
        // dismissCallback always follows selectCallback when a tile is chosen.
        setOnDismissListener { dismissCallback() }
    }

    override fun onStart() {
        super.onStart()
        // Makes the window full screen so the scaler view gets the whole display.
        window?.setLayout(-1, -1)
        // Rebuilds the grid each time the dialog starts, on tab 0 because systemOnly is false. It
        // then, after layout via post, lets the window and the grid take focus again and focuses
        // the first tile, or the tab row when there are no apps.
        showTab(
            tabIndex = if (systemOnly) 1 else 0,
            focusFirst = false,
        )
        grid.post(UiActionRunner(16, this))
    }

    override fun dismiss() {
        // Removes a queued focus post so it cannot act on the grid of a closed dialog.
        cancelPendingFocus()
        grid.stopScroll()
        super.dismiss()
    }

    internal fun focusTab() {
        cancelPendingFocus()
        // Setting -1 marks the tab row as the focus owner, so a later back key is not turned into
        // another focusTab call.
        focusIndex = -1
        grid.stopScroll()
        if (!systemOnly) {
            tabs?.getOrNull(selectedTab)?.requestFocus()
        }
    }

    internal fun focusItem(index: Int) {
        // Out-of-range indices, which means every index when filteredApps is empty, are ignored
        // and leave focusIndex unchanged.
        if (index !in filteredApps.indices) {
            return
        }
        focusIndex = index
        cancelPendingFocus()
        // The tile is looked up through the layout manager first and then through the view holder,
        // so an attached tile is focused right away without a post.
        val immediateFrame = (grid.layoutManager?.findViewByPosition(index) as? ShortcutPickerTile)
            ?: (grid.findViewHolderForAdapterPosition(index) as? ShortcutAdapter.ShortcutViewHolder)?.tile
        if (immediateFrame != null) {
            if (!immediateFrame.frame.isFocused) {
                immediateFrame.frame.requestFocus()
            }
            immediateFrame.ensureVisibleOnScreen()
            return
        }
        // Scrolls so that the tile is created, then retries the lookup on the next frame; if the
        // tile is still missing, the post gives up silently.
        grid.scrollToPosition(index)
        // The tile is not laid out yet; focus it once the scroll has produced it.
        pendingFocusRunnable = Runnable {
            pendingFocusRunnable = null
            val tile = (grid.findViewHolderForAdapterPosition(index) as? ShortcutAdapter.ShortcutViewHolder)?.tile
            if (tile != null) {
                if (!tile.frame.isFocused) {
                    tile.frame.requestFocus()
                }
                tile.ensureVisibleOnScreen()
            }
        }.also { runnable ->
            grid.post(runnable)
        }
    }

    internal fun showTab(
        tabIndex: Int,
        focusFirst: Boolean,
    ) {
        cancelPendingFocus()
        focusIndex = -1
        scrollOffset = 0
        selectedTab = tabIndex
        // tabIndex 0 keeps non-system apps, and any other value keeps system apps.
        filteredApps = apps.filter { app ->
            if (tabIndex == 0) !app.isSystem else app.isSystem
        }
        // Passing hasFocus keeps the focused style on a tab that was clicked or is still focused.
        tabs?.forEachIndexed { index, tabView ->
            styleTab(tabView, index == tabIndex, tabView.hasFocus())
        }
        grid.stopScroll()
        (grid.layoutManager as? GridLayoutManager)?.scrollToPositionWithOffset(0, 0)
        // The whole list was replaced, so every item is rebound.
        adapter.notifyDataSetChanged()
        if (paged) {
            // Warms the loader with the first four rows, e.g. 24 apps with 6 columns or 20 with 5
            // in paged mode.
            filteredApps.take(columns * 4).forEach { app -> iconLoader.loadCardAsync(app, false) {} }
        } else {
            iconLoader.prefetchIcons(filteredApps.take(columns * 4))
        }
        emptyView?.visibility = if (filteredApps.isEmpty()) View.VISIBLE else View.GONE
        // Tab clicks pass false, so focus stays on the tab after switching.
        if (focusFirst) {
            focusItem(0)
        }
    }

    private fun createTab(index: Int, text: String): TextView {
        return TextView(context).apply {
            this.text = text
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 40f)
            gravity = Gravity.CENTER
            textAlignment = View.TEXT_ALIGNMENT_CENTER
            includeFontPadding = false
            isSingleLine = true
            maxLines = 1
            setPadding(0, 3, 0, 0)
            typeface = Typeface.DEFAULT_BOLD
            isFocusable = true
            isFocusableInTouchMode = false
            // selectedTab is still 0 while onCreate runs, so tab 0 starts in the selected style.
            styleTab(this, index == selectedTab, false)
            setOnClickListener { showTab(index, false) }
            setOnFocusChangeListener { _, hasFocus ->
                styleTab(this, index == selectedTab, hasFocus)
            }
            // D-pad down on key-down jumps to the first tile and returns true, so default focus
            // search does not also run.
            setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    focusItem(0)
                    true
                } else {
                    false
                }
            }
        }
    }

    /**
     * Builds the single heading used instead of tabs when only one kind of app exists.
     */
    private fun createLabel(text: String): TextView {
        return TextView(context).apply {
            MediaCodecFilter.styleText(this, text, -1, 0, 40f)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            textAlignment = View.TEXT_ALIGNMENT_CENTER
            includeFontPadding = false
            isSingleLine = true
            maxLines = 1
            setPadding(0, 0, 0, 0)
            setShadowLayer(4f, 0f, 2f, Color.argb(140, 0, 0, 0))
        }
    }

    fun cancelPendingFocus() {
        // Clears the field only after removing the post, so the same runnable can never run after
        // being replaced.
        pendingFocusRunnable?.let { runnable ->
            grid.removeCallbacks(runnable)
            pendingFocusRunnable = null
        }
    }
}
