/*
 * Holds the building blocks of a three-item focus carousel whose state lives in shared Ref boxes:
 * the animator, phase, pending index, last frame time, the center, right and left holders, and the
 * position. Slide requests from either function wrapper funnel into requestSlide with the same
 * boxes, so every callback reads and writes one shared state. AnimationResetAction returns that
 * state to idle. Progress callbacks fade and reposition the focus ring, FocusModulesUpdater stores
 * the chosen module id, and the id suppliers fall back to a fixed default id.
 */
package app.home.recommend

import android.animation.ValueAnimator
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.desktop.DesktopSlotItem
import com.sydavex.launcher.ui.common.RoundedImageView
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import com.sydavex.launcher.ui.home.HomeScreen
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder
import com.sydavex.launcher.ui.theme.recommendation.RecommendationLayoutHost
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.jvm.internal.Ref

internal class ActiveSessionInfo {
    /**
     * Each of the six Default suppliers ignores all state and yields the same default focus id.
     */
    private object DefaultFocusIdSupplierA : () -> String {
        override fun invoke(): String = "home_focus_0"
    }

    private object DefaultFocusIdSupplierB : () -> String {
        override fun invoke(): String = "home_focus_0"
    }

    private object DefaultFocusIdSupplierC : () -> String {
        override fun invoke(): String = "home_focus_0"
    }

    private object DefaultFocusIdSupplierD : () -> String {
        override fun invoke(): String = "home_focus_0"
    }

    private object DefaultFocusIdSupplierE : () -> String {
        override fun invoke(): String = "home_focus_0"
    }

    private object DefaultFocusIdSupplierF : () -> String {
        override fun invoke(): String = "home_focus_0"
    }

    /**
     * Shares its Ref boxes with the slide wrappers, so a reset here is seen by every callback that
     * holds the same boxes.
     */
    private class AnimationResetAction(
        private val animatorRef: Ref.ObjectRef<ValueAnimator?>,
        private val phaseRef: Ref.ObjectRef<AnimationPhase?>,
        private val indexRef: Ref.ObjectRef<Int?>
    ) : () -> Unit {
        override fun invoke() {
            // The animator is cancelled before its reference is dropped, because nulling the
            // reference alone would leave a running animator updating views.
            animatorRef.element?.cancel()
            animatorRef.element = null
            phaseRef.element = AnimationPhase.IDLE
            indexRef.element = null
        }
    }

    /**
     * Function-reference form of requestSlide with arity one: all carousel state is bound at
     * construction, and only the target index is supplied per call.
     */
    private class SlideRequestReference(
        private val count: Int,
        private val frame: FocusOutlineFrame,
        private val phaseRef: Ref.ObjectRef<AnimationPhase?>,
        private val animatorRef: Ref.ObjectRef<ValueAnimator?>,
        private val lastFrameRef: Ref.LongRef,
        private val indexRef: Ref.ObjectRef<Int?>,
        private val centerRef: Ref.ObjectRef<ItemHolder>,
        private val rightRef: Ref.ObjectRef<ItemHolder>,
        private val leftRef: Ref.ObjectRef<ItemHolder>,
        private val batch: FocusHighlightView,
        private val positionRef: Ref.IntRef,
        private val items: ArrayList<FocusModule>,
        private val binder: RecommendationLayoutHost
    ) : FunctionReferenceImpl(
        1,
        Intrinsics.Kotlin::class.java,
        "requestSlide",
        "build\$requestSlide(ILcom/sydavex/launcher/ui/focus/FocusOutlineFrame;Lkotlin/jvm/internal/Ref\$ObjectRef;Lkotlin/jvm/internal/Ref\$ObjectRef;Lkotlin/jvm/internal/Ref\$LongRef;Lkotlin/jvm/internal/Ref\$ObjectRef;Lkotlin/jvm/internal/Ref\$ObjectRef;Lkotlin/jvm/internal/Ref\$ObjectRef;Lkotlin/jvm/internal/Ref\$ObjectRef;Lcom/sydavex/launcher/ui/theme/recommendation/CarouselFocusRing;ILkotlin/jvm/internal/Ref\$IntRef;Ljava/util/List;Lcom/sydavex/launcher/ui/theme/recommendation/RecommendationLayoutHost;I)V",
        0
    ), (Int) -> Any? {
        override fun invoke(step: Int) {
            requestSlide(
                count,
                frame,
                phaseRef,
                animatorRef,
                lastFrameRef,
                indexRef,
                centerRef,
                rightRef,
                leftRef,
                batch,
                positionRef,
                items,
                binder,
                step
            )
        }
    }

