/*
 * Lays out full-size child views on a shared design canvas (1920×1080 or wider) and scales and
 * centres each one to fit whatever size the host is measured at. Each child carries design-pixel
 * offsets in ScaledLayoutParams; applyDesignTransform turns them into scale and translation, and
 * touch dispatch runs the same math in reverse. Tracked layers (wallpaper, overlay frame, marquee,
 * HUD, incoming, screensaver, lock) are held in fields and put back into a fixed z-order by
 * restackChildren after every change. startTransition swaps pages either instantly or through one
 * of three animator styles, may freeze pages into bitmap snapshots, and its end listeners finish
 * through finishTransition.
 */
package com.sydavex.launcher.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.view.animation.PathInterpolatorCompat
import animation.DrawerRevealListener
import animation.DrawerScaleListener
import animation.PageLayer
import animation.PushInterpolator
import animation.ScreenSlideListener
import app.common.AppUtils
import com.sydavex.launcher.core.log.Logger
import com.sydavex.launcher.domain.PageTurnStyles
import kotlin.math.max
import kotlin.math.min

/**
 * Lays out page content on a design canvas (1920×1080 by default) and scales it to fit the view.
 */
class TvScreenScaler(context: Context) : ViewGroup(context) {

    /**
     * Design size is global mutable state shared by every scaler and by ScaleMath; an instance
     * with ownsDesignWidth rewrites it from onMeasure, and layout params created afterwards use
     * the new size.
     */
    companion object Layout {
        @JvmStatic
        var designWidth = 1920
        @JvmStatic
        var designHeight = 1080
        /**
         * When true, mapLeftEdge and mapRightEdge shift by half the extra width instead of
         * stretching, and scaleToDisplay returns its input unchanged.
         */
        @JvmStatic
        var centeredComposition = false
        @JvmStatic
        val contentStretch: Float get() = ScaleMath.getContentStretch2()
        @JvmStatic
        val extraWidth: Int get() = ScaleMath.getExtraWidth2()

        // Completes a page turn: resets the incoming page, parks or removes the old ones and restacks.
        @JvmStatic
        fun finishTransition(
            scaler: TvScreenScaler,
            view: View,
            views: List<View>,
            detach: Boolean,
            offset: Float,
            onComplete: (() -> Unit)?
        ) {
            // Drops the finished animator so the next startTransition has nothing to cancel.
            scaler.animator = null
            // Transitions turn child clipping on while they run; it is switched off again here.
            scaler.clipChildren = false
            scaler.resetView(view)
            // With detach, the old pages are parked at offset and hidden; without it, they are
            // reset and removed from this group.
            scaler.applyToViews(views, detach, offset)
            // Restacking after the removals puts the tracked layers back above the remaining page.
            scaler.restackChildren()
            onComplete?.invoke()
        }

        // Clips the view to the given design height; a non-positive height hides it.
        @JvmStatic
        fun applyClipHeight(rect: Rect?, view: View, height: Float) {
            // startTransition passes a null rect when no reveal clipping is used, and then the
            // view is left as it is.
            if (rect == null) return
            // Truncation means any height below 1, such as 0.9, counts as zero and hides the view.
            val visibleHeight = height.toInt()
            if (visibleHeight <= 0) {
                view.visibility = View.INVISIBLE
            } else {
                if (view.visibility != View.VISIBLE) view.visibility = View.VISIBLE
                // The rect spans the full design width, from the view's top down to the visible
                // height, in the view's own unscaled coordinates.
                rect.set(0, 0, designWidth, visibleHeight)
                view.clipBounds = rect
            }
        }
    }

    /** Scale and position helpers for the design canvas. */
    object ScaleMath {
        /**
         * Uses the smaller axis ratio so the whole canvas fits. At 1280×720 without icon mode both
         * ratios are 0.667; in icon mode a 5% margin per side leaves 1152×648, giving 0.6. A
         * non-positive size returns the 0.01 floor, so callers that divide by the scale never
         * divide by zero.
         */
        fun computeScale(maxWidth: Int, maxHeight: Int, iconMode: Boolean): Float {
            if (maxWidth <= 0 || maxHeight <= 0) return 0.01f
            val marginX = if (iconMode) maxWidth * 0.05f else 0f
            val marginY = if (iconMode) maxHeight * 0.05f else 0f
            val scaleX = (maxWidth - marginX * 2f) / designWidth
            val scaleY = (maxHeight - marginY * 2f) / designHeight
            return minOf(scaleX, scaleY).coerceAtLeast(0.01f)
        }

        /**
         * Centres the scaled canvas horizontally within the margins. A 2560×1080 host with the
         * default design size gives scale min(1.333, 1) = 1 and offset (2560 − 1920) / 2 = 320.
         */
        fun computeOffsetX(maxWidth: Int, maxHeight: Int, iconMode: Boolean): Float {
            val scale = computeScale(maxWidth, maxHeight, iconMode)
            val leftMargin = if (iconMode) maxWidth * 0.05f else 0f
            return (maxWidth - leftMargin * 2f - designWidth * scale) / 2f + leftMargin
        }

