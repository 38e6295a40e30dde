/*
 * Stands in front of ThemeImageLoadCallback so that newer images aren't replaced by loads that
 * finish late.
 */
package com.sydavex.launcher.ui.theme.recommendation

import android.graphics.Bitmap
import kotlin.jvm.internal.Ref

/** Forwards a loaded bitmap only while its index is still the current one. */

internal class IndexedBitmapCallback(
    private val indexRef: Ref.IntRef,
    private val targetIndex: Int,
    private val bitmapAction: ThemeImageLoadCallback
) : Function1<Bitmap?, Unit> {
    override fun invoke(bitmap: Bitmap?) {
        // Null or recycled bitmaps never reach the callback, so it can always draw what it gets.
        if (bitmap == null || bitmap.isRecycled) return
        if (indexRef.element == targetIndex) {
            bitmapAction.invoke(bitmap, targetIndex)
        }
    }
}
