/*
 * Returns the carousel views to their resting state. It cancels the tracked animator and clears
 * its ref, then stops each view's own animation. The placeholder image is hidden, while title,
 * subtitle, icon and badge are made fully opaque.
 */
package com.sydavex.launcher.ui.theme.recommendation

import android.view.ViewPropertyAnimator
import android.widget.TextView
import com.sydavex.launcher.ui.common.AppStatusBadgeView
import com.sydavex.launcher.ui.common.RoundedImageView
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

class AnimationResetAction(
    private val animatorRef: Ref.ObjectRef<ViewPropertyAnimator?>,
    private val placeholderRef: Ref.ObjectRef<RoundedImageView?>,
    private val titleRef: Ref.ObjectRef<TextView?>,
    private val subtitleRef: Ref.ObjectRef<TextView?>,
    private val iconRef: Ref.ObjectRef<RoundedImageView?>,
    private val badgeView: AppStatusBadgeView?
) : Function0<Unit> {
    override fun invoke() {
        animatorRef.element?.cancel()
        // With the ref cleared, a repeated call only resets alphas, so both the detach and
        // visibility callbacks can invoke this action.
        animatorRef.element = null
        placeholderRef.element?.animate()?.cancel()
        placeholderRef.element?.alpha = 0f
        titleRef.element?.animate()?.cancel()
        titleRef.element?.alpha = 1f
        subtitleRef.element?.animate()?.cancel()
        subtitleRef.element?.alpha = 1f
        iconRef.element?.animate()?.cancel()
        iconRef.element?.alpha = 1f
        badgeView?.animate()?.cancel()
        badgeView?.alpha = 1f
    }
}