        /**
         * Centres vertically in the same way. At 1920×1200 the scale is min(1, 1.111) = 1 and the
         * offset is (1200 − 1080) / 2 = 60.
         */
        fun computeOffsetY(maxWidth: Int, maxHeight: Int, iconMode: Boolean): Float {
            val scale = computeScale(maxWidth, maxHeight, iconMode)
            val topMargin = if (iconMode) maxHeight * 0.05f else 0f
            return (maxHeight - topMargin * 2f - designHeight * scale) / 2f + topMargin
        }
        /**
         * Called from onMeasure of the owning scaler; it writes the shared companion fields, so it
         * affects every scaler and every ScaledLayoutParams created afterwards.
         */
        fun updateDesignSize(maxWidth: Int, maxHeight: Int, isAppIcon: Boolean) {
            // The flag keeps 1920x1080; otherwise the design size follows the screen's aspect ratio.
            if (isAppIcon || maxWidth <= 0 || maxHeight <= 0) {
                designWidth = 1920
                designHeight = 1080
                return
            }
            // The width is scaled to a height of 1080. For 2560×1080 this gives 2560, so the
            // canvas becomes 2560 wide; for 1920×1200 it gives 1728, which the max below lifts
            // back to 1920.
            val widthAtBaseHeight = (maxWidth * 1080f / maxHeight).toInt()
            // Round down to an even width.
            val evenWidth = widthAtBaseHeight - (widthAtBaseHeight % 2)
            designWidth = max(1920, evenWidth)
            // The height grows only on screens taller than 16:9. For 1920×1200, round(1920 × 1200
            // / 1920) = 1200; for 2560×1080, round(810) is lifted to 1080. The canvas never
            // shrinks below 1920×1080.
            designHeight = max(1080, Math.round(1920f * maxHeight / maxWidth))
        }

        /**
         * Shifts by the whole extra width; with designWidth 2400, x 100 becomes 580.
         */
        fun adjustForExtraWidth(x: Int): Int = if (extraWidth > 0) x + extraWidth else x
        fun getContentStretch2(): Float {
            if (extraWidth <= 0) return 1f
            // With designWidth 2000: extra 80, inset 10, stretch (1728 + 80 − 20) / 1728 = 1788 /
            // 1728 ≈ 1.035.
            return (1728 + extraWidth - getEdgeInset2() * 2).toFloat() / 1728
        }
        fun getExtraWidth2(): Int = designWidth - 1920
        /**
         * One eighth of the extra width, capped at 60: extra 240 gives 30, and any extra of 480 or
         * more gives 60.
         */
        fun getEdgeInset2(): Int = min(extraWidth / 8, 60)
        fun getTransitionDuration(style: String): Long {
            val normalized = PageTurnStyles.normalize(style)
            // Only the two push styles get 200 ms; every other normalized style gets 280 ms.
            // startTransition calls this only on its push path.
            return if (normalized != "push" && normalized != "smooth_push") 280L else 200L
        }
        /**
         * Takes the longer side as width, so the result does not depend on orientation. A
         * 3840×2160 display gives 2.0; 1280×800 gives min(0.667, 0.741) = 0.667. The result is
         * floored at 0.1, and 1 is returned when there is no window manager or the size is empty.
         */
        fun getDisplayScale(context: Context): Float {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
                ?: return 1f
            val displaySize = Point()
            windowManager.defaultDisplay.getRealSize(displaySize)
            val width = max(displaySize.x, displaySize.y)
            val height = min(displaySize.x, displaySize.y)
            if (width <= 0 || height <= 0) return 1f
            val baseWidth = 1920
            val baseHeight = 1080
            val scale = min(width / baseWidth.toFloat(), height / baseHeight.toFloat())
            return scale.coerceAtLeast(0.1f)
        }

        /**
         * Inverts applyDesignTransform for a child with zero offset: subtract the centring offset,
         * then divide by the scale. On a 2560×1080 host with the default size, screen x 320 maps
         * to design x 0.
         */
        fun toDesignX(value: Int, maxWidth: Int, maxHeight: Int): Float {
            val scale = computeScale(maxWidth, maxHeight, false)
            return (value.toFloat() - computeOffsetX(maxWidth, maxHeight, false)) / scale
        }

        fun toDesignY(value: Int, maxWidth: Int, maxHeight: Int): Float {
            val scale = computeScale(maxWidth, maxHeight, false)
            return (value.toFloat() - computeOffsetY(maxWidth, maxHeight, false)) / scale
        }

        /**
         * Spreads the extra width across a row by where the row starts. With designWidth 2400
         * (extra 480, inset 60) and rowWidth 728, the span is 1000: x 96 maps to 156, x 596
         * (progress 0.5) maps to 836, and x 1096 maps to 1516. The row then ends at 2244, which is
         * 156 from the right edge. A span below 1 is treated as 1 so the division never fails.
         */
        fun mapLeftEdge(x: Int, rowWidth: Int): Int {
            val extra = getExtraWidth2()
            if (extra <= 0) return x
            if (centeredComposition) return x + extra / 2
            val fixedWidth = 1728 - rowWidth
            val progress = ((x - 96).toFloat() / (if (fixedWidth < 1) 1 else fixedWidth)).coerceIn(0f, 1f)
            val edgePadding = getEdgeInset2()
            return x + edgePadding + Math.round(progress * (extra - edgePadding * 2))
        }

        /**
         * Stretches a length by contentStretch; at designWidth 2400, a length of 100 becomes 121.
         */
        fun scaleToDisplay(value: Int): Int =
            if (extraWidth <= 0 || centeredComposition) value else Math.round(contentStretch * value)

        /**
         * Stretches the distance from 96 and adds the inset. At designWidth 2400, x 1824 maps to
         * 96 + 60 + round(1.2083 × 1728) = 2244, the same point mapLeftEdge gives for the end of a
         * row at its right limit.
         */
        fun mapRightEdge(x: Int): Int {
            if (extraWidth <= 0) return x
            if (centeredComposition) return x + extraWidth / 2
            val anchorX = 96
            val edgePadding = getEdgeInset2()
            return anchorX + edgePadding + Math.round(contentStretch * (x - anchorX))
        }

