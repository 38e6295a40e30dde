/*
 * Wraps one focusable tile and draws its focus effect, with a progress value from 0 to 1 driving
 * scale, depth, shadow, background colour and a border ring. animateFocus picks a target of 0 or
 * 1, then either applies it at once or runs a ValueAnimator whose frames reach applyFocusProgress
 * through FocusAnimationListener. draw paints the shadow and background beneath the children, and
 * dispatchDraw paints the children (below API 21 possibly through a cached bitmap) and then the
 * ring above them. The shared contentDirty flag tells that cache to re-render, and child
 * additions, removals, invalidations and size or radius changes set it.
 */
package com.sydavex.launcher.ui.focus

import app.platform.AppHelpers
import app.platform.MiscApiHelper
import app.launcher.focus.FocusAnimationListener
import app.ui.misc.ElevationHelper
import app.ui.misc.PathShapes

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.view.ViewParent
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import android.widget.FrameLayout

import androidx.core.view.animation.PathInterpolatorCompat

import com.sydavex.launcher.ui.common.AppStatusBadgeView
import com.sydavex.launcher.ui.common.RoundedImageView

import java.util.ArrayList

import kotlin.math.abs

/**
 * Android View wrapper for TV focus effects.
 *
 * Selection is drawn around its outline. On API < 21 its content can be drawn into its
 * own bitmap buffer first and clipped by a PathShapes.addRoundRectCompat path.
 */
class FocusOutlineFrame(context: Context) : FrameLayout(context) {

    /**
     * Helpers usable from outside the class. invalidateFocusParent marks the nearest enclosing
     * wrapper's cached content as stale.
     */
    object FocusUtils {

        fun invalidateFocusParent(view: View) {
            // Only the nearest FocusOutlineFrame ancestor is marked and the walk stops there.
            // Nothing happens if the view has no such ancestor. A redraw is requested only when
            // that wrapper renders through its bitmap cache, where a stale buffer would otherwise
            // be drawn again.
            var p = view.parent
            while (p != null) {
                if (p is FocusOutlineFrame) {
                    p.contentDirty = true
                    if (p.shouldDrawToBitmap()) p.invalidate()
                    return
                }
                p = p.parent
            }
        }

        /**
         * Linear per-channel blend, clamped at both ends. A fully transparent endpoint borrows the
         * other endpoint's RGB, so fading in or out changes only alpha instead of passing through
         * black. For example, from 0x00000000 to opaque red at 0.5 gives alpha 127 with red 255,
         * not a half-dark red.
         */
        fun interpolateColor(progress: Float, from: Int, to: Int): Int {
            if (progress <= 0f) return from
            if (progress >= 1f) return to
            val fromA = Color.alpha(from)
            val toA = Color.alpha(to)
            // Both ends are invisible, so there is nothing to blend.
            if (fromA == 0 && toA == 0) return Color.TRANSPARENT
            val fr = if (fromA == 0) Color.red(to) else Color.red(from)
            val fg = if (fromA == 0) Color.green(to) else Color.green(from)
            val fb = if (fromA == 0) Color.blue(to) else Color.blue(from)
            val tr = if (toA == 0) Color.red(from) else Color.red(to)
            val tg = if (toA == 0) Color.green(from) else Color.green(to)
            val tb = if (toA == 0) Color.blue(from) else Color.blue(to)
            return Color.argb(
                (fromA + (toA - fromA) * progress).toInt().coerceIn(0, 255),
                (fr + (tr - fr) * progress).toInt().coerceIn(0, 255),
                (fg + (tg - fg) * progress).toInt().coerceIn(0, 255),
                (fb + (tb - fb) * progress).toInt().coerceIn(0, 255)
            )
        }
    }
    companion object {
        /**
         * Focus gain and focus loss use different easing curves, and through focusInDuration and
         * focusOutDuration they also use different lengths.
         */
        val focusInInterpolator = PathInterpolatorCompat.create(0f, 0f, 0.2f, 1f)
        private val focusOutInterpolator = DecelerateInterpolator(1.2f)

        /**
         * Falls back from the laid-out size to the measured size to a positive layout-params size,
         * so a view not yet laid out can still get a centred pivot. MATCH_PARENT and WRAP_CONTENT
         * are negative constants and give 0.
         */
        fun getViewExtent(view: View, forWidth: Boolean): Float {
            val exact = if (forWidth) view.width else view.height
            if (exact > 0) return exact.toFloat()
            val measured = if (forWidth) view.measuredWidth else view.measuredHeight
            if (measured > 0) return measured.toFloat()
            val lp = view.layoutParams
            val declared = if (forWidth) {
                lp?.width ?: 0
            } else {
                lp?.height ?: 0
            }
            return if (declared > 0) declared.toFloat() else 0f
        }
    }

