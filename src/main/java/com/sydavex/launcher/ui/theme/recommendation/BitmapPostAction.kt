/*
 * Turns a bitmap-result callback into a step that runs on the UI thread. Every value captured at
 * construction is bundled with the received bitmap into an ImageApplyTask, which is then posted on
 * the image view's message queue.
 */
package com.sydavex.launcher.ui.theme.recommendation

import android.graphics.Bitmap
import android.view.View
import app.home.recommend.ImageApplyTask
import app.ui.misc.BadgeBinder
import com.sydavex.launcher.ui.common.RoundedImageView
import com.sydavex.launcher.ui.focus.FocusOutlineFrame

class BitmapPostAction(
    private val view: RoundedImageView,
    private val host: HomeRecommendationBinder,
    private val cornerRadius: Float,
    private val targetWidth: Int,
    private val targetHeight: Int,
    private val requireDrawable: Boolean,
    private val frame: FocusOutlineFrame,
    private val fallbackBitmap: Bitmap,
    private val flag: Boolean,
    private val onDone: BadgeBinder,
    private val items: java.util.ArrayList<View>
) : (Bitmap?) -> Unit {
    override fun invoke(p1: Bitmap?) {
        val result = p1
        // Posting defers all view work to the view's handler thread, whatever thread delivers the
        // bitmap. A null result is forwarded unchanged.
        view.post(
            ImageApplyTask(
                result, host, view, cornerRadius, targetWidth, targetHeight, requireDrawable,
                frame, fallbackBitmap, flag, onDone, items
            )
        )
    }

}
