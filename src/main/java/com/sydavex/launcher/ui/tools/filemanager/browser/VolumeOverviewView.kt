/*
 * Lays out storage volumes as focusable cards, in rows of at most three, inside a vertical scroll
 * view. showVolumes rebuilds everything on each call. Card, icon and text sizes shrink as the
 * count grows, and each card gets focus, click and key listeners. One card is chosen as the
 * selection. requestInitialFocus later moves focus to a card that already has it, to that
 * selection, or to the first card. Clicks go to a ClickDispatcher built with this view, 6 and the
 * volume.
 */
package com.sydavex.launcher.ui.tools.filemanager.browser

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.background.BackgroundTask
import com.sydavex.launcher.ui.common.LucideIconView
import app.storage.model.VolumeItem
import app.platform.AppHelpers
import app.platform.MediaCodecFilter
import app.home.recommend.ClickDispatcher
import app.tasks.CardGridKeyListener
import app.tasks.FocusHighlightListener2

class VolumeOverviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ScrollView(context, attrs, defStyleAttr) {
    companion object {
        @JvmStatic
        fun createCardBackground(focused: Boolean): GradientDrawable {
            val drawable = GradientDrawable()
            drawable.setCornerRadius(28f)
            if (focused) {
                drawable.setColor(Color.argb(46, 255, 255, 255))
                drawable.setStroke(3, -1)
            } else {
                drawable.setColor(Color.argb(20, 255, 255, 255))
                drawable.setStroke(0, 0)
            }
            return drawable
        }
    }

    var volumeClickListener: ((VolumeItem) -> Unit)? = null
    var navigateUpListener: (() -> Unit)? = null

