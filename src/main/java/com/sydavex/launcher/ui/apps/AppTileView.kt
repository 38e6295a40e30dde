/*
 * A reusable tile that shows up to four app images in a 2×2 grid inside a focus-outlined frame,
 * with a marquee title below and four optional direction arrows around it. The constructor builds
 * one fixed view tree whose pixel geometry depends on isWide. bind clears and refills the grid,
 * title and arrows each time the tile is reused. Wide tiles load card images through loadItemIcon,
 * while compact tiles take icons synchronously from IconLoader. Late asynchronous results are
 * dropped by comparing bindGeneration and each image's tag, so they never overwrite a newer bind.
 */
package com.sydavex.launcher.ui.apps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import app.ui.misc.BitmapShapes
import com.sydavex.launcher.R
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.ui.common.AppDownloadProgressOverlay
import com.sydavex.launcher.ui.common.AppStatusBadgeView
import com.sydavex.launcher.ui.common.FocusMarqueePolicy
import com.sydavex.launcher.ui.common.MarqueeTextView
import com.sydavex.launcher.ui.common.RoundedImageView
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import app.iconloader.IconLoader
import app.install.AppDownloadCoordinator
import app.boost.overlay.FocusOutlineStyler
import app.packages.PackageInfoCache
import app.remoteimage.RemoteImageLoader
import app.common.AppUtils

