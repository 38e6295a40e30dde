/*
 * Provides the hero carousel's per-slide helpers: launching the current slide's app, loading a
 * slide image, and binding the icon, text and dots. Each reads the slide index from a shared
 * Ref.IntRef, so it acts on whatever index the caller stored last. loadArtImage decodes a local
 * file at a reduced sample size. Otherwise it shows a fixed drawable and fetches imageUrl through
 * RemoteImageLoader at 956 by 556, swapping the result in from the callback.
 */
package com.sydavex.launcher.ui.theme.recommendation

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.sydavex.launcher.ui.common.RoundedImageView
import com.sydavex.launcher.ui.theme.recommendation.RecommendationSpec.ArtSlide
import java.io.File
import kotlin.jvm.internal.Ref
import app.network.UrlResolver
import app.remoteimage.RemoteImageLoader

/**
 * 轮播工具类：封装 Hero 区域的轮播幻灯片构建逻辑
 */
internal object SlideCardBuilder {

    /**
     * 启动当前幻灯片对应的应用
     */
    fun updateHeroSlide(
        list: ArrayList<ArtSlide>,
        idx: Ref.IntRef,
        host: HomeRecommendationBinder,
    ) {
        // An out-of-range index or a blank package ends the call without launching.
        val slide = list.getOrNull(idx.element) ?: return
        val targetPkg = slide.packageName?.trim().orEmpty()
        if (targetPkg.isBlank()) return
        val heroSlot = host.findSlotByKey("home_hero")
        val carouselItems = heroSlot?.carouselItems
        // 按 id 或包名匹配第一个轮播项，找不到则按下标取
        val carouselItem = carouselItems?.firstOrNull {
            // A carousel item matches by slide id or by an equal non-blank package; when none
            // matches, the item at the same index is used, and launchKey still runs if that is
            // null.
            it.id == slide.id || (it.packageName.isNotBlank() && it.packageName == targetPkg)
        } ?: carouselItems?.getOrNull(idx.element)
        host.launchKey("home_hero", heroSlot, carouselItem, targetPkg, slide.appDisplayName.ifBlank { slide.title })
    }

    /**
     * 加载艺术展览图片
     * 优先 localImagePath → 远程 imageUrl
     */
    fun loadArtImage(imageView: ImageView, slide: ArtSlide) {
        // A decode that throws or returns null falls through to the fallback drawable and the
        // remote path.
        if (slide.localImagePath != null && File(slide.localImagePath).exists()) {
            val bmp = try {
                val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(slide.localImagePath, options)
                var inSampleSize = 1
                // The sample size doubles while both halved sides stay at or above 556 and 956.
                // Example: for 3840 by 2160 the halves are 1920 and 1080; at 1 both pass, so it
                // becomes 2; at 2, 1080 / 2 = 540 < 556 stops, giving a 1920 by 1080 decode.
                if (options.outHeight > 556 || options.outWidth > 956) {
                    val halfWidth = options.outWidth / 2
                    val halfHeight = options.outHeight / 2
                    while ((halfHeight / inSampleSize) >= 556 && (halfWidth / inSampleSize) >= 956) {
                        inSampleSize *= 2
                    }
                }
                options.inJustDecodeBounds = false
                options.inSampleSize = inSampleSize
                BitmapFactory.decodeFile(slide.localImagePath, options)
            } catch (e: Throwable) { null }
            // A successful local decode returns here, so imageUrl is not fetched for that slide.
            if (bmp != null) {
                imageView.setImageBitmap(bmp)
                return
            }
        }
        // 兜底占位图
        imageView.setImageResource(2131230945)

        // 异步加载远程图片，加载完成后替换背景
        val finalImageUrl = slide.imageUrl?.trim().orEmpty()
        if (finalImageUrl.isNotBlank()) {
            val absoluteUrl = UrlResolver.toAbsoluteUrl(finalImageUrl)
            RemoteImageLoader.load(
                imageView.context,
                absoluteUrl,
                956,
                556,
            ) { bitmap ->
                if (bitmap != null && !bitmap.isRecycled) {
                    // Only a non-null, unrecycled bitmap replaces the image; a failed load leaves
                    // the fallback drawable.
                    imageView.setImageBitmap(bitmap)
                }
            }
        }
    }

    /**
     * 更新当前幻灯片的图标、标题与指示点
     */
    fun bindSlide(
        heroBinder: HomeRecommendationBinder,
        iconView: RoundedImageView, titleTv: TextView, subTv: TextView,
        dots: ArrayList<View>, index: Ref.IntRef,
        slide: ArtSlide, animate: Boolean,
    ) {
        // The icon shows only when findAppItem finds the package and iconLoader returns a
        // bitmap; otherwise it is cleared and GONE, so the text column takes its space.
        val slideApp = slide.packageName?.let { heroBinder.findAppItem(it) }
        val slideIconBmp = if (slideApp != null) heroBinder.iconLoader.getIcon(slideApp) else null
        if (slideIconBmp != null) {
            iconView.visibility = ImageView.VISIBLE
            iconView.setImageBitmap(slideIconBmp)
            (iconView.layoutParams as? LinearLayout.LayoutParams)?.rightMargin = 16
        } else {
            iconView.setImageDrawable(null)
            iconView.visibility = ImageView.GONE
        }

        if (animate) {
            // Each text fades out over 160 ms, swaps in the end action, then fades back in over
            // 160 ms, 320 ms in total.
            titleTv.animate().alpha(0f).setDuration(160L).withEndAction({
                titleTv.text = slide.title
                titleTv.animate().alpha(1f).setDuration(160L).start()
            }).start()
            subTv.animate().alpha(0f).setDuration(160L).withEndAction({
                subTv.text = slide.subtitle
                subTv.animate().alpha(1f).setDuration(160L).start()
            }).start()
        } else {
            titleTv.text = slide.title
            subTv.text = slide.subtitle
        }

        // Every dot is reset on each call: the one at index.element becomes 22 wide and white, the
        // others 8 wide and dimmed, all 8 tall.
        for ((idx, dot) in dots.withIndex()) {
            val active = idx == index.element
            val dotLp = dot.layoutParams as LinearLayout.LayoutParams
            dotLp.width = if (active) 22 else 8
            dotLp.height = 8
            dot.layoutParams = dotLp
            dot.background = GradientDrawable().apply {
                cornerRadius = 4f
                setColor(if (active) Color.WHITE else Color.argb(100, 255, 255, 255))
            }
        }
    }
}
