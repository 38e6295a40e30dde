/*
 * Runnable that advances a banner carousel and cross-fades between two stacked image views. The
 * slide index and which view is in front live in Ref holders shared with the caller, and each run
 * reads and updates both. After binding the new slide's text, it reposts itself on the frame every
 * 5 seconds. With fewer than two slides it returns without reposting, which ends the loop.
 */
package com.sydavex.launcher.ui.theme.recommendation

import com.sydavex.launcher.ui.theme.recommendation.RecommendationSpec.ArtSlide
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.sydavex.launcher.ui.common.RoundedImageView
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import kotlin.jvm.internal.Ref

/**
 * 轮播 Banner 旋转任务，每 5s 切换图片并循环。
 */
class BannerRotator(
  private val items: ArrayList<ArtSlide>,
  private val index: Ref.IntRef,
  private val showFirst: Ref.BooleanRef,
  private val imageA: ImageView,
  private val imageB: ImageView,
  private val frame: FocusOutlineFrame,
  private val controller: HomeRecommendationBinder,
  private val banner: RoundedImageView,
  private val titleView: TextView,
  private val subtitleView: TextView,
  private val views: ArrayList<View>,
) : Runnable {
  override fun run() {
    if (items.size <= 1) return
    // Wraps around: with 3 slides, index 2 becomes 0.
    index.element = (index.element + 1) % items.size
    val slide = items[index.element]
    val current = if (showFirst.element) imageA else imageB
    val next = if (showFirst.element) imageB else imageA
    // Flipping here swaps the two views' roles on the next run.
    showFirst.element = !showFirst.element
    SlideCardBuilder.loadArtImage(current, slide)
    current.animate().alpha(1f).setDuration(650).start()
    next.animate().alpha(0f).setDuration(650).start()
    SlideCardBuilder.bindSlide(controller, banner, titleView, subtitleView, views, index, slide, animate = true)
    frame.postDelayed(this, 5_000)
  }
}