    /**
     * This is the card that showVolumes picked as current. requestInitialFocus falls back to it
     * when no card already has focus.
     */
    private var selectedLayout: FrameLayout? = null
    private var pendingFocus: Any? = null
    private val container = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setGravity(Gravity.START)
        clipChildren = false
        clipToPadding = false
    }

    /**
     * Holds the cards in row-major order. It is replaced as a whole on every showVolumes call,
     * and left empty when there are no volumes.
     */
    private val itemViews: MutableList<View> = mutableListOf()

    init {
        setFillViewport(true)
        setVerticalScrollBarEnabled(false)
        setHorizontalScrollBarEnabled(false)
        setOverScrollMode(View.OVER_SCROLL_NEVER)
        setClipChildren(false)
        setClipToPadding(false)
        isFocusable = false
        // The scroll view itself never takes focus, and its descendants get the first claim, so
        // D-pad focus lands on the cards.
        descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        lp.gravity = Gravity.TOP or Gravity.START
        lp.topMargin = 0
        addView(container, lp)
    }

    /**
     * Clears the previous rows first and returns early on an empty list, before any card or
     * listener is built.
     */
    fun showVolumes(currentPath: String?, volumes: List<VolumeItem>, activateAfterFocus: Boolean) {
        container.removeAllViews()
        val total = volumes.size
        if (total == 0) {
            itemViews.clear()
            selectedLayout = null
            return
        }
        // For example, 2 volumes give 520×350 cards, a 36 px gap, 120 px icons and 42 px names. 5
        // volumes give 480×280 cards, 92 px icons and 34 px names, in rows of 3 and 2.
        val isMany = total > 3
        val cardW = when {
            total <= 1 -> 560
            total == 2 -> 520
            total == 3 -> 480
            else -> 480
        }
        val cardH = when {
            total <= 1 -> 360
            total == 2 -> 350
            total == 3 -> 340
            else -> 280
        }
        val hGap = when {
            total <= 1 -> 0
            total == 2 -> 36
            total == 3 -> 30
            else -> 30
        }
        val iconS = when {
            total <= 1 -> 130
            total == 2 -> 120
            total == 3 -> 110
            else -> 92
        }
        val nameS = when {
            total <= 1 -> 42f
            total == 2 -> 42f
            total == 3 -> 38f
            else -> 34f
        }
        // chunked(3) splits, for example, 5 volumes into rows of 3 and 2. The flat index
        // rowIdx*3+col, and the later /3 and %3, rely on every row except the last being full.
        val rows = volumes.chunked(3)
        val allCards = mutableListOf<FrameLayout>()
        var firstSelected: FrameLayout? = null

        for (rowIdx in rows.indices) {
            val row = LinearLayout(context)
            row.orientation = LinearLayout.HORIZONTAL
            row.setGravity(Gravity.START or Gravity.CENTER_VERTICAL)
            // With more than three volumes, every row gets the width of three cards plus two gaps
            // (480*3+30*2 = 1500 px). A short last row therefore stays left-aligned under the full
            // rows.
            if (isMany) {
                val rowLp = LinearLayout.LayoutParams(cardW * 3 + hGap * 2, LinearLayout.LayoutParams.WRAP_CONTENT)
                rowLp.gravity = Gravity.START
                if (rowIdx > 0) {
                    rowLp.topMargin = 28
                }
                row.layoutParams = rowLp
            } else {
                val rowLp2 = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                rowLp2.gravity = Gravity.START
                if (rowIdx > 0) {
                    rowLp2.topMargin = 28
                }
                row.layoutParams = rowLp2
            }
            row.clipChildren = false
            row.clipToPadding = false
            val items: List<VolumeItem> = rows[rowIdx]
            for ((col, vol) in items.withIndex()) {
                val flatIdx = rowIdx * 3 + col
                val card = FrameLayout(context)
                card.isFocusable = true
                card.isFocusableInTouchMode = true
                card.clipChildren = false
                card.clipToPadding = false
                card.background = createCardBackground(false)
                val column = LinearLayout(context)
                column.orientation = LinearLayout.VERTICAL
                column.setGravity(Gravity.CENTER)
                val pH = when {
                    isMany -> 28
                    total >= 4 -> 22
                    else -> 44
                }
                val pV = if (isMany) 24 else 36

                column.setPadding(pH, pV, pH, pV)
                column.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                val iv = LucideIconView(context)

                val ip = LinearLayout.LayoutParams(iconS, iconS)

                ip.gravity = Gravity.CENTER_HORIZONTAL
                iv.layoutParams = ip
                iv.setImageResource(vol.iconRes)
                iv.scaleType = ImageView.ScaleType.FIT_CENTER
                iv.setColorFilter(Color.WHITE)
                column.addView(iv)
                val nameTv = TextView(context)

                MediaCodecFilter.styleText(nameTv, vol.name, Color.WHITE, 0, nameS)

                nameTv.typeface = Typeface.DEFAULT_BOLD
                nameTv.gravity = Gravity.CENTER
                nameTv.maxLines = 1
                nameTv.ellipsize = TextUtils.TruncateAt.END
                nameTv.includeFontPadding = false
                val nameLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                nameLp.gravity = Gravity.CENTER_HORIZONTAL
                nameLp.topMargin = if (isMany) 16 else if (total >= 4) 20 else 28

                column.addView(nameTv, nameLp)
                // Storage info is shown only for USB volumes whose text is not blank. Other cards
                // get a single space marked INVISIBLE, which still takes up its height, so the
                // cards' text lines up.
                val foo = vol.isUsb && vol.storageInfo.isNotBlank()

                val infoTv = TextView(context)

                AppHelpers.setTextWithRgb(infoTv, if (foo) vol.storageInfo else " ", 170, 185, 210)
                infoTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, if (isMany) 20f else if (total >= 4) 22f else 24f)

                infoTv.gravity = Gravity.CENTER
                infoTv.maxLines = 1
                infoTv.ellipsize = TextUtils.TruncateAt.END
                infoTv.includeFontPadding = false
                infoTv.visibility = if (foo) View.VISIBLE else View.INVISIBLE
                val infoLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                infoLp.gravity = Gravity.CENTER_HORIZONTAL
                infoLp.topMargin = if (isMany) 8 else 12

                column.addView(infoTv, infoLp)
                card.addView(column)
                // FocusHighlightListener2 receives this view along with the card's icon, name text
                // and info text.
                card.onFocusChangeListener = FocusHighlightListener2(this, iv, nameTv, infoTv)
                card.setOnClickListener(ClickDispatcher(this, 6, vol))
                allCards.add(card)

                val cardLp = LinearLayout.LayoutParams(cardW, cardH)

                // Every card except the last in its row gets a gap after it. When there are more
                // than three volumes, columns 0 and 1 always get the gap, so a lone card in the
                // last row keeps its trailing gap too.
                if (col < items.size - 1 || isMany && col < 2) {
                    cardLp.rightMargin = hGap
                }
                row.addView(card, cardLp)
                // A volume whose path equals currentPath wins, and a later match replaces an
                // earlier one. If nothing matches, the first card (flatIdx 0) stays selected.
                if ((currentPath != null && vol.path == currentPath) || (firstSelected == null && flatIdx == 0)) {
                    firstSelected = card
                }
            }
            container.addView(row)
        }
        itemViews.clear()
        itemViews.addAll(allCards)
        selectedLayout = firstSelected

        // Key listeners are attached only after every card exists, because each one needs the full
        // rows and allCards lists. cardIndex/3 and %3 recover the grid position, so card 4 is row
        // 1, column 1.
        for ((cardIndex, card) in allCards.withIndex()) {
            val rowIdx = cardIndex / 3
            val col = cardIndex % 3
            val row = rows[rowIdx]
            card.setOnKeyListener(CardGridKeyListener(card, rowIdx, this, col, ArrayList<List<*>>(rows), ArrayList<View>(allCards), cardIndex, row.size))
        }

        if (activateAfterFocus && selectedLayout != null) {
            // post defers the BackgroundTask (code 3) to the card's message queue, so it runs
            // after the current call has finished adding every row.
            selectedLayout!!.post(BackgroundTask(3, selectedLayout!!))
        }
    }

    /**
     * Prefers a card that already has focus, then the selected card, then the first card. It
     * returns false only when there are no cards.
     */
    fun requestInitialFocus(): Boolean {
        val target = itemViews.firstOrNull { it.isFocused } ?: selectedLayout ?: itemViews.firstOrNull()
        if (target != null) {
            target.requestFocus()
            return true
        }
        return false
    }
}