    /**
     * The wrapper itself is the only focus target because descendants are blocked. Drawing is
     * enabled for the shadow, background and ring. Children are not clipped, so scaled content and
     * the outside shadow may extend past the bounds.
     */
    init {
        isFocusable = true
        isFocusableInTouchMode = false
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        setWillNotDraw(false)
        clipChildren = false
        clipToPadding = false
        if (Build.VERSION.SDK_INT >= 21) {
            ElevationHelper.disableClipToOutline(this)
        }
        if (Build.VERSION.SDK_INT >= 26) {
            MiscApiHelper.disableFocusHighlightFrame(this)
        }
    }

    /**
     * Current visual progress, from 0 at rest to 1 when fully focused. draw and dispatchDraw read
     * it. Within the class it is written by applyFocusProgress and, temporarily, by drawUnscaled.
     */
    private var focusProgress = 0f
    /**
     * The value progress is heading toward, either 0 or 1. animateFocus compares against it to
     * skip repeated requests.
     */
    private var focusTarget = 0f
    private var focusAnimator: ValueAnimator? = null
    var onFocusVisual: ((Boolean) -> Unit)? = null
    var onFocusAnimationUpdate: ((Float) -> Unit)? = null
    var onContentInvalidated: (() -> Unit)? = null
    /**
     * One-shot flag: the next onFocusChanged applies its state without animation and then clears
     * this flag.
     */
    var snapIncomingFocus = false
    /**
     * When set, scale, pivot and depth go to this view instead of the wrapper, and the wrapper's
     * own scale is held at 1.
     */
    var scaleTargetView: View? = null

    /**
     * Below API 21, this forces content through the bitmap cache even when radius clipping is off.
     */
    var snapshotContentOnKitKat: Boolean = false

    /**
     * Setting this re-runs child outline setup, so children that fill the wrapper start or stop
     * clipping to the radius.
     */
    var clipContentToRadius: Boolean = false
        set(value) {
            field = value
            refreshOutlines()
            invalidate()
        }

    var customPivotX: Float? = null
    var customPivotY: Float? = null

    var focusShadowDrawable: Drawable? = null
    var restingShadowDrawable: Drawable? = null
    var normalBgColor: Int = 0
    var normalBgEndColor: Int = 0
    var normalBorderColor: Int = 0
    var normalBorderWidth: Float = 0f
    var focusedElevation: Float = 0f
    var focusBgColor: Int = 0
    var focusBgEndColor: Int = 0
    var focusPaddingPx: Float = 0f
    var shadowColor: Int = 0
    var shadowRadius: Float = 0f
    var shadowDx: Float = 0f
    var shadowDy: Float = 0f
    var shadowBottomOnly: Boolean = false
    var shadowInsetPx: Float = 0f
    var focusShadowColor: Int = 0
    var focusShadowRadius: Float = 0f
    var focusShadowDx: Float = 0f
    var focusShadowDy: Float = 0f