    /**
     * Lambda form of the same forwarding; it passes identical arguments, so both wrappers drive
     * one shared slide.
     */
    private class SlideIndexAction(
        private val count: Int,
        private val frame: FocusOutlineFrame,
        private val phaseRef: Ref.ObjectRef<AnimationPhase?>,
        private val animatorRef: Ref.ObjectRef<ValueAnimator?>,
        private val lastFrameRef: Ref.LongRef,
        private val indexRef: Ref.ObjectRef<Int?>,
        private val centerRef: Ref.ObjectRef<ItemHolder>,
        private val rightRef: Ref.ObjectRef<ItemHolder>,
        private val leftRef: Ref.ObjectRef<ItemHolder>,
        private val batch: FocusHighlightView,
        private val positionRef: Ref.IntRef,
        private val items: ArrayList<FocusModule>,
        private val binder: RecommendationLayoutHost
    ) : (Int) -> Unit {
        override fun invoke(index: Int) {
            requestSlide(
                count,
                frame,
                phaseRef,
                animatorRef,
                lastFrameRef,
                indexRef,
                centerRef,
                rightRef,
                leftRef,
                batch,
                positionRef,
                items,
                binder,
                index
            )
        }
    }

    private class ProgressUpdateAction(
        private val batch: FocusHighlightView
    ) : (Float) -> Unit {
        override fun invoke(value: Float) {
            // Clamping absorbs overshoot before the ring's bounds are refreshed: 1.2 becomes 1 and
            // -0.1 becomes 0.
            batch.alpha = value.coerceIn(0f, 1f)
            batch.updateBounds()
        }
    }

    private class FocusModulesUpdater(
        private val items: List<FocusModule>,
        private val positionRef: Ref.IntRef,
        private val binder: RecommendationLayoutHost
    ) : () -> Unit {
        override fun invoke() {
            // getOrNull maps an out-of-range position, including a negative one or any position in
            // an empty list, to the default id. The id is then written as the focus home and
            // also under the FOCUS_MODULES zone.
            val focusId = items.getOrNull(positionRef.element)?.id ?: "home_focus_0"
            binder.preferences.focusHome = focusId
            binder.preferences.setFocusZone("FOCUS_MODULES", focusId)
        }
    }

    /**
     * No-op view callbacks, for places where a (View) -> Unit is required but nothing should
     * happen.
     */
    private object NoopViewActionA : (View) -> Unit {
        override fun invoke(view: View) = Unit
    }

    private object NoopViewActionB : (View) -> Unit {
        override fun invoke(view: View) = Unit
    }

    private object NoopViewActionC : (View) -> Unit {
        override fun invoke(view: View) = Unit
    }
    private object FocusStepBackSupplier : () -> String {
        override fun invoke(): String {
            // When slideIndexAction is null no step happens, but the default id is still returned.
            slideIndexAction?.invoke(-1)
            return "home_focus_0"
        }
    }

    private object FocusStepForwardSupplier : () -> String {
        override fun invoke(): String {
            // Same as the backward supplier, but steps by +1.
            slideIndexAction?.invoke(1)
            return "home_focus_0"
        }
    }

