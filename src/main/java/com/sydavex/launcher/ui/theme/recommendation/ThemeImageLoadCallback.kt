/*
 * Takes a bitmap loaded for one carousel index and shows it, but only while that index is still
 * the current one. If both the image view and the placeholder exist, the old picture is kept on
 * the placeholder and the new bitmap fades in over it, with a CoverImageUpdateTask run once the
 * fade ends. Otherwise the bitmap goes straight onto the placeholder with no fade. The Ref holders
 * are shared with other callbacks, so they all see the same current index, views and running
 * animator.
 */
package com.sydavex.launcher.ui.theme.recommendation

import android.graphics.Bitmap
import android.view.View
import android.view.ViewPropertyAnimator
import app.home.recommend.CoverImageUpdateTask
import app.ui.misc.BadgeBinder
import app.ui.misc.BitmapShapes
import com.sydavex.launcher.ui.common.RoundedImageView
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import kotlin.jvm.internal.Ref

internal class ThemeImageLoadCallback(
    private val indexRef: Ref.IntRef,
    private val imageView: Ref.ObjectRef<RoundedImageView?>,
    private val placeholderView: Ref.ObjectRef<RoundedImageView?>,
    private val animatorRef: Ref.ObjectRef<ViewPropertyAnimator?>,
    private val cornerRadiusPx: Float,
    private val clearOnEmpty: Boolean,
    private val badgeBinder: BadgeBinder,
    private val frame: FocusOutlineFrame,
    private val isRounded: Boolean,
    private val roundRadius: Float,
    private val width: Int,
    private val height: Int,
    private val binder: HomeRecommendationBinder,
    private val views: ArrayList<View?>
) : Function2<Bitmap, Int, Unit?> {
    override fun invoke(newBmp: Bitmap, index: Int): Unit? {
        // A late result is dropped. For example, a bitmap loaded for index 2 that arrives after
        // the carousel has moved to 3 is ignored.
        if (index != indexRef.element) return Unit
        var bitmap = newBmp
        // When isRounded is false, the bitmap is rebuilt at width by height with roundRadius
        // before it is shown.
        if (!isRounded) {
            bitmap = BitmapShapes.createRoundedBitmap(
                source = bitmap,
                radius = roundRadius,
                width = width,
                height = height,
            )
        }
        
        val iv = imageView.element
        val pv = placeholderView.element
        
        if (iv != null && pv != null) {
            // Cancelling the earlier fade means its end action never runs, so that older end
            // action can't overwrite this newer image.
            animatorRef.element?.cancel()
            
            // Only a visible image is copied to the placeholder, so the old picture stays behind
            // the new one while it fades in from alpha 0.
            if (iv.drawable != null && iv.alpha > 0f) {
                pv.setImageDrawable(iv.drawable)
            }
            
            iv.setImageBitmap(bitmap)
            iv.setCornerRadiusPx(cornerRadiusPx)
            iv.alpha = 0f
            
            val animator = ((iv.animate().alpha(1f).setDuration(350)).withEndAction(
                CoverImageUpdateTask(
                    binder = binder,
                    indexRef = indexRef,
                    capturedIndex = index,
                    placeholder = placeholderView,
                    bitmap = bitmap,
                    cornerRadiusPx = cornerRadiusPx,
                    imageView = imageView,
                    clearOnEmpty = clearOnEmpty,
                    badgeBinder = badgeBinder,
                    frame = frame,
                    views = views
                )))
            // Stored so that the next callback can cancel this fade.
            animatorRef.element = animator
            if (animator != null) {
                animator.start()
                return Unit
            }
        } else {
            // With either view missing, nothing fades; if the placeholder itself is null, these
            // calls do nothing.
            pv?.setImageBitmap(bitmap)
            pv?.setCornerRadiusPx(cornerRadiusPx)
            // The views are restored and cleared, and the badge marked ready, only once the
            // placeholder actually holds a drawable.
            if (clearOnEmpty) {
                if (pv?.drawable != null) {
                    HomeRecommendationBinder.Companion.restoreAndClear(views)
                    badgeBinder.markContentReady()
                }
            }
            val onContentInvalidated = frame.onContentInvalidated
            if (onContentInvalidated != null) {
                onContentInvalidated.invoke()
                return Unit
            }
        }
        // Returns null when neither a fade was started nor an invalidation listener was called;
        // both of those paths return Unit.
        return null
    }
}