    /**
     * Changing the radius rebuilds the child outlines and the clip path, which also marks cached
     * content as stale.
     */
    var cornerRadiusPx: Float = 28f
        set(value) {
            field = value
            refreshOutlines()
            updateFocusPath()
            invalidate()
        }

    /**
     * Rounded-rect clip path that matches the view bounds. updateFocusPath rebuilds it whenever
     * the size or radius changes.
     */
    private val focusPath = Path()
    private val focusRect = RectF()

    /**
     * The scale reached at full focus progress.
     */
    var animateScale = 1.10f
    private var contentBitmap: Bitmap? = null
    /**
     * Set whenever children may have changed. dispatchDraw re-renders contentBitmap into an
     * existing buffer only while this is true.
     */
    private var contentDirty = true
    /**
     * While this is true, shouldDrawToBitmap reports false. As a result, invalidateFocusParent
     * calls made by children while the cache is being filled do not schedule another redraw.
     */
    private var renderingContentCache = false
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    /**
     * Durations for a full 0-to-1 or 1-to-0 run. Partial runs are shortened in proportion to the
     * distance left.
     */
    var focusInDuration = 200L
    var focusOutDuration = 160L
    var focusedTranslationZ = 8f

    var focusBorderColor = Color.WHITE
    var focusBorderWidth = 4.5f
    var drawFocusBorder = true
    private val focusPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tempRect = RectF()
    /**
     * Used to erase the tile's own rounded rect from the shadow layer, so the shadow shows only
     * outside the tile.
     */
    private val dstOutXfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)

    /**
     * Gives a child that fills the wrapper a rounded outline and clips it to that outline, or
     * otherwise turns its outline clipping off. RoundedImageView and AppStatusBadgeView are left
     * untouched in both cases. Before API 21, view outlines do not exist and the method returns at
     * once.
     */
    fun setupOutline(child: View) {
        if (Build.VERSION.SDK_INT < 21) return
        val lp = child.layoutParams
        // Only children that fill the wrapper are clipped to the corner radius.
        val fillsWrapper = lp != null && lp.width == LayoutParams.MATCH_PARENT && lp.height == LayoutParams.MATCH_PARENT
        if (clipContentToRadius && cornerRadiusPx > 0f && fillsWrapper) {
            if (child !is RoundedImageView && child !is AppStatusBadgeView) {
                child.outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) {
                        // cornerRadiusPx is read each time the outline is computed, not when the
                        // provider is created.
                        outline.setRoundRect(0, 0, view.width, view.height, cornerRadiusPx)
                    }
                }
                ElevationHelper.enableClipToOutline(child)
            }
        } else if (child !is RoundedImageView && child !is AppStatusBadgeView) {
            child.clipToOutline = false
        }
    }

    /**
     * Reports only the wrapper itself and never its children, in line with
     * FOCUS_BLOCK_DESCENDANTS. It adds nothing when the wrapper is not focusable.
     */
    override fun addFocusables(views: ArrayList<View>, direction: Int, focusableMode: Int) {
        if (isFocusable) views.add(this)
    }

    /**
     * The single place where a progress value becomes visible state. It stores the progress, sets
     * scale and pivot on the scale target, sets depth, notifies onFocusAnimationUpdate and
     * invalidates. isIncomingFocus chooses full depth during focus gain, or depth that shrinks
     * with progress during loss.
     */
    fun applyFocusProgress(progress: Float, isIncomingFocus: Boolean) {
        focusProgress = progress
        val scale = AppHelpers.scaleAndOffset(animateScale, 1f, progress, 1f)
        val target = scaleTargetView ?: this
        // When another view is being scaled, the wrapper's own scale is reset to 1 so the two
        // scales never stack.
        if (target !== this) {
            scaleX = 1f
            scaleY = 1f
        }
        val px = customPivotX
        val py = customPivotY
        if (px != null && py != null) {
            target.pivotX = px
            target.pivotY = py
            target.scaleX = scale
            target.scaleY = scale
        } else {
            // Without a custom pivot, the target scales about its centre. If no size is known yet,
            // scaling is skipped, except that progress near 0 still resets the scale to 1.
            // onSizeChanged re-applies the progress once a size appears.
            val referenceWidth = getViewExtent(target, true)
            val referenceHeight = getViewExtent(target, false)
            if (referenceWidth <= 0f || referenceHeight <= 0f) {
                if (progress <= 0.001f) {
                    target.scaleX = 1f
                    target.scaleY = 1f
                }
            } else {
                target.pivotX = px ?: (referenceWidth / 2f)
                target.pivotY = py ?: (referenceHeight / 2f)
                target.scaleX = scale
                target.scaleY = scale
            }
        }
        if (Build.VERSION.SDK_INT >= 21) {
            if (isIncomingFocus) {
                target.translationZ = focusedTranslationZ
                target.elevation = focusedElevation
            } else {
                // During loss, depth falls from half the focused value toward 0 as progress drops.
                // For example, focusedTranslationZ 8 at progress 0.5 gives 2.
                target.translationZ = focusedTranslationZ * 0.5f * progress
                target.elevation = focusedElevation * 0.5f * progress
            }
        }
        onFocusAnimationUpdate?.invoke(progress)
        invalidate()
        // The parent is invalidated as well, because the shadow and the scaled content draw beyond
        // this view's bounds.
        if (shouldInvalidateParent) {
            (parent as? View)?.invalidate()
        }
    }

    /**
     * Draws the children, clipped to focusPath when radius clipping is on. It is used both
     * directly on the screen canvas and when filling the bitmap cache.
     */
    fun drawContent(canvas: Canvas) {
        if (clipContentToRadius && cornerRadiusPx > 0f) {
            val saveCount = canvas.save()
            canvas.clipPath(focusPath)
            super.dispatchDraw(canvas)
            canvas.restoreToCount(saveCount)
        } else {
            super.dispatchDraw(canvas)
        }
    }

    /**
     * Draws this view at scale 1 without focus progress: its normal background and its
     * content. Scale, translationZ and elevation are restored afterwards.
     */
    fun drawUnscaled(canvas: Canvas) {
        // Every property changed below is saved first, so the finally block restores it even if
        // drawing throws.
        val oldProgress = focusProgress
        val oldScaleX = scaleX
        val oldScaleY = scaleY
        val oldTranslationZ = if (Build.VERSION.SDK_INT >= 21) translationZ else 0f
        val oldElevation = if (Build.VERSION.SDK_INT >= 21) elevation else 0f
        try {
            focusProgress = 0f
            scaleX = 1f
            scaleY = 1f
            if (Build.VERSION.SDK_INT >= 21) {
                ElevationHelper.resetFocusFrameTranslationZ(this)
                elevation = 0f
            }
            // Only the resting background colours are used here. No shadow and no border ring are
            // drawn.
            if (normalBgColor != 0 || normalBgEndColor != 0) {
                TvFocusVisuals.drawRoundFocus(
                    canvas,
                    width,
                    height,
                    cornerRadiusPx,
                    normalBgColor,
                    focusPaddingPx,
                    normalBgEndColor
                )
            }
            background?.draw(canvas)
            if (clipContentToRadius && cornerRadiusPx > 0f) {
                val saveCount = canvas.save()
                canvas.clipPath(focusPath)
                super.dispatchDraw(canvas)
                canvas.restoreToCount(saveCount)
            } else {
                super.dispatchDraw(canvas)
            }
        } finally {
            focusProgress = oldProgress
            scaleX = oldScaleX
            scaleY = oldScaleY
            if (Build.VERSION.SDK_INT >= 21) {
                translationZ = oldTranslationZ
                elevation = oldElevation
            }
        }
    }

    /**
     * The bitmap cache is used only below API 21, only when snapshotting or radius clipping is
     * requested, and only with a non-empty size. It is never used while the cache itself is being
     * filled.
     */
    fun shouldDrawToBitmap(): Boolean {
        return Build.VERSION.SDK_INT < 21 &&
            (snapshotContentOnKitKat || (clipContentToRadius && cornerRadiusPx > 0f)) &&
            width > 0 && height > 0 &&
            !renderingContentCache
    }

    override fun dispatchDraw(canvas: Canvas) {
        if (shouldDrawToBitmap()) {
            var buffer = contentBitmap
            // The buffer is re-rendered when content is dirty, or when the buffer is missing,
            // recycled or sized differently from the view. It is reallocated only in those last
            // three cases.
            val needsBuffer = contentDirty || buffer == null || buffer.isRecycled || buffer.width != width || buffer.height != height
            if (needsBuffer) {
                try {
                    if (buffer == null || buffer.isRecycled || buffer.width != width || buffer.height != height) {
                        buffer?.takeIf { !it.isRecycled }?.recycle()
                        buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    }
                } catch (e: OutOfMemoryError) {
                    buffer = null
                    contentBitmap = null
                }
                if (buffer != null) {
                    // The buffer is cleared first because a reused buffer still holds the previous
                    // frame.
                    buffer.eraseColor(Color.TRANSPARENT)
                    renderingContentCache = true
                    // The flag is cleared before drawing, so any child invalidation raised during
                    // the pass marks it dirty again for the next frame.
                    contentDirty = false
                    try {
                        drawContent(Canvas(buffer))
                    } finally {
                        renderingContentCache = false
                    }
                    contentBitmap = buffer
                }
            }
            if (buffer != null) canvas.drawBitmap(buffer, 0f, 0f, bitmapPaint) else drawContent(canvas)
        } else {
            drawContent(canvas)
        }

        // The ring is drawn after the children, so it sits on top of them. It appears while focus
        // progress is visible or when a resting border is configured, and its colour blends from
        // normalBorderColor to focusBorderColor.
        if (drawFocusBorder) {
            val borderProgress = focusProgress
            if (borderProgress > 0.001f || (normalBorderColor != 0 && normalBorderWidth > 0f)) {
                val color = FocusUtils.interpolateColor(borderProgress, normalBorderColor, focusBorderColor)
                // At rest the width is exactly normalBorderWidth. Once progress is above 0, the
                // width comes from AppHelpers.scaleAndOffset with focusBorderWidth.
                val width = if (focusProgress > 0f) AppHelpers.scaleAndOffset(focusBorderWidth, normalBorderWidth, focusProgress, normalBorderWidth) else normalBorderWidth
                if (Color.alpha(color) > 0 && width > 0f) {
                    TvFocusVisuals.drawFocusRing(canvas, getWidth(), getHeight(), cornerRadiusPx, color, width, focusPaddingPx)
                }
            }
        }
    }

    /**
     * Shadow and background are painted before super.draw, so they sit beneath the children and
     * the ring. A restingShadowDrawable, when set, replaces every other shadow path and fades out
     * as focus rises. Otherwise a focusShadowDrawable fades in, or a painted shadow blends between
     * its resting and focused settings.
     */
    override fun draw(canvas: Canvas) {
        restingShadowDrawable?.let { shadow ->
            if (focusProgress < 0.999f && width > 0 && height > 0) {
                shadow.alpha = ((1f - focusProgress) * 255).toInt().coerceIn(0, 255)
                // Scales the drawable to the view width while keeping its aspect ratio, anchored
                // at the top. For example, a 200x40 intrinsic size at width 400 gives height 80.
                val targetH = shadow.intrinsicHeight * width / shadow.intrinsicWidth
                shadow.setBounds(0, 0, width, targetH)
                shadow.draw(canvas)
            }
        } ?: run {
            val fd = focusShadowDrawable
            // The drawable path is taken only while progress is visible. At rest, or when no
            // drawable is set, the painted shadow is used instead.
            if (focusProgress > 0.001f && fd != null) {
                fd.alpha = (255f * focusProgress).toInt().coerceIn(0, 255)
                fd.setBounds(0, 0, width, height)
                fd.draw(canvas)
            } else {
                val c = FocusUtils.interpolateColor(focusProgress, shadowColor, focusShadowColor)
                // The radius blends linearly. For example, resting 4 and focused 12 at progress
                // 0.5 give 8.
                val r = (focusShadowRadius - shadowRadius) * focusProgress + shadowRadius
                val dx = AppHelpers.scaleAndOffset(focusShadowDx, shadowDx, focusProgress, shadowDx)
                val dy = AppHelpers.scaleAndOffset(focusShadowDy, shadowDy, focusProgress, shadowDy)

                if (r > 0.5f && Color.alpha(c) > 0) {
                    val w = width.toFloat()
                    val h = height.toFloat()
                    val radius = cornerRadiusPx
                    val baseAlpha = Color.alpha(c)
                    if (r > 0.5f && baseAlpha > 0) {
                        val red = Color.red(c)
                        val green = Color.green(c)
                        val blue = Color.blue(c)
                        // With a software layer below API 21, no offscreen layer is used. The
                        // shadow is drawn directly, and the tile's area is not erased from it.
                        val useSoftLayer = Build.VERSION.SDK_INT < 21 && layerType == View.LAYER_TYPE_SOFTWARE
                        // The layer is enlarged by the radius, both offsets and a 2 px margin so
                        // no shadow ring is cut off. The bottom gets an extra r for the
                        // bottom-only case.
                        val extra = r + kotlin.math.abs(dx) + kotlin.math.abs(dy) + 2f
                        val saveCount = if (useSoftLayer) -1 else canvas.saveLayer(-extra, -extra, w + extra, h + extra + r, null, Canvas.ALL_SAVE_FLAG)
                        val p = focusPaint
                        p.style = Paint.Style.FILL
                        p.xfermode = null
                        // Draws five round rects from the widest to the narrowest, with alpha
                        // rising toward the inner ones to give a soft falloff. With base alpha
                        // 255, i=5 gives alpha 0, which is raised to the minimum of 1. i=1 gives
                        // 0.8 squared times 0.35 times 255, which is about 57.
                        val layers = 5
                        for (i in layers downTo 1) {
                            val fraction = i / layers.toFloat()
                            val spread = r * fraction
                            val invFraction = 1f - fraction
                            val layerAlpha = (baseAlpha * (invFraction * invFraction) * 0.35f).toInt()
                            p.color = Color.argb(layerAlpha.coerceIn(1, 255), red, green, blue)
                            val bSpread = if (shadowBottomOnly) 0f else spread
                            val insetAmt = shadowInsetPx
                            val curOuterRadius = radius + bSpread
                            // In bottom-only mode, the top and sides stay at the inset edge, only
                            // the bottom extends by the spread, and the corner radius is not
                            // enlarged.
                            if (shadowBottomOnly) {
                                tempRect.set(0f + insetAmt + dx, 0f + insetAmt + dy, w - insetAmt + dx, h - insetAmt + spread + dy)
                            } else {
                                tempRect.set(-spread + dx + insetAmt, -spread + dy + insetAmt, w + spread + dx - insetAmt, h + spread + dy - insetAmt)
                            }
                            canvas.drawRoundRect(tempRect, curOuterRadius, curOuterRadius, p)
                        }
                        // With a real layer, DST_OUT erases the tile's own rounded area from the
                        // shadow, and then the layer is composited back onto the canvas.
                        if (!useSoftLayer) {
                            p.xfermode = dstOutXfermode
                            p.color = Color.BLACK
                            tempRect.set(0f, 0f, w, h)
                            canvas.drawRoundRect(tempRect, radius, radius, p)
                            p.xfermode = null
                            canvas.restoreToCount(saveCount)
                        }
                    }
                }
            }
        }

        // Background colours blend toward their focused values. They are drawn when focus is
        // visible or a resting colour is set, and skipped when both blended ends are fully
        // transparent.
        val bgCol = FocusUtils.interpolateColor(focusProgress, normalBgColor, focusBgColor)
        val bgEnd = FocusUtils.interpolateColor(focusProgress, normalBgEndColor, focusBgEndColor)
        if (focusProgress > 0.001f || normalBgColor != 0 || normalBgEndColor != 0) {
            if (Color.alpha(bgCol) > 0 || Color.alpha(bgEnd) > 0) {
                TvFocusVisuals.drawRoundFocus(canvas, getWidth(), getHeight(), cornerRadiusPx, bgCol, focusPaddingPx, bgEnd)
            }
        }
        super.draw(canvas)
    }

    /**
     * True while focus is targeted, while any progress remains, or while an animation runs.
     * Callers can use it to find a tile that still shows focus visuals.
     */
    fun isFocusAnimating(): Boolean = focusTarget > 0.001f || focusProgress > 0.001f || focusAnimator?.isRunning == true

    /**
     * Entry point for every focus change, and FocusListenerRegistry.enabled being true turns any
     * request into an unfocus. A repeated request for the current target only re-notifies
     * onFocusAnimationUpdate. Otherwise onFocusVisual fires, and the change is either applied at
     * once or animated from the current progress, so a reversal mid-animation continues from where
     * it is.
     */
    fun animateFocus(focused: Boolean, animate: Boolean) {
        val isFocusEffective = focused && !FocusListenerRegistry.enabled
        val target = if (isFocusEffective) 1f else 0f
        // The target is unchanged and progress is already there or is heading there, so nothing
        // restarts.
        if (focusTarget == target && (focusAnimator?.isRunning == true || focusProgress == target)) {
            onFocusAnimationUpdate?.invoke(focusProgress)
            return
        }
        focusVisualAnimate = animate
        onFocusVisual?.invoke(isFocusEffective)
        // Without animation, any running animator is cancelled and the end state is applied
        // directly.
        if (!animate) {
            focusAnimator?.cancel(); focusAnimator = null; focusTarget = target
            applyFocusProgress(target, isFocusEffective); return
        }
        focusTarget = target
        val startFrom = focusProgress
        focusAnimator?.cancel()
        val distance = abs(target - startFrom)
        if (distance < 0.001f) {
            applyFocusProgress(target, isFocusEffective)
            return
        }
        val full = if (isFocusEffective) focusInDuration else focusOutDuration
        // Duration scales with the remaining distance, bounded between 40 ms and the full
        // duration. For example, focusing in from 0.25 with focusInDuration 200 gives 150 ms.
        val duration = (full * distance).toLong().coerceIn(minOf(40L, full), full)
        val interpolator: Interpolator = if (isFocusEffective) focusInInterpolator else focusOutInterpolator
        // On focus gain, full depth is set once before the animation starts rather than per frame.
        if (isFocusEffective && Build.VERSION.SDK_INT >= 21) {
            (scaleTargetView ?: this).apply {
                translationZ = focusedTranslationZ
                elevation = focusedElevation
            }
        }
        val animator = ValueAnimator.ofFloat(startFrom, target).apply {
            this.duration = duration
            this.interpolator = interpolator
            addUpdateListener(FocusAnimationListener(this@FocusOutlineFrame, isFocusEffective))
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationCancel(animation: Animator) {
                    // Cancelling an animator also triggers its end callback. Clearing the
                    // reference here means that end callback finds no match and does not snap
                    // progress to the cancelled target.
                    if (focusAnimator === animation) {
                        focusAnimator = null
                    }
                }

                override fun onAnimationEnd(animation: Animator) {
                    if (focusAnimator === animation) {
                        focusAnimator = null
                        // The end callback applies the exact target through the same path that the
                        // animation frames use.
                        applyFocusProgress(target, isFocusEffective)
                        if (!isFocusEffective && Build.VERSION.SDK_INT >= 21) {
                            val resetTarget = scaleTargetView ?: this@FocusOutlineFrame
                            ElevationHelper.resetViewTranslationZ(resetTarget)
                            resetTarget.elevation = 0f
                        }
                    }
                }
            })
        }
        focusAnimator = animator; animator.start()
    }

    /**
     * Re-applies setupOutline to every current child. Before API 21 it does nothing.
     */
    fun refreshOutlines() {
        if (Build.VERSION.SDK_INT >= 21) {
            for (i in 0 until childCount) setupOutline(getChildAt(i))
        }
    }

    /**
     * Also marks the bitmap cache dirty, because the clip shape it was drawn with may have
     * changed.
     */
    fun updateFocusPath() {
        focusPath.reset()
        focusRect.set(0f, 0f, width.toFloat(), height.toFloat())
        PathShapes.addRoundRectCompat(focusPath, focusRect, cornerRadiusPx, cornerRadiusPx)
        contentDirty = true
    }

    /**
     * Any child invalidation passing through here marks the cached bitmap stale, then normal
     * propagation continues.
     */
    override fun invalidateChildInParent(location: IntArray?, dirty: Rect?): ViewParent? {
        contentDirty = true
        return super.invalidateChildInParent(location, dirty)
    }

    /**
     * Records whether the latest effective animateFocus call animated. It can be read from outside
     * but is set only by animateFocus.
     */
    var focusVisualAnimate = true
        private set
    var shouldInvalidateParent = true

    /**
     * Registry callback that re-runs the focus animation only when this wrapper currently holds
     * focus.
     */
    private val focusListener = object : FocusListenerRegistry.FocusListener {
        override fun onFocusChanged() {
            if (this@FocusOutlineFrame.isFocused) animateFocus(true, true)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val listeners = FocusListenerRegistry.listeners
        // Guarded so that repeated attaches do not register the same listener twice.
        if (!listeners.contains(focusListener)) listeners.add(focusListener)
    }

    override fun onDetachedFromWindow() {
        // On detach, the listener is unregistered, any animation is stopped and the cache is
        // freed. contentDirty is set, so the next draw rebuilds the cache.
        FocusListenerRegistry.listeners.remove(focusListener)
        focusAnimator?.cancel()
        focusAnimator = null
        contentDirty = true
        contentBitmap?.takeIf { !it.isRecycled }?.recycle()
        contentBitmap = null
        super.onDetachedFromWindow()
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        // A snap request is consumed by exactly one focus change, in either direction.
        if (snapIncomingFocus) {
            snapIncomingFocus = false
            if (!gainFocus) animateFocus(false, false)
            else animateFocus(true, false)
        } else {
            animateFocus(gainFocus, true)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldW: Int, oldH: Int) {
        super.onSizeChanged(w, h, oldW, oldH)
        updateFocusPath()
        val oldProgress = focusProgress
        // The first non-zero size after having none re-applies the existing progress, because
        // applyFocusProgress skipped scaling while the size was unknown.
        if (oldProgress > 0.001f && w > 0 && h > 0 && (oldW == 0 || oldH == 0)) applyFocusProgress(oldProgress, focusTarget > 0.5f)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // requestFocusFromTouch leaves touch mode before requesting focus. That lets this view
        // take focus on touch-down even though it is not focusable in touch mode.
        if (event.actionMasked == MotionEvent.ACTION_DOWN && isEnabled && isFocusable) requestFocusFromTouch()
        return super.onTouchEvent(event)
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        // A new child marks the cache stale and receives the rounded-outline setup.
        contentDirty = true
        setupOutline(child)
    }

    override fun onViewRemoved(child: View) {
        // A removed child changes what the cached bitmap should show.
        contentDirty = true
        super.onViewRemoved(child)
    }
}