    // Maps the current index onto a home slot id; the last item and slot 4 use the fallback.
    private class HomeSlotIdSupplier(
        private val fallback: String,
        private val items: List<String>
    ) : () -> String {
        override fun invoke(): String {
            val current = currentIndex
            // The index is clamped into the list's range, so an empty list yields 0 and therefore
            // home_slot_0.
            val safeIndex = current.coerceIn(0, (items.size - 1).coerceAtLeast(0))
            return when {
                // Index 0 is checked before the last index, so a single-item list gives
                // home_slot_0 rather than the fallback.
                safeIndex == 0 -> "home_slot_0"
                safeIndex == items.lastIndex -> fallback
                items.size == 3 -> "home_slot_2"
                else -> {
                    // With ten items, index 8 gives round(8/9*4) = round(3.56) = 4, which is the
                    // fallback. With seven items, index 5 gives round(3.33) = 3, which is
                    // home_slot_3.
                    val mapped = Math.round(safeIndex.toFloat() / items.lastIndex.coerceAtLeast(1) * 4).coerceIn(0, 4)
                    if (mapped == 4) fallback else "home_slot_$mapped"
                }
            }
        }
    }

    enum class AnimationPhase { IDLE, SLIDING }

    /** One of the three carousel cards; view is the card that moves, scales and fades. */
    class ItemHolder(val frame: FocusOutlineFrame) {
        val view: View get() = frame

        fun applyValue(alpha: Float?) {
            view.alpha = alpha ?: 1f
        }
    }

    /** A carousel module: the home_focus_N key and its slot. */
    class FocusModule(val id: String, val slot: DesktopSlotItem?)