        /**
         * The plain LayoutParams fail checkLayoutParams, so ViewGroup.addView converts them
         * through generateLayoutParams into ScaledLayoutParams of the same size with zero offsets.
         */
        fun createScaler(context: Context, layout: FrameLayout): TvScreenScaler {
            val scaler = TvScreenScaler(context)
            scaler.clipChildren = false
            scaler.clipToPadding = false
            val lp = ViewGroup.LayoutParams(designWidth, designHeight)
            scaler.addView(layout, lp)
            return scaler
        }
    }

    /**
     * FORWARD starts the new page below the canvas (positive design Y) and BACKWARD starts it
     * above; NONE is always applied without animation.
     */
    enum class TransitionDirection { FORWARD, BACKWARD, NONE }

    /**
     * When set, onMeasure rewrites the shared design size, and restackChildren creates an empty
     * OverlayFrame if none exists.
     */
    var ownsDesignWidth = false

    private var wallpaper: View? = null
    /** The bottom layer, the wallpaper, that pages are stacked just above. */
    val baseLayer: View? get() = wallpaper
    var overlay: OverlayFrame? = null
    private var lockOverlay: View? = null
    private var hud: View? = null
    private var marqueeLayer: View? = null
    private var incomingLayer: View? = null
    private var screensaver: View? = null

    /**
     * The single running transition; every startTransition cancels it first.
     */
    private var animator: ValueAnimator? = null
    /**
     * At most one page is frozen at a time; freezeSource is the hidden live page and freezeImage
     * is the snapshot standing in for it.
     */
    private var freezeSource: View? = null
    private var freezeImage: ImageView? = null
    // Bitmap backing freezeImage, recycled when the snapshot is cleared.
    private var freezeBitmap: Bitmap? = null
    /**
     * Cubic-Bézier curve with a slow start and a slow end, used by the push style when no hardware
     * path is taken.
     */
    private val interpolator: Interpolator = PathInterpolatorCompat.create(0.9f, 0f, 0.1f, 1f)
    private val pushInterpolator = PushInterpolator()
    private val smoothPushInterpolator by lazy { DecelerateInterpolator(1.2f) }
    /**
     * The outgoing page while reveal clipping is in use; applyDesignTransform leaves its clip
     * bounds alone.
     */
    var transitionView: View? = null
    /**
     * Child picked on ACTION_DOWN; it receives the rest of that gesture.
     */
    private var touchTarget: View? = null

    init {
        // Pages moved off the canvas by their offsets must still draw; transitions enable clipping
        // only while they run.
        clipChildren = false
        clipToPadding = false
    }

    // Builds the verbose trace text; a failure while building it yields a marker text instead.
    private inline fun logNullable(message: () -> String?) {
        runCatching { message()?.toString() ?: "" }
            .getOrElse { error -> "<log message evaluation failed: $error>" }
    }

    /**
     * An old wallpaper is removed only if it is still a child here; the new one goes in at index
     * 0, beneath everything.
     */
    fun setWallpaperHost(view: View) {
        wallpaper?.let { old ->
            if (old.parent === this) removeView(old)
        }
        wallpaper = view
        addView(view, 0, ScaledLayoutParams(designWidth, designHeight))
        restackChildren()
    }

    /**
     * Reuses the existing frame by swapping its content, so the overlay keeps its place in the
     * children. The first call creates the frame, and generateDefaultLayoutParams gives it params,
     * but onMeasure and onLayout size it to the host instead of the design canvas.
     */
    fun setOverlay(view: View) {
        overlay?.let { existing ->
            existing.setContent(view)
            existing.visibility = View.VISIBLE
            clipChildren = false
            clipToPadding = false
            restackChildren()
            return
        }
        val frame = OverlayFrame(context)
        frame.setContent(view)
        overlay = frame
        clipChildren = false
        clipToPadding = false
        addView(frame)
        restackChildren()
    }

    /**
     * Passing null removes the lock layer and adds nothing; the same pattern holds for the HUD,
     * marquee, incoming and screensaver setters.
     */
    fun setLockOverlay(view: View?) {
        lockOverlay?.let { old ->
            if (old.parent === this) removeView(old)
        }
        lockOverlay = view
        view?.let {
            addView(it, ScaledLayoutParams(designWidth, designHeight))
        }
        restackChildren()
    }

    // HUD layer, stacked above the pages and the marquee layer.
    fun setHud(view: View?) {
        hud?.let { old ->
            if (old.parent === this) removeView(old)
        }
        hud = view
        view?.let {
            addView(it, ScaledLayoutParams(designWidth, designHeight))
        }
        restackChildren()
    }

    // Marquee layer, kept below the HUD while covering the page content.
    fun setMarqueeLayer(view: View?) {
        marqueeLayer?.let { old ->
            if (old.parent === this) removeView(old)
        }
        marqueeLayer = view
        view?.let {
            addView(it, ScaledLayoutParams(designWidth, designHeight))
        }
        restackChildren()
    }

    // Layer stacked above the HUD but below the screensaver and lock overlay.
    fun setIncomingLayer(view: View?) {
        incomingLayer?.let { old ->
            if (old.parent === this) removeView(old)
        }
        incomingLayer = view
        view?.let {
            addView(it, ScaledLayoutParams(designWidth, designHeight))
        }
        restackChildren()
    }

    /**
     * The screensaver sits below only the lock overlay in restackChildren.
     */
    fun setScreensaver(view: View?) {
        screensaver?.let { old ->
            if (old.parent === this) removeView(old)
        }
        screensaver = view
        view?.let {
            addView(it, ScaledLayoutParams(designWidth, designHeight))
        }
        restackChildren()
    }

    /**
     * Shows the view at once with no animation, and removes the other pages instead of parking
     * them.
     */
    fun setDesignView(view: View) {
        startTransition(view = view, direction = TransitionDirection.NONE, animated = false)
    }

