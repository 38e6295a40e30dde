/*
 * Repaints one carousel page after a page switch. It first checks that the host is still alive and
 * that the page has not moved on. It then sets the title and subtitle text and picks an icon
 * source. When the page has a package, it rebinds the status badge and the download overlay.
 * Finally it fades the listed views in. The Ref holders are shared with the caller, so
 * currentIndex is read when the task runs, not when it was built.
 */
package app.home.recommend

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.network.UrlResolver
import app.remoteimage.RemoteImageLoader
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.platform.download.AppDownloadSurface
import com.sydavex.launcher.ui.common.AppDownloadProgressOverlay
import com.sydavex.launcher.ui.common.AppStatusBadgeView
import com.sydavex.launcher.ui.common.RoundedImageView
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder
import com.sydavex.launcher.ui.theme.recommendation.IndexedImageApplier
import kotlin.jvm.internal.Ref

/**
 * 落地页轮播切页后的渲染任务：刷新标题、副标题、图标与状态徽章，并淡入相关视图。
 * host 已销毁或当前页已变化时直接返回。
 */
internal class SlideBindTask(
    private val host: HomeRecommendationBinder,
    private val currentIndex: Ref.IntRef,
    private val boundIndex: Int,
    private val titleView: Ref.ObjectRef<TextView?>,
    private val slideTitle: String,
    private val subtitleView: Ref.ObjectRef<TextView?>,
    private val slideSubtitle: String,
    private val iconView: Ref.ObjectRef<RoundedImageView?>,
    private val appItem: AppItem?,
    private val iconRadius: Ref.FloatRef,
    private val iconSize: Ref.IntRef,
    private val iconUrl: String?,
    private val slideRemoteIcon: String,
    private val container: FocusOutlineFrame,
    private val effectiveSlidePkg: String,
    private val badgeView: AppStatusBadgeView?,
    private val badgeId: Long,
    private val badgeText: String,
    private val badgeItem: AppItem?,
    private val key: String,
    private val statusText: String,
    private val focusFrame: FocusOutlineFrame,
    private val progressOverlay: AppDownloadProgressOverlay,
    private val fadeViews: ArrayList<View>,
) : Runnable {

    override fun run() {
        // boundIndex is the page this task was built for. For example, if the task was built for
        // page 2 but runs after the user reached page 3, it returns at once, and no text, icon,
        // badge or fade is applied.
        if (host.destroyed || currentIndex.element != boundIndex) return
        // 同步刷文字（异步部分仅有 icon）
        titleView.element?.apply { if (!slideTitle.isBlank()) text = slideTitle }
        // Unlike the title, the subtitle is always written, even when blank, and a blank one is
        // hidden with GONE.
        subtitleView.element?.apply {
            text = slideSubtitle
            visibility = if (!slideSubtitle.isBlank()) View.VISIBLE else View.GONE
            (parent as? View)?.let {
                // Only a LinearLayout parent's params carry gravity, so other parent layouts are
                // left unchanged. Gravity is BOTTOM when a subtitle shows and CENTER_VERTICAL when
                // it does not.
                val lp = it.layoutParams as? LinearLayout.LayoutParams
                lp?.gravity = if (!slideSubtitle.isBlank())
                    Gravity.BOTTOM else Gravity.CENTER_VERTICAL
            }
        }
        // 加载 icon：本地来源直接绑定，远程地址先清空再异步加载。
        val ivInline = iconView.element
        // With no icon view, the icon step is skipped entirely and the badge and fade still run.
        if (ivInline != null) {
            // Sources are tried in priority order: an AppItem, then a local file path, then a
            // non-blank remote address. If none applies, the view is bound with a null bitmap.
            when {
                appItem != null -> {
                    // The icon comes synchronously from host.iconLoader for the given AppItem.
                    HomeRecommendationBinder.bindBitmap(ivInline, host.iconLoader.getIcon(appItem),
                        iconRadius.element, iconSize.element, false)
                }
                iconUrl != null -> {
                    // The file is decoded to a square of iconSize on both sides.
                    HomeRecommendationBinder.bindBitmap(ivInline,
                        host.decodeBitmapFile(iconUrl, iconSize.element, iconSize.element), iconRadius.element, iconSize.element, false)
                }
                !slideRemoteIcon.isBlank() -> {
                    val absUrl = UrlResolver.toAbsoluteUrl(slideRemoteIcon)
                    // applyDrawable is true only on this branch, where a download follows.
                    HomeRecommendationBinder.bindBitmap(ivInline, null, iconRadius.element,
                        iconSize.element, applyDrawable = true)
                    // The applier receives the same currentIndex and boundIndex pair this task
                    // checks, together with the icon view, radius and size refs.
                    RemoteImageLoader.load(container.context, absUrl,
                        iconSize.element, iconSize.element,
                        IndexedImageApplier(currentIndex, boundIndex, host, iconView,
                            iconRadius, iconSize))
                }
                else -> HomeRecommendationBinder.bindBitmap(ivInline, null, iconRadius.element,
                    iconSize.element, false)
            }
        }
        // 重新绑定状态徽章（slide 含包名时）
        if (!effectiveSlidePkg.isBlank()) {
            // A missing badge view skips only the badge; the progress overlay below is still bound
            // to the package.
            if (badgeView != null) {
                badgeView.bind(
                    packageName = effectiveSlidePkg,
                    appVersion = badgeId,
                    downloadUrl = badgeText,
                    item = badgeItem,
                    forceRecommend = false,
                    surface = AppDownloadSurface.RECOMMENDATION,
                    slotId = key,
                    remoteVersionName = statusText,
                    anchorView = focusFrame,
                    title = slideTitle,
                )
            }
            // The overlay is keyed by the same package, surface and slot key as the badge.
            progressOverlay.bind(effectiveSlidePkg, AppDownloadSurface.RECOMMENDATION, key)
        }
        // The fade runs only after the guard passes. Each view animates from its current alpha to
        // 1 over 180 ms.
        for (v in fadeViews) {
            v.animate().alpha(1f).setDuration(180).start()
        }
    }
}
