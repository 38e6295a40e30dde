/*
 * Shows a finished cover bitmap on a carousel page, but only if that page is still current. It
 * sets the bitmap and corner radius and hides the placeholder. It can also restore the fade views
 * and report readiness, then tells the outline frame its content changed.
 */
package app.home.recommend

import android.graphics.Bitmap
import android.view.View
import app.ui.misc.BadgeBinder
import com.sydavex.launcher.ui.common.RoundedImageView
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder
import kotlin.jvm.internal.Ref

/**
 * 落地页推荐区海报图片就绪后的更新任务。
 * host 已销毁或当前页已变化时直接返回。
 */
internal class CoverImageUpdateTask(
    private val binder: HomeRecommendationBinder,
    private val indexRef: Ref.IntRef,
    private val capturedIndex: Int,
    private val placeholder: Ref.ObjectRef<RoundedImageView?>,
    private val bitmap: Bitmap,
    private val cornerRadiusPx: Float,
    private val imageView: Ref.ObjectRef<RoundedImageView?>,
    private val clearOnEmpty: Boolean,
    private val badgeBinder: BadgeBinder,
    private val frame: FocusOutlineFrame,
    private val views: ArrayList<View?>,
) : Runnable {
    override fun run() {
        // When the page is stale, the badge is never told and the frame is not invalidated.
        if (binder.destroyed || indexRef.element != capturedIndex) return
        imageView.element?.setImageBitmap(bitmap)
        imageView.element?.setCornerRadiusPx(cornerRadiusPx)
        // The placeholder is hidden by alpha rather than visibility, so it keeps its layout space.
        placeholder.element?.alpha = 0f
        // The fade views are restored before the badge is marked ready, so it sees them already
        // reset.
        if (clearOnEmpty) {
            HomeRecommendationBinder.restoreAndClear(views)
            badgeBinder.markContentReady()
        }
        // 通知外框内容已变化
        frame.onContentInvalidated?.invoke()
    }
}
