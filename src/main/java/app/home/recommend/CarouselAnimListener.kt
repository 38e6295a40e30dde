/*
 * Finishes one step of a three-card focus carousel: when the slide ends it rotates which item
 * holder is center, left and right, re-poses them, binds the following module into the card that
 * changed sides and saves the new focus. Position, phase, animator and pending index live in Ref
 * holders shared with ActiveSessionInfo, so the step that started the animation and this listener
 * see the same state. A queued index is played as a further step once this one finishes.
 */
package app.home.recommend

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import app.home.recommend.ActiveSessionInfo.AnimationPhase
import app.home.recommend.ActiveSessionInfo.FocusModule
import app.home.recommend.ActiveSessionInfo.ItemHolder
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder
import kotlin.jvm.internal.Ref

internal class CarouselAnimListener(
    val host: FocusHighlightView,
    val cornerRef: Ref.ObjectRef<ItemHolder>,
    val stateRef: Ref.ObjectRef<AnimationPhase?>,
    val animatorRef: Ref.ObjectRef<ValueAnimator?>,
    val indexRef: Ref.ObjectRef<Int?>,
    val firstItem: ItemHolder,
    val secondItem: ItemHolder,
    val thirdItem: ItemHolder,
    val direction: Int,
    val count: Int,
    val positionRef: Ref.IntRef,
    val leftRef: Ref.ObjectRef<ItemHolder>,
    val rightRef: Ref.ObjectRef<ItemHolder>,
    val modules: ArrayList<FocusModule>,
    val controller: HomeRecommendationBinder,
    val timeRef: Ref.LongRef,
) : AnimatorListenerAdapter() {

    /**
     * Set by onAnimationCancel; Android calls onAnimationEnd after a cancel as well, and this flag
     * turns that call into a plain reset.
     */
    private var cancelled = false

    override fun onAnimationEnd(animation: Animator) {
        firstItem.frame.setLayerType(0, null)
        secondItem.frame.setLayerType(0, null)
        thirdItem.frame.setLayerType(0, null)

        // An animation that was cancelled or has been replaced in animatorRef must not rotate the
        // cards, so it only clears shared state.
        if (cancelled || animatorRef.element !== animation) {
            stateRef.element = AnimationPhase.IDLE
            animatorRef.element = null
            indexRef.element = null
            return
        }

        if (count > 1) {
            if (direction > 0) {
                // Position wraps, e.g. count 3 at position 2 becomes 0; the old right card moves
                // to center, and the old left card goes right and is rebound to modules[1].
                positionRef.element = (positionRef.element + 1) % count
                val saved = leftRef.element
                leftRef.element = cornerRef.element
                cornerRef.element = rightRef.element
                rightRef.element = saved
                ActiveSessionInfo.applyItemPose(cornerRef.element, 0.0f, 1.0f, 1.0f)
                ActiveSessionInfo.applyItemPose(leftRef.element, -1090.0f, 0.88f, 0.35f)
                ActiveSessionInfo.applyItemPose(rightRef.element, 1090.0f, 0.88f, 0.35f)
                val i = modules[(positionRef.element + 1) % count]
                ActiveSessionInfo.bindFocusModule(controller, rightRef.element, i)
            } else {
                // Adding count keeps the result non-negative, e.g. position 0 with count 3 becomes
                // 2; the old left card moves to center and the freed card is rebound on the left
                // to modules[1].
                positionRef.element = (positionRef.element - 1 + count) % count
                val saved = rightRef.element
                rightRef.element = cornerRef.element
                cornerRef.element = leftRef.element
                leftRef.element = saved
                ActiveSessionInfo.applyItemPose(cornerRef.element, 0.0f, 1.0f, 1.0f)
                ActiveSessionInfo.applyItemPose(leftRef.element, -1090.0f, 0.88f, 0.35f)
                ActiveSessionInfo.applyItemPose(rightRef.element, 1090.0f, 0.88f, 0.35f)
                val i = modules[(positionRef.element - 1 + count) % count]
                ActiveSessionInfo.bindFocusModule(controller, leftRef.element, i)
            }
            // Publishes the new center, raises it above the side cards, moves the highlight onto
            // it and stores its module id in both focus preferences.
            ActiveSessionInfo.focusIndex = positionRef.element
            ActiveSessionInfo.activeFrame = cornerRef.element.frame
            val card = cornerRef.element.frame
            card.bringToFront()
            host.target = card
            host.updateBounds()
            val descriptor = modules[positionRef.element]
            val key = descriptor.id
            controller.preferences.focusHome = key
            controller.preferences.setFocusZone("FOCUS_MODULES", key)
        }

        // A queued index is cleared before it is run as a chained step (true); only with none
        // queued does the carousel go idle.
        val pending = indexRef.element
        indexRef.element = null
        if (pending != null) {
            ActiveSessionInfo.runPendingStep(
                timeRef, cornerRef, leftRef, rightRef, host, animatorRef,
                stateRef, indexRef, count, positionRef, modules, controller,
                pending, true,
            )
        } else {
            stateRef.element = AnimationPhase.IDLE
            animatorRef.element = null
        }
    }

    override fun onAnimationCancel(animation: Animator) {
        // Cancel leaves the cards unrotated and points the highlight at the current center frame.
        cancelled = true
        firstItem.frame.setLayerType(0, null)
        secondItem.frame.setLayerType(0, null)
        thirdItem.frame.setLayerType(0, null)
        val card = cornerRef.element.frame
        host.target = card
        host.updateBounds()
        stateRef.element = AnimationPhase.IDLE
        animatorRef.element = null
        indexRef.element = null
    }
}
