/*
 * Applies a newly selected carousel index. It stores the index in the shared ref, restyles the
 * indicator dots and starts the slide image loading. It then derives title, subtitle, icon,
 * package, download URL and version, falling back to installed apps, the desktop slot and remote
 * install info. The detail views fade out, and a SlideBindTask posted after the same delay binds
 * the derived values.
 */
package com.sydavex.launcher.ui.theme.recommendation

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.common.LocalFiles
import app.desktop.CarouselSlideItem
import app.desktop.DesktopSlotItem
import app.home.recommend.SlideBindTask
import app.install.AppDownloadCoordinator
import app.network.UrlResolver
import app.remoteimage.RemoteImageLoader
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.ui.common.AppDownloadProgressOverlay
import com.sydavex.launcher.ui.common.AppStatusBadgeView
import com.sydavex.launcher.ui.common.RoundedImageView
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import kotlin.jvm.internal.Ref

internal class IndexSelectionBinder(
    private val selectedIndex: Ref.IntRef,
    private val indicatorViews: java.util.ArrayList<View>,
    private val slides: List<CarouselSlideItem>,
    private val imageRef: Ref.ObjectRef<RoundedImageView?>,
    private val host: HomeRecommendationBinder,
    private val targetWidth: Int,
    private val targetHeight: Int,
    private val imageLoadCallback: ThemeImageLoadCallback,
    private val frame: FocusOutlineFrame,
    private val defaultTitle: String,
    private val defaultSubtitle: String,
    private val defaultPkg: String,
    private val appDesktopItem: DesktopSlotItem?,
    private val defaultAppItem: AppItem?,
    private val titleRef: Ref.ObjectRef<TextView?>,
    private val subtitleRef: Ref.ObjectRef<TextView?>,
    private val iconRef: Ref.ObjectRef<RoundedImageView?>,
    private val statusBadgeView: AppStatusBadgeView,
    private val bindTokenRef: Ref.FloatRef,
    private val boundImageIndex: Ref.IntRef,
    private val defaultIconFallback: String,
    private val recommendationFrame: FocusOutlineFrame?,
    private val progressOverlay: AppDownloadProgressOverlay
) : (Int) -> Unit {
    override fun invoke(p1: Int) {
        val newIndex = p1
        val idx = newIndex.toInt()
        // The index is written before restyling and loading, so the indicator loop and
        // IndexedBitmapCallback read the new selection.
        selectedIndex.element = idx
        // The active dot is opaque white and 16 wide; the others are translucent white (alpha 120)
        // and 6 wide. Reassigning layoutParams makes the change take effect.
        indicatorViews.forEachIndexed { index, view ->
            val isActive = index == selectedIndex.element
            (view.background as? GradientDrawable)?.setColor(
                if (isActive) -0x1 else Color.argb(
                    120,
                    255,
                    255,
                    255
                )
            )
            (view.layoutParams as? LinearLayout.LayoutParams)?.let { lp ->
                lp.width = if (isActive) 16 else 6
                view.layoutParams = lp
            }
        }
        // Dots are restyled even with no slides. An index past the end also stops here, before the
        // detail views are touched.
        if (slides.isEmpty()) return
        val slide = slides.getOrNull(selectedIndex.element) ?: return
        // With no image view, loading is skipped, but the detail fields below are still rebound.
        if (imageRef.element != null) {
            // A usable local image wins over loading the remote one.
            slide.localImagePath.takeIf { it.isNotBlank() && LocalFiles.isLocalFile(it) }?.let { localPath ->
                val bmp = host.decodeBitmapFile(localPath, targetWidth, targetHeight)
                // If a local file fails to decode, the let block yields null, so the remote image is
                // tried instead.
                bmp?.also { imageLoadCallback.invoke(it, idx) }
            } ?: run {
                if (slide.image.isNotBlank()) {
                    val imageUrl = UrlResolver.resolveDisplayUrl(slide.image)
                    // The callback receives the shared selection ref and the index requested now,
                    // so the result can be compared with the current selection.
                    RemoteImageLoader.load(
                        frame.context, imageUrl, targetWidth, targetHeight,
                        IndexedBitmapCallback(selectedIndex, idx, imageLoadCallback)
                    )
                }
            }
        }
        // Package names pointing at the all-apps entry are not resolved to an installed app.
        val pTitle = slide.title.trim().ifBlank { slide.targetApp.trim().ifBlank { slide.packageName.trim().takeIf { pk -> pk.isNotBlank() && !pk.startsWith("com.sydavex.launcher.allapps") }?.let { pk -> host.apps.find { it.packageName == pk }?.title } ?: defaultTitle } }
        val pSub = slide.subtitle.trim().ifBlank { defaultSubtitle }
        // rApp stays null for a blank or all-apps package, or when no installed app matches.
        val rApp = slide.packageName.trim().takeIf { it.isNotBlank() && !it.startsWith("com.sydavex.launcher.allapps") }?.let { pk -> host.apps.find { it.packageName == pk } }
        // pIcon is kept only when it is a local path, while pIconUrl always holds the trimmed
        // value.
        val pIcon = slide.icon.takeIf { it.isNotBlank() && LocalFiles.isLocalFile(it) }
        val pIconUrl = slide.icon.trim()
        val actualPkg = slide.packageName.trim().takeIf { it.isNotBlank() && !it.startsWith("com.sydavex.launcher.allapps") } ?: defaultPkg
        // The desktop slot is reused only when its package is non-blank and equals actualPkg.
        val rDesktop = if (!appDesktopItem?.packageName.isNullOrBlank() && actualPkg.isNotBlank() && appDesktopItem?.packageName == actualPkg) appDesktopItem else null
        val rInst = actualPkg.takeIf { it.isNotBlank() }?.let { AppDownloadCoordinator.getInstallableRemoteInfo(it) }
        val pUrl = slide.downloadUrl.takeIf { it.isNotBlank() } ?: rDesktop?.downloadUrl.orEmpty().ifBlank { rInst?.downloadUrl.orEmpty() }
        // Each value takes its first usable source: the slide, then the desktop slot, then remote
        // install info. For example, slide versionCode 0 and desktop 12 gives 12. If neither is
        // positive, the result is rInst's code, unchecked, or 0.
        val pVersionCode = slide.versionCode.takeIf { it > 0L } ?: rDesktop?.versionCode?.takeIf { it > 0L } ?: rInst?.versionCode ?: 0L
        val pVersionName = slide.versionName.takeIf { it.isNotBlank() } ?: rDesktop?.versionName.orEmpty().ifBlank { rInst?.versionName.orEmpty() }
        val fallbackApp = actualPkg.takeIf { it.isNotBlank() }?.let { pk -> host.apps.find { it.packageName == pk } } ?: defaultAppItem
        // Fade the detail views out, then bind the new slide once the fade has finished.
        val fadeViews = arrayListOf<View>(titleRef.element!!, subtitleRef.element!!, iconRef.element!!, statusBadgeView)
        fadeViews.forEach { it.animate().alpha(0f).setDuration(120).start() }
        // The 120 ms delay matches the fade duration, so binding happens once the views reach zero
        // alpha.
        frame.postDelayed(
            SlideBindTask(
                host, selectedIndex, idx, titleRef, pTitle, subtitleRef, pSub, iconRef, rApp, bindTokenRef,
                boundImageIndex, pIcon, pIconUrl, frame, actualPkg, statusBadgeView, pVersionCode, pUrl,
                fallbackApp, defaultIconFallback, pVersionName, recommendationFrame ?: frame, progressOverlay, fadeViews
            ), 120
        )
    }

}