    fun startTransition(
        view: View,
        direction: TransitionDirection,
        animated: Boolean,
        fromRight: Boolean = false,
        style: String = "push",
        backgroundInvolved: Boolean = false,
        onComplete: (() -> Unit)? = null
    ) {
        val started = SystemClock.uptimeMillis()
        animator?.cancel()
        animator = null
        // Every child that is not a tracked layer or the current snapshot counts as a page.
        val previousViews = (0 until childCount)
            .map { index -> getChildAt(index) }
            .filterNot { child -> isOverlayView(child) }
        val previousChildren = ArrayList(previousViews)
        // If the requested page is already the only visible page, it is just reset and the
        // callback runs; no animation is started.
        if (previousChildren.size == 1 && previousChildren[0] === view && view.visibility == View.VISIBLE) {
            resetView(view)
            restackChildren()
            if (Logger.isLoggable(Log.VERBOSE)) {
                logNullable { "page-turn scaler skip-same dir=$direction style=$style ${
                    SystemClock.uptimeMillis() - started
                }ms" }
            }
            onComplete?.invoke()
            return
        }
        // Old pages, and the incoming page if it is already a child, drop focus and block their
        // descendants from taking it during the swap.
        previousChildren.forEach { child ->
            (child as? ViewGroup)?.let { it.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS }
            child.findFocus()?.clearFocus()
        }
        // Prefers a visible old page; otherwise it falls back to any other page, such as one
        // parked off-screen.
        val previous = previousChildren.firstOrNull { it !== view && it.visibility == View.VISIBLE }
            ?: previousChildren.firstOrNull { it !== view }
        // A view that belongs to another parent is detached first and then added here.
        if (view.parent !== this) {
            (view.parent as? ViewGroup)?.removeView(view)
            if (width > 0 && height > 0 && direction != TransitionDirection.NONE) {
                // Hidden until it has been measured and placed off-screen.
                view.visibility = View.INVISIBLE
            }
            addView(view, ScaledLayoutParams(designWidth, designHeight))
            // Only when the host has a size: the new page is placed a full design height below
            // (FORWARD) or above the canvas, and measured and laid out now, so the first frame
            // draws it at the right size.
            if (view.visibility != View.VISIBLE && width > 0 && height > 0) {
                val offsetY = if (direction == TransitionDirection.FORWARD) {
                    designHeight.toFloat()
                } else {
                    -designHeight.toFloat()
                }
                setChildDesignY(view, offsetY)
                view.measure(
                    View.MeasureSpec.makeMeasureSpec(designWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(designHeight, View.MeasureSpec.EXACTLY)
                )
                view.layout(0, 0, designWidth, designHeight)
                applyDesignTransform(view)
            }
        }
        view.visibility = View.VISIBLE
        view.alpha = 1f
        restackChildren()

        val pageStyle = PageTurnStyles.normalize(style)
        // An instant swap happens when animation is off, the direction is NONE, there is no old
        // page, or the style normalizes to "off".
        if (!animated || direction == TransitionDirection.NONE || previous == null || pageStyle == "off") {
            resetView(view)
            // The old pages are removed outright, since detach is false.
            val survivors = ArrayList<View>()
            for (child in previousChildren) {
                if (child !== view) survivors.add(child)
            }
            applyToViews(survivors, detach = false, offset = 0f)
            restackChildren()
            if (Logger.isLoggable(Log.VERBOSE)) {
                logNullable { "page-turn scaler instant dir=$direction style=$pageStyle visibleOld=${previous != null} ${
                    SystemClock.uptimeMillis() - started
                }ms" }
            }
            onComplete?.invoke()
            return
        }
        // Parallax, forward: the new page starts one height below at alpha 0.2 and is on top.
        // Backward: the new page starts 35% of the height above (−378 for 1080) and fully
        // transparent, with the old page on top.
        if (pageStyle == "parallax") {
            val base = designHeight.toFloat()
            val offset = base * 0.35f
            val interpolator = DecelerateInterpolator(1.8f)
            if (direction == TransitionDirection.FORWARD) {
                setChildDesignY(view, base)
                view.alpha = 0.2f
                setChildDesignY(previous, 0f)
                previous.alpha = 1f
            } else {
                setChildDesignY(previous, 0f)
                setViewAlpha(previous, 1f)
                setChildDesignY(view, -offset)
                setViewAlpha(view, 0f)
                view.visibility = View.VISIBLE
            }
            // Clipping stays on until finishTransition clears it.
            clipChildren = true
            if (direction == TransitionDirection.FORWARD) view.bringToFront() else previous.bringToFront()
            bringOverlaysToFront()
            // Only one snapshot exists at a time. If both pages are idle PageLayers, freezing
            // previous discards the snapshot of view, so only previous ends up as a bitmap; pages
            // that are not PageLayers get a hardware layer instead.
            freezeView(view)
            freezeView(previous)
            animator = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 280L
                this.interpolator = interpolator
                addUpdateListener(
               ScreenSlideListener(direction, this@TvScreenScaler, view, previous, offset)
               )
                addListener(
               FadeTransitionEndListener(
                   direction, offset, this@TvScreenScaler, view, previousChildren, fromRight, onComplete, previous
               )
               )
                start()
            }
            return
        }
        if (pageStyle == "push" || pageStyle == "smooth_push") {
            // Forward keeps +height, which is the incoming page's start offset. Backward starts
            // the page at −height and flips the value, so the listeners receive the incoming start
            // offset and its negation, for example −1080 and 1080.
            var screenOffsetUp: Float = designHeight.toFloat()
            if (direction == TransitionDirection.FORWARD) {
                setChildDesignY(view, screenOffsetUp)
                setChildDesignY(previous, 0f)
            } else {
                setChildDesignY(view, -screenOffsetUp)
                setChildDesignY(previous, 0f)
                view.visibility = View.VISIBLE
                setViewAlpha(view, 1f)
                screenOffsetUp = -screenOffsetUp
            }
            setViewAlpha(view, 1f)
            setViewAlpha(previous, 1f)
            clipChildren = true
            if (direction == TransitionDirection.FORWARD) view.bringToFront() else previous.bringToFront()
            bringOverlaysToFront()
            // With a background involved on a hardware canvas only one page is frozen; otherwise both.
            val useHardware = backgroundInvolved && isHardwareAccelerated
            // In both directions this is the page stacked underneath: the old page when going
            // forward, the new page when going back.
            val movingView = if (direction == TransitionDirection.FORWARD) previous else view
            if (useHardware) {
                freezeView(movingView)
            } else {
                freezeView(view)
                freezeView(previous)
            }
            // On the hardware path going backward, the lower page (or its snapshot) starts fully
            // transparent.
            if (useHardware && direction != TransitionDirection.FORWARD) {
                setViewAlpha(movingView, 0f)
            }
            animator = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = ScaleMath.getTransitionDuration(pageStyle)
                // smooth_push always uses its decelerate curve; otherwise the hardware path uses
                // accelerate-decelerate and the rest use the shared Bézier curve.
                this.interpolator = when {
                    pageStyle == "smooth_push" -> smoothPushInterpolator
                    useHardware -> AccelerateDecelerateInterpolator()
                    else -> this@TvScreenScaler.interpolator
                }
                addUpdateListener(
               DrawerScaleListener(
                   this@TvScreenScaler, view, screenOffsetUp, previous, screenOffsetUp * -1f, useHardware, movingView, direction == TransitionDirection.FORWARD
               )
               )
                addListener(
                    SimpleTransitionEndListener(
                        this@TvScreenScaler,
                        view,
                        previousChildren,
                        fromRight,
                        screenOffsetUp * -1f,
                        onComplete,
                        previous
                    )
                )
                start()
            }
            return
        }
        // Remaining styles, drawer reveal: no snapshots or hardware layers are used, so both pages
        // are released first. Forward places the new page one height below on top; backward stacks
        // the old page at 0 over the new page at 0.
        val offset = designHeight.toFloat()
        val isForward = direction == TransitionDirection.FORWARD
        val outgoingView = if (isForward) previous else view
        val incomingView = if (isForward) view else previous
        releaseLayer(view)
        releaseLayer(previous)
        clipChildren = true
        if (isForward) {
            // Forward: new from bottom covers old
            setChildDesignY(previous, 0f)
            previous.visibility = View.VISIBLE
            setViewAlpha(previous, 1f)
            setChildDesignY(view, offset)
            view.visibility = View.VISIBLE
            setViewAlpha(view, 1f)
            view.bringToFront()
            bringOverlaysToFront()
        } else {
            // Backward: the old page is stacked over the new one
            setChildDesignY(view, 0f)
            view.visibility = View.VISIBLE
            setViewAlpha(view, 1f)
            setChildDesignY(previous, 0f)
            previous.visibility = View.VISIBLE
            setViewAlpha(previous, 1f)
            previous.bringToFront()
            bringOverlaysToFront()
        }
        // Clipping is used only when a background is involved and the API level is at least
        // JELLY_BEAN_MR2; otherwise clipBounds stays null and the clip helpers do nothing.
        val drawerReveal = backgroundInvolved && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
        val clipBounds = if (drawerReveal) Rect() else null
        clipBounds?.let {
            // Going forward, the clipped view is the old page and starts fully visible (height
            // 1080). Going backward, it is the new page beneath the old one and starts at height
            // 0, which hides it.
            transitionView = outgoingView
            applyClipHeight(it, outgoingView, if (isForward) offset else 0f)
        }
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 280L
            interpolator = pushInterpolator
            addUpdateListener(
           DrawerRevealListener(
               offset, isForward, this@TvScreenScaler, incomingView, clipBounds, outgoingView
           )
           )
            addListener(
                ScaleTransitionEndListener(
                    clipBounds, isForward, outgoingView, this@TvScreenScaler, direction, offset, view, previousChildren, fromRight, onComplete, previous
                )
            )
            start()
        }
    }

    /**
     * Stacks the layers from lowest to highest, so the lock overlay ends up topmost. Unlike
     * restackChildren, this always raises the overlay frame, even when it is empty.
     */
    fun bringOverlaysToFront() {
        marqueeLayer?.bringToFront()
        overlay?.bringToFront()
        hud?.bringToFront()
        incomingLayer?.bringToFront()
        screensaver?.bringToFront()
        lockOverlay?.bringToFront()
    }

    /**
     * Bottom-up order: wallpaper at index 0; an empty overlay frame just above it; then pages, the
     * marquee, a non-empty overlay frame, HUD, incoming layer, screensaver and lock overlay.
     */
    fun restackChildren() {
        if (ownsDesignWidth && overlay == null) {
            val created = OverlayFrame(context)
            addView(created)
            overlay = created
        }
        wallpaper?.let { layer ->
            if (layer.parent === this && indexOfChild(layer) > 0) {
                removeView(layer)
                val safeIndex = 0
                addView(layer, safeIndex, ScaledLayoutParams(designWidth, designHeight))
            }
        }
        overlay?.let { panel ->
            if (panel.childCount > 0) {
                panel.bringToFront()
            } else {
                // An empty frame is parked at index 1 when the wallpaper is attached, or at 0
                // otherwise; the index is clamped so addView never receives one past the end.
                val base = if (wallpaper?.takeIf { it.parent === this } != null) 1 else 0
                if (indexOfChild(panel) != base) {
                    removeView(panel)
                    addView(panel, if (base > childCount) childCount else base)
                }
            }
        }
        marqueeLayer?.bringToFront()
        // Second pass: a frame with content is raised above the marquee layer.
        overlay?.let { panel ->
            if (panel.childCount > 0) {
                panel.bringToFront()
            }
        }
        hud?.bringToFront()
        // Above the desktop pages, below the screensaver and lock overlay.
        incomingLayer?.bringToFront()
        screensaver?.bringToFront()
        lockOverlay?.bringToFront()
        if (Logger.isLoggable(Log.VERBOSE)) {
            logNullable { "scaler restack overlayIndex=${overlay?.let { indexOfChild(it) }} overlayKids=${overlay?.childCount ?: -1} children=$childCount" }
        }
    }

    /**
     * Only ScaledLayoutParams pass, so any other params given to addView are converted by
     * generateLayoutParams below.
     */
    override fun checkLayoutParams(p: LayoutParams?): Boolean = p is ScaledLayoutParams

    override fun generateLayoutParams(p: LayoutParams?): LayoutParams {
        // Keeps the given width and height, using the design size when no params are given;
        // offsets are copied only from ScaledLayoutParams and otherwise start at zero.
        val result = ScaledLayoutParams(p?.width ?: designWidth, p?.height ?: designHeight)
        if (p is ScaledLayoutParams) {
            result.offsetX = p.offsetX
            result.offsetY = p.offsetY
        }
        return result
    }

    override fun generateDefaultLayoutParams(): LayoutParams =
        ScaledLayoutParams(designWidth, designHeight)

    /**
     * Lets the animation code fade a page without knowing whether it is currently frozen.
     */
    fun setViewAlpha(target: View, value: Float) {
        val image = freezeImage
        if (target === freezeSource && image != null) {
            // The source is hidden behind its snapshot; the alpha goes to the snapshot instead.
            image.alpha = value
            return
        }
        target.alpha = value
    }

    // Replaces a page that is not busy with a bitmap snapshot for the animation; other views
    // get a hardware layer instead.
    fun freezeView(view: View) {
        // On KITKAT and earlier, neither a snapshot nor a hardware layer is made.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) return
        if (view is PageLayer && !view.isBusy) {
            when {
                // The page is already frozen, so only the snapshot's position is brought into
                // line.
                freezeSource === view && freezeImage != null -> syncFreezeFrame(view)
                else -> {
                    clearFreezeFrame()
                    // A page with zero size is neither snapshotted nor given a layer.
                    if (view.width > 0 && view.height > 0) {
                        // The page's alpha is remembered so the snapshot can start at it; the live
                        // page itself is left opaque.
                        val savedAlpha = view.alpha
                        val bitmap = try {
                            Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                        } catch (e: OutOfMemoryError) {
                            if (Logger.isLoggable(Log.VERBOSE)) {
                                logNullable { "page-turn freeze skipped oom ${view.width}x${view.height}" }
                            }
                            return
                        }
                        // Capture the page at full opacity.
                        if (savedAlpha != 1f) view.alpha = 1f
                        try {
                            view.draw(Canvas(bitmap))
                        } catch (e: RuntimeException) {
                            // If drawing fails, the page's alpha is restored and the bitmap is
                            // freed before giving up.
                            if (view.alpha != savedAlpha) view.alpha = savedAlpha
                            bitmap.recycle()
                            if (Logger.isLoggable(Log.VERBOSE)) {
                                logNullable { "page-turn freeze skipped ${e.javaClass.simpleName}" }
                            }
                            return
                        }
                        view.alpha = 1f
                        val image = ImageView(context).apply {
                            setImageBitmap(bitmap)
                            scaleType = ImageView.ScaleType.FIT_XY
                            isFocusable = false
                            isClickable = false
                        }
                        val designParams = view.layoutParams as? ScaledLayoutParams
                        // The snapshot gets design-size params carrying the page's own offsets, so
                        // it covers the page exactly.
                        val layoutParams = ScaledLayoutParams(designWidth, designHeight)
                        layoutParams.offsetX = designParams?.offsetX ?: 0f
                        layoutParams.offsetY = designParams?.offsetY ?: 0f
                        // Place the snapshot directly above the live page.
                        val sourceIndex = indexOfChild(view)
                        if (sourceIndex >= 0) addView(image, sourceIndex + 1, layoutParams) else addView(image, layoutParams)
                        image.measure(
                            View.MeasureSpec.makeMeasureSpec(designWidth, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(designHeight, View.MeasureSpec.EXACTLY)
                        )
                        image.layout(0, 0, designWidth, designHeight)
                        // The snapshot takes the page's former alpha, which setViewAlpha then
                        // drives for the rest of the animation.
                        image.alpha = savedAlpha
                        applyDesignTransform(image)
                        freezeSource = view
                        freezeImage = image
                        freezeBitmap = bitmap
                        // Hide the live page while its snapshot stands in for it.
                        view.visibility = View.INVISIBLE
                    }
                }
            }
            return
        }
        if (view.layerType != View.LAYER_TYPE_HARDWARE) {
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        }
    }

    /**
     * Copies the source's offsets onto the snapshot. Nothing happens when there is no snapshot,
     * when source is not the frozen page, or when either view lacks ScaledLayoutParams.
     * setChildDesignY calls this, but setChildDesignTranslation does not.
     */
    fun syncFreezeFrame(source: View) {
        val image = freezeImage ?: return
        if (freezeSource !== source) return
        val sourceParams = source.layoutParams as? ScaledLayoutParams ?: return
        val imageParams = image.layoutParams as? ScaledLayoutParams ?: return
        imageParams.offsetX = sourceParams.offsetX
        imageParams.offsetY = sourceParams.offsetY
        applyDesignTransform(image)
    }

    /**
     * Undoes freezeView: a snapshot of this page is removed and the page shown again, any layer
     * type is reset to none, and PageLayer pages get release().
     */
    fun releaseLayer(view: View) {
        if (view === freezeSource) clearFreezeFrame()
        if (view.layerType != View.LAYER_TYPE_NONE) {
            view.setLayerType(View.LAYER_TYPE_NONE, null)
        }
        (view as? PageLayer)?.release()
    }

    /**
     * The fields are cleared before the views are touched, so isOverlayView stops treating the
     * image as a layer before it is removed. A second call finds only nulls and does nothing.
     */
    fun clearFreezeFrame() {
        val source = freezeSource
        val image = freezeImage
        val bitmap = freezeBitmap
        freezeSource = null
        freezeImage = null
        freezeBitmap = null
        if (image != null) {
            image.setImageDrawable(null)
            if (image.parent === this) removeView(image)
        }
        if (bitmap != null && !bitmap.isRecycled) bitmap.recycle()
        if (source != null && source.visibility != View.VISIBLE) source.visibility = View.VISIBLE
    }

    /**
     * The snapshot is included so that startTransition and applyToViews never treat it as a page.
     */
    fun isOverlayView(child: View): Boolean =
        child === wallpaper || child === overlay || child === marqueeLayer || child === hud ||
            child === incomingLayer || child === screensaver || child === lockOverlay ||
            child === freezeImage

    /**
     * Views that are no longer children here, and tracked layers, are skipped. Every other page
     * has its snapshot and layer released before being parked or removed.
     */
    fun applyToViews(views: List<View>, detach: Boolean, offset: Float) {
        views.forEach { child ->
            if (child.parent !== this) return@forEach
            if (isOverlayView(child)) return@forEach
            releaseLayer(child)
            if (detach) {
                // Park off-screen rather than removing.
                setChildDesignY(child, offset)
                child.alpha = 1f
                child.visibility = View.INVISIBLE
                (child as? ViewGroup)?.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            } else {
                setChildDesignTranslation(child, 0f, 0f)
                child.alpha = 1f
                child.visibility = View.VISIBLE
                removeView(child)
            }
        }
    }

    /**
     * Returns the page to the canvas origin, opaque and visible, with no snapshot or layer, and
     * lets its descendants take focus again.
     */
    fun resetView(view: View) {
        setChildDesignTranslation(view, 0f, 0f)
        view.alpha = 1f
        view.visibility = View.VISIBLE
        (view as? ViewGroup)?.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        releaseLayer(view)
    }

    /**
     * The overlay frame fills the host with an identity transform, because it scales its own
     * content in OverlayFrame.onLayout. Every other child is laid out at the design size and
     * scaled by applyDesignTransform.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (childCount == 0) return
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            if (child === overlay) {
                child.layout(0, 0, width, height)
                child.pivotX = 0f
                child.pivotY = 0f
                child.scaleX = 1f
                child.scaleY = 1f
                child.translationX = 0f
                child.translationY = 0f
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    child.clipBounds = null
                }
                continue
            }
            child.layout(0, 0, designWidth, designHeight)
            applyDesignTransform(child)
        }
    }

    /**
     * On TV devices, and before the host has a size, the default dispatch is used. Otherwise this
     * method hit-tests and routes events by hand, and it returns true for every event, including
     * events with no target.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (AppUtils.isTvDevice(context)) return super.dispatchTouchEvent(event)
        if (width <= 0 || height <= 0) return super.dispatchTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            val rawX = event.x
            val rawY = event.y
            var matched: View? = null
            // The search runs from the topmost child down. It skips hidden children and the
            // marquee and incoming layers, and maps the point into each child's design
            // coordinates. On a 2560×1080 host (scale 1, offset 320), a tap at x 300 gives −20 and
            // hits nothing, while x 1000 gives 680.
            for (index in childCount - 1 downTo 0) {
                val child = getChildAt(index)
                if (child.visibility != View.VISIBLE || child === marqueeLayer || child === incomingLayer) continue
                val params = child.layoutParams as? ScaledLayoutParams
                val scale = ScaleMath.computeScale(width, height, false)
                val localX = (rawX - ScaleMath.computeOffsetX(width, height, false)) / scale - (params?.offsetX ?: 0f)
                val localY = (rawY - ScaleMath.computeOffsetY(width, height, false)) / scale - (params?.offsetY ?: 0f)
                if (localX < 0f || localY < 0f || localX >= designWidth || localY >= designHeight) continue
                matched = child
                break
            }
            touchTarget = matched
        }
        if (event.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            // A second pointer cancels the gesture on the touched child instead of being forwarded.
            val target = touchTarget
            if (target != null) {
                if (target.parent === this) {
                    val cancel = MotionEvent.obtain(event).apply { action = MotionEvent.ACTION_CANCEL }
                    try {
                        dispatchToChild(target, cancel)
                    } finally {
                        cancel.recycle()
                    }
                }
                touchTarget = null
            }
        } else {
            // Every other action goes only to the child chosen on ACTION_DOWN, and only while it
            // is still attached; with no target, the event is consumed silently.
            touchTarget?.takeIf { it.parent === this }?.let { dispatchToChild(it, event) }
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                touchTarget = null
            }
        }
        return true
    }

    /**
     * The overlay frame gets the event unchanged. Other children get a copy whose location is
     * converted to design coordinates minus the child's offsets; the copy is recycled even if the
     * child throws.
     */
    fun dispatchToChild(child: View, event: MotionEvent) {
        if (child === overlay) {
            child.dispatchTouchEvent(event)
            return
        }
        val params = child.layoutParams as? ScaledLayoutParams
        val relative = MotionEvent.obtain(event)
        var x = event.x
        if (width > 0 && height > 0) {
            val scale = ScaleMath.computeScale(width, height, false)
            x = (x - ScaleMath.computeOffsetX(width, height, false)) / scale - (params?.offsetX ?: 0f)
        }
        var y = event.y
        if (height > 0 && width > 0) {
            val scale = ScaleMath.computeScale(width, height, false)
            y = (y - ScaleMath.computeOffsetY(width, height, false)) / scale - (params?.offsetY ?: 0f)
        }
        relative.setLocation(x, y)
        try {
            child.dispatchTouchEvent(relative)
        } finally {
            relative.recycle()
        }
    }

    /**
     * Screen translation is offset × scale plus the centring offset. On a 1280×720 host, scale
     * 0.667 and offsetY 1080 give translationY 720, which places the page just below the visible
     * area.
     */
    fun applyDesignTransform(child: View) {
        val scale = ScaleMath.computeScale(width, height, false)
        val params = child.layoutParams as? ScaledLayoutParams
        val ox = params?.offsetX ?: 0f
        val oy = params?.offsetY ?: 0f
        child.pivotX = 0f
        child.pivotY = 0f
        child.scaleX = scale
        child.scaleY = scale
        child.translationX = ox * scale + ScaleMath.computeOffsetX(width, height, false)
        child.translationY = oy * scale + ScaleMath.computeOffsetY(width, height, false)
        // Any clip is cleared, except on the page being clipped for a drawer reveal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && child !== transitionView) {
            child.clipBounds = null
        }
    }

    /**
     * Missing or foreign params are replaced with design-size ones. Only Y changes, and any
     * snapshot of the child follows it.
     */
    fun setChildDesignY(child: View, y: Float) {
        val lp = child.layoutParams as? ScaledLayoutParams ?: run {
            ScaledLayoutParams(designWidth, designHeight).also { child.layoutParams = it }
        }
        lp.offsetY = y
        applyDesignTransform(child)
        syncFreezeFrame(child)
    }

    /**
     * Sets both offsets, but unlike setChildDesignY it does not move a snapshot.
     */
    fun setChildDesignTranslation(child: View, x: Float, y: Float) {
        val lp = child.layoutParams as? ScaledLayoutParams ?: run {
            ScaledLayoutParams(designWidth, designHeight).also { child.layoutParams = it }
        }
        lp.offsetX = x
        lp.offsetY = y
        applyDesignTransform(child)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        // Takes the spec sizes regardless of mode.
        setMeasuredDimension(w, h)
        // The shared design size is updated before the child specs are built, so children are
        // measured at the new size. TV devices pass true and keep 1920×1080.
        if (ownsDesignWidth) ScaleMath.updateDesignSize(w, h, AppUtils.isTvDevice(context))
        val childWidth = MeasureSpec.makeMeasureSpec(designWidth, MeasureSpec.EXACTLY)
        val childHeight = MeasureSpec.makeMeasureSpec(designHeight, MeasureSpec.EXACTLY)
        val hostWidth = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY)
        val hostHeight = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
        // The overlay frame is measured at host size and every other child at design size,
        // matching onLayout.
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            if (child === overlay) {
                child.measure(hostWidth, hostHeight)
            } else {
                child.measure(childWidth, childHeight)
            }
        }
    }

    /**
     * Transparent, unfocusable host for at most one content view. Descendants cannot take focus
     * until content is set.
     */
    class OverlayFrame(context: Context) : FrameLayout(context) {
        init {
            clipChildren = false
            clipToPadding = false
            setBackgroundColor(Color.TRANSPARENT)
            isFocusable = false
            isClickable = false
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }

        /**
         * Replaces any previous content, detaches the new content from its old parent, and allows
         * focus into it.
         */
        fun setContent(content: View) {
            removeAllViews()
            (content.parent as? ViewGroup)?.removeView(content)
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            addView(content, LayoutParams(designWidth, designHeight))
        }

        override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
            // An empty frame declines touches, so they are not consumed here.
            return if (childCount == 0) false else super.dispatchTouchEvent(ev)
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            setMeasuredDimension(
                MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec)
            )
            // Only the first child is measured, at the design size.
            getChildAt(0)?.measure(
                MeasureSpec.makeMeasureSpec(designWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(designHeight, MeasureSpec.EXACTLY)
            )
        }

        /**
         * Scales the content with the same factor as the pages. On TV devices no centring offset
         * is added, so the content sits at the frame's top-left.
         */
        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            val content = getChildAt(0) ?: return
            content.layout(0, 0, designWidth, designHeight)
            val scale = ScaleMath.computeScale(width, height, false)
            content.pivotX = 0f
            content.pivotY = 0f
            content.scaleX = scale
            content.scaleY = scale
            val tv = AppUtils.isTvDevice(context)
            content.translationX = if (tv) 0f else ScaleMath.computeOffsetX(width, height, false)
            content.translationY = if (tv) 0f else ScaleMath.computeOffsetY(width, height, false)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                content.clipBounds = null
                clipBounds = null
            }
        }

        /**
         * Tells the framework it need not draw this frame into an offscreen buffer when fading it.
         */
        override fun hasOverlappingRendering(): Boolean = false
    }

    /**
     * Offsets are in design pixels; applyDesignTransform multiplies them by the current scale.
     */
    class ScaledLayoutParams(width: Int, height: Int) : LayoutParams(width, height) {
        var offsetX = 0f
        var offsetY = 0f
    }
}
