/*
 * Hands a loaded bitmap, which may be null, to the binder's bindBitmapWithFallback for the shared
 * image view. This happens only while indexRef still equals targetIndex, so a load that finishes
 * after the carousel has moved on changes nothing.
 */
package com.sydavex.launcher.ui.theme.recommendation

import android.graphics.Bitmap
import com.sydavex.launcher.ui.common.RoundedImageView
import kotlin.jvm.internal.Ref

internal class IndexedImageApplier(
    private val indexRef: Ref.IntRef,
    private val targetIndex: Int,
    private val binder: HomeRecommendationBinder,
    private val imageView: Ref.ObjectRef<RoundedImageView?>,
    private val cornerRadiusRef: Ref.FloatRef,
    private val sizeRef: Ref.IntRef
) : Function1<Bitmap?, Unit> {
    override fun invoke(bitmap: Bitmap?) {
        if (indexRef.element != targetIndex) return
        // The view, corner radius and size are read from their Ref holders when this runs, not
        // when it was built, so later updates to them are used.
        val imageView = imageView.element
        val cornerRadiusPx = cornerRadiusRef.element
        val size = sizeRef.element
        binder.bindBitmapWithFallback(
            image = imageView,
            bitmap = bitmap,
            cornerRadiusPx = cornerRadiusPx,
            size = size
        )
    }
}