    companion object {
        private const val CARD_X = 460
        private const val CARD_Y = 160
        private const val CARD_W = 1000
        private const val CARD_H = 560
        private const val OFFSET = 1090f

        /** Module index of the centre card. */
        var focusIndex = 0
        val currentIndex: Int get() = focusIndex
        var activeFrame: FocusOutlineFrame? = null
        /** Slides the carousel one step (-1 back, 1 forward). */
        var slideIndexAction: ((Int) -> Unit)? = null
        var activeToken = 0
        var activeAnimator: ValueAnimator? = null
        var activeBatch: FocusHighlightView? = null

        fun applyItemPose(holder: ItemHolder, translationX: Float, scale: Float, alpha: Float) {
            holder.view.translationX = translationX
            holder.view.scaleX = scale
            holder.view.scaleY = scale
            holder.view.alpha = alpha
        }

        /** Shows the module's image and title on the card. */
        fun bindFocusModule(host: HomeRecommendationBinder, holder: ItemHolder, module: FocusModule) {
            val frame = holder.frame
            frame.removeAllViews()
            val image = RoundedImageView(host.activity).apply { setCornerRadiusPx(28f); scaleType = ImageView.ScaleType.CENTER_CROP }
            frame.addView(image, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            host.loadTileImage(image, module.slot, emptyList(), CARD_W, CARD_H, false)
            val title = module.slot?.title.orEmpty().trim()
            if (title.isNotEmpty()) {
                frame.addView(TextView(host.activity).apply {
                    text = title
                    setTextColor(android.graphics.Color.WHITE)
                    setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 36f)
                    setShadowLayer(6f, 0f, 2f, 0x99000000.toInt())
                    setPadding(32, 0, 32, 24)
                    maxLines = 1
                }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
            }
            frame.contentDescription = title.ifBlank { module.id }
        }

        private fun modulesOf(host: HomeRecommendationBinder): ArrayList<FocusModule> {
            val keys = host.desktopState.slots.keys.filter { it.startsWith("home_focus_") }
                .sortedBy { it.removePrefix("home_focus_").toIntOrNull() ?: Int.MAX_VALUE }
            val ids = if (keys.isEmpty()) (0 until 3).map { "home_focus_$it" } else keys
            return ArrayList(ids.map { FocusModule(it, host.findSlotByKey(it)) })
        }

        fun build(host: HomeRecommendationBinder) {
            val modules = modulesOf(host)
            val count = modules.size
            // The module focused last (kept as the focus home) comes back to the centre.
            val position = Ref.IntRef().apply { element = modules.indexOfFirst { it.id == host.preferences.focusHome }.coerceAtLeast(0) }
            val holders = (0 until 3).map {
                ItemHolder(FocusOutlineFrame(host.activity).apply {
                    isFocusable = false
                    cornerRadiusPx = 28f
                    drawFocusBorder = false
                })
            }
            val center = Ref.ObjectRef<ItemHolder>().apply { element = holders[0] }
            val right = Ref.ObjectRef<ItemHolder>().apply { element = holders[1] }
            val left = Ref.ObjectRef<ItemHolder>().apply { element = holders[2] }
            for (h in holders) host.addViewAt(h.frame, CARD_X, CARD_Y, CARD_W, CARD_H)
            fun at(offset: Int) = modules[((position.element + offset) % count + count) % count]
            bindFocusModule(host, center.element, at(0))
            bindFocusModule(host, right.element, at(1))
            bindFocusModule(host, left.element, at(-1))
            applyItemPose(center.element, 0f, 1f, 1f)
            applyItemPose(left.element, -OFFSET, 0.88f, 0.35f)
            applyItemPose(right.element, OFFSET, 0.88f, 0.35f)
            center.element.frame.bringToFront()

            val ring = FocusHighlightView(host.activity, center.element.frame).apply { progress = 1f; alpha = 0f }
            host.addViewAt(ring, 0, 0, HomeScreen.DESIGN_WIDTH, HomeScreen.DESIGN_HEIGHT)
            activeBatch = ring
            // The focus anchor: a clear frame over the centre card that takes the D-pad keys.
            val anchor = host.card("home_focus_0", "FOCUS_CAROUSEL", CARD_X, CARD_Y, CARD_W, CARD_H, showTitle = false) {
                drawFocusBorder = false
                animateScale = 1f
            }
            anchor.onFocusAnimationUpdate = ProgressUpdateAction(ring)
            anchor.setOnClickListener {
                val module = modules[position.element]
                val slot = module.slot
                host.launchKey(module.id, slot, null, slot?.packageName?.ifBlank { slot.targetApp }.orEmpty(), slot?.title.orEmpty())
            }
            val updater = FocusModulesUpdater(modules, position, host)
            anchor.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) updater() }
            val phase = Ref.ObjectRef<AnimationPhase?>().apply { element = AnimationPhase.IDLE }
            val animator = Ref.ObjectRef<ValueAnimator?>()
            val pending = Ref.ObjectRef<Int?>()
            val reset = AnimationResetAction(animator, phase, pending)
            val slideAction = SlideIndexAction(count, anchor, phase, animator, Ref.LongRef(), pending, center, right, left, ring, position, modules, host)
            anchor.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    if (slideIndexAction == null) {
                        activeFrame = center.element.frame
                        activeBatch = ring
                        slideIndexAction = slideAction
                    }
                }
                override fun onViewDetachedFromWindow(v: View) {
                    reset()
                    if (slideIndexAction === slideAction) {
                        activeToken++
                        activeAnimator?.cancel()
                        activeAnimator = null
                        activeFrame = null
                        activeBatch = null
                        slideIndexAction = null
                    }
                }
            })
            focusIndex = position.element
            activeFrame = center.element.frame
            slideIndexAction = slideAction
        }

        fun bindFocus(host: HomeRecommendationBinder) {
            val ids = modulesOf(host).map { it.id }
            host.remapSlotLazy("home_focus_0", View.FOCUS_LEFT) { FocusStepBackSupplier() }
            host.remapSlotLazy("home_focus_0", View.FOCUS_RIGHT) { FocusStepForwardSupplier() }
            host.remapSlot(View.FOCUS_UP, "home_focus_0", "home_top_0")
            host.remapSlotLazy("home_focus_0", View.FOCUS_DOWN, HomeSlotIdSupplier(host.resolveAllAppsKey(), ids))
            for (i in 0 until 7) host.remapSlot(View.FOCUS_UP, "home_slot_$i", "home_focus_0")
            host.remapSlot(View.FOCUS_UP, host.resolveAllAppsKey(), "home_focus_0")
            host.addTopRowDefaults("home_focus_0")
        }

        /** A step while a slide runs is queued and played when it ends. */
        fun requestSlide(
            count: Int, frame: FocusOutlineFrame, phaseRef: Ref.ObjectRef<AnimationPhase?>,
            animatorRef: Ref.ObjectRef<ValueAnimator?>, lastFrameRef: Ref.LongRef, indexRef: Ref.ObjectRef<Int?>,
            centerRef: Ref.ObjectRef<ItemHolder>, rightRef: Ref.ObjectRef<ItemHolder>, leftRef: Ref.ObjectRef<ItemHolder>,
            ring: FocusHighlightView, positionRef: Ref.IntRef, items: ArrayList<FocusModule>, binder: RecommendationLayoutHost, step: Int,
        ) {
            if (count <= 1) {
                startFocusAnimation(++activeToken, frame, centerRef.element.frame, if (step > 0) 24f else -24f, 90L, true)
                return
            }
            if (phaseRef.element == AnimationPhase.SLIDING) {
                indexRef.element = step
                return
            }
            runPendingStep(lastFrameRef, centerRef, leftRef, rightRef, ring, animatorRef, phaseRef, indexRef, count, positionRef, items, binder, step, false)
        }

        /** Slides one card in the step's direction; a chained step runs faster. */
        fun runPendingStep(
            timeRef: Ref.LongRef, centerRef: Ref.ObjectRef<ItemHolder>, leftRef: Ref.ObjectRef<ItemHolder>,
            rightRef: Ref.ObjectRef<ItemHolder>, ring: FocusHighlightView, animatorRef: Ref.ObjectRef<ValueAnimator?>,
            phaseRef: Ref.ObjectRef<AnimationPhase?>, indexRef: Ref.ObjectRef<Int?>, count: Int, positionRef: Ref.IntRef,
            modules: ArrayList<FocusModule>, host: HomeRecommendationBinder, step: Int, chained: Boolean,
        ) {
            val direction = if (step > 0) 1 else -1
            val c = centerRef.element
            val r = rightRef.element
            val l = leftRef.element
            for (h in listOf(c, r, l)) h.frame.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            (if (direction > 0) r else l).frame.bringToFront()
            ring.bringToFront()
            ring.target = (if (direction > 0) r else l).frame
            val animator = ValueAnimator.ofFloat(0f, 1f).setDuration(if (chained) 180L else 260L)
            animator.addUpdateListener(CarouselSlideListener(direction, c, r, l, ring))
            animator.addListener(CarouselAnimListener(ring, centerRef, phaseRef, animatorRef, indexRef, c, r, l, direction, count, positionRef, leftRef, rightRef, modules, host, timeRef))
            phaseRef.element = AnimationPhase.SLIDING
            animatorRef.element = animator
            timeRef.element = SystemClock.uptimeMillis()
            animator.start()
        }

        /** Nudges the frame (and layout with it) to translationX; with bounceBack it then returns to 0. */
        fun startFocusAnimation(token: Int, frame: FocusOutlineFrame, layout: FrameLayout, translationX: Float, duration: Long, bounceBack: Boolean) {
            if (token != activeToken) return
            activeAnimator?.cancel()
            val animator = ValueAnimator.ofFloat(frame.translationX, translationX).setDuration(duration)
            animator.addUpdateListener(FocusAnimUpdater(frame, layout, 0))
            animator.addListener(FocusAnimEndListener(token, bounceBack, frame, layout))
            activeAnimator = animator
            animator.start()
        }
    }
}