class AppTileView(
    context: Context,
    val isWide: Boolean
) : FrameLayout(context) {

    /**
     * The public host of the outline; it holds the icon view, progress overlay, status badge and
     * grid container, and it also drives the label's marquee.
     */
    val frame: FocusOutlineFrame
    val iconView: RoundedImageView
    val statusBadge: AppStatusBadgeView
    val progressOverlay: AppDownloadProgressOverlay
    val label: MarqueeTextView
    val iconContainer: FrameLayout
    /**
     * The unfocused label alpha is 153 of 255 on TV devices and 235 otherwise; applyFocus switches
     * to white on focus and back to this value.
     */
    private val labelColor = if (AppUtils.isTvDevice(context)) Color.argb(153, 255, 255, 255) else Color.argb(235, 255, 255, 255)
    private val topArrow: ImageView
    private val bottomArrow: ImageView
    private val leftArrow: ImageView
    private val rightArrow: ImageView
    /**
     * Set from isActive in bind. While true, applyArrowVisibility hides the label and shows arrows
     * in its place.
     */
    var arrowsEnabled = false
    /**
     * Incremented on every bind. Asynchronous callbacks compare the value they captured against it
     * and discard results from an earlier bind.
     */
    var bindGeneration = 0

    init {
        frame = FocusOutlineFrame(context).apply {
            cornerRadiusPx = if (isWide) 32f else 40f
            clipContentToRadius = false
            focusBorderColor = Color.WHITE
            focusBorderWidth = 4.5f
            focusPaddingPx = 0f
            focusInDuration = 180L
            focusOutDuration = 140L
        }
        iconView = RoundedImageView(context).apply {
            cornerRadiusPx = if (isWide) 32f else 36f
            scaleType = android.widget.ImageView.ScaleType.FIT_XY
        }
        statusBadge = AppStatusBadgeView(context, compact = false).apply {
            cardCornerRadius = if (isWide) 32f else 36f
            cornerGravity = android.view.Gravity.BOTTOM or android.view.Gravity.END
        }
        progressOverlay = AppDownloadProgressOverlay(
            context,
            enableBlur = true,
            cornerRadiusDp = if (isWide) 32f else 36f
        )
        iconContainer = FrameLayout(context).apply {
            background = GradientDrawable().apply {
                setColor(Color.argb(26, 255, 255, 255))
                cornerRadius = if (isWide) 32f else 36f
            }
        }
        label = MarqueeTextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, if (isWide) 32f else 34f)
            gravity = Gravity.CENTER
            includeFontPadding = false
            isSingleLine = true
            if (isWide) {
                FocusOutlineStyler.styleLabelText(this, false, false)
            } else {
                setTextColor(labelColor)
                setShadowLayer(4f, 0f, 2f, Color.argb(140, 0, 0, 0))
            }
        }
        val arrowContainer = FrameLayout(context).apply {
            clipChildren = false
            clipToPadding = false
        }
        // Arrows start GONE. The side arrows are shifted by ±110 px on compact tiles or ±144 px on
        // wide ones so they sit outside the card.
        topArrow = createArrow(R.drawable.arrow_up, 0f)
        bottomArrow = createArrow(R.drawable.arrow_down, 0f)
        leftArrow = createArrow(R.drawable.arrow_left, if (isWide) -144f else -110f)
        rightArrow = createArrow(R.drawable.arrow_right, if (isWide) 144f else 110f)
        clipChildren = false
        clipToPadding = false

        // The wide layout uses a 248×148 frame with a 4 px top margin and the label at 176. The
        // compact layout uses a 168×168 frame with 160×160 children inset by 4 px and the label at
        // 188. Children draw in the order added, so the grid container sits above the icon,
        // overlay and badge.
        if (isWide) {
            frame.background = null
            iconView.scaleType = android.widget.ImageView.ScaleType.FIT_XY
            frame.addView(iconView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            frame.addView(progressOverlay, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            frame.addView(statusBadge, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END).apply {
                rightMargin = 0
                bottomMargin = 0
            })
            frame.addView(iconContainer, LayoutParams(248, 148, Gravity.CENTER))
            arrowContainer.addView(frame, LayoutParams(248, 148, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                topMargin = 4
            })
            arrowContainer.addView(label, LayoutParams(248, 46, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                topMargin = 176
            })
            arrowContainer.addView(topArrow, indicatorLayoutParams(top = true))
            arrowContainer.addView(bottomArrow, indicatorLayoutParams(top = false))
            arrowContainer.addView(leftArrow, arrowLayoutParams())
            arrowContainer.addView(rightArrow, arrowLayoutParams())
            addView(arrowContainer, LayoutParams(248, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
            // Apply unified focus styling
            FocusOutlineStyler.applyFocusOutlineWithFlags(
                frame,
                arrowContainer,
                FocusOutlineStyler.computeLabelCenterX(148, 4, 12),
                false
            )
        } else {
            frame.addView(iconView, LayoutParams(160, 160).apply {
                leftMargin = 4
                topMargin = 4
            })
            frame.addView(progressOverlay, LayoutParams(160, 160).apply {
                leftMargin = 4
                topMargin = 4
            })
            frame.addView(statusBadge, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END).apply {
                rightMargin = 4
                bottomMargin = 4
            })
            frame.addView(iconContainer, LayoutParams(160, 160).apply {
                leftMargin = 4
                topMargin = 4
            })
            arrowContainer.addView(frame, LayoutParams(168, 168, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
            arrowContainer.addView(label, LayoutParams(220, 46, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                topMargin = 188
            })
            arrowContainer.addView(topArrow, indicatorLayoutParams(top = true))
            arrowContainer.addView(bottomArrow, indicatorLayoutParams(top = false))
            arrowContainer.addView(leftArrow, arrowLayoutParams())
            arrowContainer.addView(rightArrow, arrowLayoutParams())
            addView(arrowContainer, LayoutParams(220, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
            // Apply unified focus styling
            FocusOutlineStyler.applyFocusStyleConditional(
                frame,
                arrowContainer,
                110f,
                FocusOutlineStyler.computeLabelCenterX(160, 4, 12),
                false
            )
        }
        // Drive the label's marquee from the tile's focus outline
        label.unregisterFocusListener()
        label.focusOutline = frame
        label.surface = FocusMarqueePolicy.Surface.GRID
        label.hasFocus = false
        if (label.attachedToWindow) {
            label.registerFocusListener()
        }
        label.updateFocusState()
    }

    fun bind(
        title: String,
        apps: List<AppItem>,
        icons: IconLoader,
        isActive: Boolean,
        availableDirections: BooleanArray?
    ) {
        // Captured for the asynchronous loads started below; a later bind makes this value stale.
        val currentBind = ++bindGeneration
        arrowsEnabled = isActive
        // Every piece is reset because the tile is reused. iconView stays hidden and all images go
        // into iconContainer.
        iconView.visibility = GONE
        iconContainer.visibility = VISIBLE
        iconContainer.removeAllViews()
        // Resetting with empty values keeps no download progress or badge left over from a
        // previous bind.
        progressOverlay.resetState("")
        statusBadge.bind("", 0L, "", null)
        if (isWide) {
            frame.background = null
        }

        // Compact: 60 px icons at x 14 and 86 leave a 12 px gap (14+60=74) and 14 px to the right
        // edge of 160 (86+60=146). Wide: 94×55 icons at x 24 and 130 end at 224 of 248, and rows
        // at y 12 and 81 end at 136 of 148.
        val pos = if (isWide) {
            // 2×2 grid of 94x55 icons, given as (left, top) margins
            listOf(24 to 12, 130 to 12, 24 to 81, 130 to 81)
        } else {
            listOf(14 to 14, 86 to 14, 14 to 86, 86 to 86)
        }

        // Only the first four apps are shown. Fewer apps leave slots empty, and an empty list
        // leaves the grid blank.
        apps.take(4).forEachIndexed { index, item ->
            val (x, y) = pos[index]
            val iconSize = if (isWide) 60 else 60
            val w = if (isWide) 94 else iconSize
            val h = if (isWide) 55 else iconSize
            val iconParams = FrameLayout.LayoutParams(w, h).apply {
                leftMargin = x
                topMargin = y
            }
            val iconImage = RoundedImageView(context).apply {
                cornerRadiusPx = 16f
                scaleType = if (isWide) ImageView.ScaleType.FIT_XY else ImageView.ScaleType.FIT_CENTER
            }
            // Wide tiles fetch card images, possibly asynchronously. Compact tiles use getIcon
            // directly and fall back to the placeholder drawable when it returns null.
            if (isWide) {
                loadItemIcon(iconImage, item, icons, currentBind, w, h, 16f)
            } else {
                val icon = icons.getIcon(item)
                if (icon != null) {
                    setRoundedBitmap(iconImage, icon, 16f, w, h)
                } else {
                    iconImage.cornerRadiusPx = 16f
                    iconImage.setImageResource(R.drawable.app_icon_placeholder)
                }
            }
            iconContainer.addView(iconImage, iconParams)
        }

        label.text = title
        contentDescription = title
        // Arrow visibility also decides whether the label shows. applyFocus runs with
        // animate=false so the reused tile snaps to the frame's current focus state.
        applyArrowVisibility(availableDirections)
        applyFocus(frame.hasFocus(), animate = false)
    }

    /**
     * Checks RemoteImageLoader's cache first and draws a hit at once at 160×160 with radius 36,
     * storing it in iconLoader. On a miss it shows the placeholder and loads asynchronously.
     */
    fun loadRemoteIcon(
        iconImage: RoundedImageView,
        url: String,
        item: AppItem,
        iconLoader: IconLoader,
        currentBind: Int
    ) {
        val itemId = item.id
        RemoteImageLoader.getCachedBitmap(0, url)?.let {
            iconImage.tag = itemId
            setRoundedBitmap(iconImage, it, 36f, 160, 160)
            iconLoader.cacheBitmap(item, it)
            return
        }
        // The placeholder is skipped when the image already shows this item, so an existing
        // picture is not replaced while reloading.
        if (iconImage.tag != itemId || iconImage.drawable == null) {
            iconImage.cornerRadiusPx = 36f
            iconImage.setImageResource(R.drawable.app_icon_placeholder)
        }
        iconImage.tag = itemId
        // The result is applied only if no newer bind happened, the tag still names this item and
        // the bitmap is non-null.
        RemoteImageLoader.load(context, url, 160, 160) { bitmap ->
            if (currentBind == bindGeneration && iconImage.tag == itemId && bitmap != null) {
                setRoundedBitmap(iconImage, bitmap, 36f, 160, 160)
                iconLoader.cacheBitmap(item, bitmap)
            }
        }
    }

    /**
     * Used by bind to restore the state; the label color follows focus, styled by
     * FocusOutlineStyler on wide tiles and set directly on compact ones.
     */
    fun applyFocus(focused: Boolean, animate: Boolean) {
        frame.animateFocus(focused, animate)
        // Reset any vertical offset on the label
        if (label.translationY != 0f) label.translationY = 0f
        if (isWide) {
            FocusOutlineStyler.styleLabelText(label, focused, withShadow = false)
        } else {
            label.setTextColor(if (focused) Color.WHITE else labelColor)
        }
    }

    /**
     * Horizontal placement comes from translationX here, while vertical placement comes from the
     * layout params chosen per arrow.
     */
    private fun createArrow(drawableRes: Int, offsetX: Float): ImageView {
        return ImageView(context).apply {
            setImageResource(drawableRes)
            scaleType = ImageView.ScaleType.FIT_CENTER
            translationX = offsetX
            visibility = GONE
        }
    }

    /**
     * Centers the 19×34 side arrow vertically on the card. Compact: (168-34)/2+0 = 67. Wide:
     * (148-34)/2+4 = 61 with integer division.
     */
    private fun arrowLayoutParams(): FrameLayout.LayoutParams {
        val arrowWidth = 19
        val arrowHeight = 34
        val topOffset = if (isWide) 4 else 0
        val cardHeight = if (isWide) 148 else 168
        val arrowTop = (cardHeight - arrowHeight) / 2 + topOffset
        return FrameLayout.LayoutParams(
            arrowWidth,
            arrowHeight,
            Gravity.TOP or Gravity.CENTER_HORIZONTAL
        ).apply {
            topMargin = arrowTop
        }
    }

    /**
     * Places the 34×19 up and down arrows above or below the card. safeMargin uses the side
     * arrows' offset, so the vertical and horizontal gaps match. Compact: 110-84-9.5 = 16.5 → 16,
     * giving top -35 and bottom 184. Wide: 144-124-9.5 = 10.5 → 10, giving top -25 and bottom 162.
     * Negative margins stay visible because clipping is off.
     */
    private fun indicatorLayoutParams(top: Boolean): FrameLayout.LayoutParams {
        val offset = if (isWide) 144f else 110f
        val arrowHeight = 19f
        val arrowWidth = 34f
        val topOffset = if (isWide) 4 else 0
        val cardHeightRaw = if (isWide) 148 else 168
        val cardWidthRaw = if (isWide) 248 else 168
        val safeMargin = (kotlin.math.abs(offset) - (cardWidthRaw / 2f) - (arrowHeight / 2f)).toInt()

        return FrameLayout.LayoutParams(
            arrowWidth.toInt(),
            arrowHeight.toInt(),
            Gravity.TOP or Gravity.CENTER_HORIZONTAL
        ).apply {
            topMargin = if (top) {
                topOffset - (safeMargin + arrowHeight.toInt())
            } else {
                topOffset + cardHeightRaw + safeMargin
            }
        }
    }

    /**
     * A null array shows all four arrows. Otherwise indexes 0 to 3 mean top, bottom, left and
     * right, and getOrNull hides any arrow whose index is missing.
     */
    fun applyArrowVisibility(availableDirections: BooleanArray?) {
        label.visibility = if (arrowsEnabled) GONE else VISIBLE
        val arrows = listOf(topArrow, bottomArrow, leftArrow, rightArrow)
        if (!arrowsEnabled) {
            arrows.forEach { it.visibility = GONE }
            return
        }
        if (availableDirections == null) {
            arrows.forEach { it.visibility = VISIBLE }
            return
        }

        topArrow.visibility = if (availableDirections.getOrNull(0) == true) VISIBLE else GONE
        bottomArrow.visibility = if (availableDirections.getOrNull(1) == true) VISIBLE else GONE
        leftArrow.visibility = if (availableDirections.getOrNull(2) == true) VISIBLE else GONE
        rightArrow.visibility = if (availableDirections.getOrNull(3) == true) VISIBLE else GONE
    }

    /**
     * Asks ancestors to scroll the tile into view. The fixed height covers the card and label:
     * wide 176+46 = 222, compact 188+46 = 234.
     */
    fun requestVisibleRect() {
        // Always request at least a 1px wide area
        val tileWidth = width.coerceAtLeast(1)
        val tileHeight = if (isWide) 222 else 234
        val rect = Rect(0, 0, tileWidth, tileHeight)
        requestRectangleOnScreen(rect, true)
    }

    /**
     * The lookup order is a cached card first. Installed apps then try the banner, a peeked remote
     * bitmap and an asynchronous card load. Other apps try a cached remote bitmap, then a 248×148
     * remote load. With no URL the image is cleared.
     */
    fun loadItemIcon(
        iconImage: RoundedImageView,
        item: AppItem,
        iconLoader: IconLoader,
        currentBind: Int,
        w: Int,
        h: Int,
        radius: Float
    ) {
        val itemId = item.id
        // The tag marks which item owns this view, so asynchronous callbacks can ignore results
        // for another item.
        iconImage.tag = itemId
        iconLoader.getCachedCard(item)?.let {
            setRoundedBitmap(iconImage, it, radius, w, h)
            return
        }

        val isInstalled = PackageInfoCache.isPackageInstalled(context, item.packageName)
        if (isInstalled) {
            iconLoader.loadBanner(item)?.let {
                setRoundedBitmap(iconImage, it, radius, w, h)
                return
            }
            if (item.iconUrl.isNotBlank()) {
                RemoteImageLoader.peekCachedBitmap(item.iconUrl)?.let {
                    setRoundedBitmap(iconImage, it, radius, w, h)
                    iconLoader.cacheCard(item, it)
                    return
                }
            }
            if (iconImage.tag == itemId && iconImage.drawable != null) {
                // Keep previous image until the new one is ready
            } else {
                iconImage.setImageDrawable(null)
            }
            // A cache miss calls back on the loader's thread, so the view is touched on its own.
            iconLoader.loadCardAsync(item, fastOnly = false) { bitmap -> iconImage.post {
                if (currentBind == bindGeneration && iconImage.tag == itemId && bitmap != null) {
                    setRoundedBitmap(iconImage, bitmap, radius, w, h)
                    iconLoader.cacheCard(item, bitmap)
                }
            } }
            return
        }

        // A blank item URL falls back to the coordinator's remote info, then to blank, which leads
        // to the clearing branch below.
        val iconUrl = item.iconUrl.ifBlank {
            AppDownloadCoordinator.getRemoteInfo(item.packageName)?.iconUrl ?: ""
        }
        if (iconUrl.isNotBlank()) {
            RemoteImageLoader.getCachedBitmap(0, iconUrl)?.let {
                setRoundedBitmap(iconImage, it, radius, w, h)
                iconLoader.cacheCard(item, it)
                return
            }
            if (iconImage.tag == itemId && iconImage.drawable != null) {
                // Keep previous image until the new one is ready
            } else {
                iconImage.setImageDrawable(null)
            }
            // The image is decoded at the wide card size; setRoundedBitmap then scales it to w×h.
            RemoteImageLoader.load(
                context,
                iconUrl,
                248,
                148
            ) { bitmap ->
                if (currentBind == bindGeneration && iconImage.tag == itemId && bitmap != null) {
                    setRoundedBitmap(iconImage, bitmap, radius, w, h)
                    iconLoader.cacheCard(item, bitmap)
                }
            }
        } else {
            iconImage.setImageDrawable(null)
        }
    }

    companion object {
        /**
         * Null or recycled bitmaps leave the view unchanged. Corners are baked into a copy at the
         * target size, so the view's own radius is then zeroed.
         */
        fun setRoundedBitmap(
            view: RoundedImageView,
            bitmap: Bitmap?,
            cornerRadius: Float,
            width: Int,
            height: Int
        ) {
            if (bitmap != null && !bitmap.isRecycled) {
                view.setImageBitmap(
                    BitmapShapes.createRoundedBitmap(
                        bitmap,
                        cornerRadius,
                        width,
                        height
                    )
                )
                view.cornerRadiusPx = 0f
            }
        }
    }
}
