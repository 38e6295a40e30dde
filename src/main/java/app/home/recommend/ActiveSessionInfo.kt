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
import android.view.View
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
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
        private val direction: Int,
        private val frame: FocusOutlineFrame,
        private val phaseRef: Ref.ObjectRef<AnimationPhase?>,
        private val animatorRef: Ref.ObjectRef<ValueAnimator?>,
        private val lastFrameRef: Ref.LongRef,
        private val indexRef: Ref.ObjectRef<Int?>,
        private val centerRef: Ref.ObjectRef<ItemHolder?>,
        private val rightRef: Ref.ObjectRef<ItemHolder?>,
        private val leftRef: Ref.ObjectRef<ItemHolder?>,
        private val batch: CarouselFocusRing,
        private val positionRef: Ref.IntRef,
        private val items: List<FocusModule>,
        private val binder: RecommendationLayoutHost
    ) : FunctionReferenceImpl(
        1,
        Intrinsics.Kotlin::class.java,
        "requestSlide",
        "build\$requestSlide(ILcom/sydavex/launcher/ui/focus/FocusOutlineFrame;Lkotlin/jvm/internal/Ref\$ObjectRef;Lkotlin/jvm/internal/Ref\$ObjectRef;Lkotlin/jvm/internal/Ref\$LongRef;Lkotlin/jvm/internal/Ref\$ObjectRef;Lkotlin/jvm/internal/Ref\$ObjectRef;Lkotlin/jvm/internal/Ref\$ObjectRef;Lkotlin/jvm/internal/Ref\$ObjectRef;Lcom/sydavex/launcher/ui/theme/recommendation/CarouselFocusRing;ILkotlin/jvm/internal/Ref\$IntRef;Ljava/util/List;Lcom/sydavex/launcher/ui/theme/recommendation/RecommendationLayoutHost;I)V",
        0
    ), (Int) -> Unit {
        override fun invoke(p0: Int) {
            requestSlide(
                direction,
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
                p0
            )
        }
    }

    /**
     * Lambda form of the same forwarding; it passes identical arguments, so both wrappers drive
     * one shared slide.
     */
    private class SlideIndexAction(
        private val direction: Int,
        private val frame: FocusOutlineFrame,
        private val phaseRef: Ref.ObjectRef<AnimationPhase?>,
        private val animatorRef: Ref.ObjectRef<ValueAnimator?>,
        private val lastFrameRef: Ref.LongRef,
        private val indexRef: Ref.ObjectRef<Int?>,
        private val centerRef: Ref.ObjectRef<ItemHolder?>,
        private val rightRef: Ref.ObjectRef<ItemHolder?>,
        private val leftRef: Ref.ObjectRef<ItemHolder?>,
        private val batch: CarouselFocusRing,
        private val positionRef: Ref.IntRef,
        private val items: List<FocusModule>,
        private val binder: RecommendationLayoutHost
    ) : (Int) -> Unit {
        override fun invoke(index: Int) {
            requestSlide(
                direction,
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
        private val batch: CarouselFocusRing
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
            // an empty list, to the default id. The id is then kept as the FOCUS_MODULES focus.
            val focusId = items.getOrNull(positionRef.element)?.id ?: "home_focus_0"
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
}
