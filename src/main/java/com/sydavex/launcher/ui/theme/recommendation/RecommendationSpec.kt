/*
 * Lays out the home screen's recommendation tiles and builds the hero tile as a rotating art
 * carousel. addHeroRect first turns the hero slot's carousel items, or failing that the
 * art_slide_0 to art_slide_7 slots, into ArtSlide values. It then builds a layered view tree
 * inside the focus tile the host creates. One IntRef holding the current slide index is shared by
 * SlideCardBuilder.bindSlide, BannerRotator and the click and Enter-key listeners, so all of them
 * act on the same slide. Rotation starts from a delayed post of BannerRotator, and
 * SlideRotationListener restarts or cancels it as the frame attaches and detaches.
 */
package com.sydavex.launcher.ui.theme.recommendation

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.sydavex.launcher.ui.common.RoundedImageView
import java.io.File
import kotlin.jvm.internal.Ref
import app.home.recommend.DispatchClickListener
import app.home.recommend.EnterKeyListener
import app.home.recommend.HomeRecommendationSection
import app.home.recommend.isExcludedApp

object RecommendationSpec : HomeRecommendationSection() {

    override fun addRecommendationRects(host: HomeRecommendationBinder) {
        // The arguments fit with the other tiles: 1100 + 338 + 48 = 1486, 446 = 144 + 254 + 48,
        // and the right tile's 1486 + 338 = 1824 equals the top tile's 1100 + 724.
        host.createTileWithDefaults("home_recommend_left", "RECOMMENDATION_BOTTOM", 1100, 446, 338, 254)
        host.createTileWithDefaults("home_recommend_right", "RECOMMENDATION_BOTTOM", 1486, 446, 338, 254)
    }

    override fun addCustomRects(host: HomeRecommendationBinder) {
        // 724 equals 338 + 48 + 338, the two bottom tiles' 338 plus the 48 separating their 1100
        // and 1486 starts.
        host.createTileWithDefaults("home_recommend_top", "RECOMMENDATION_TOP", 1100, 144, 724, 254)
    }

    override fun addHeroRect(host: HomeRecommendationBinder) {
        // heroSlot may be null; it then gives no carousel items and also cannot serve as the
        // art_slide_0 fallback.
        val heroSlot = host.findSlotByKey("home_hero")

        // 优先从 carouselItems 获取轮播幻灯片数据（多图轮播）
        val validCarouselItems = (heroSlot?.carouselItems ?: emptyList()).filter {
            // An item is kept when isExcludedApp returns true for these seven fields or when its
            // subtitle is not blank; the same test filters the fallback slots below.
            isExcludedApp(it.packageName, it.targetApp, it.title, it.image, it.localImagePath, it.icon, it.jumpType) || it.subtitle.isNotBlank()
        }

        val artSlides: ArrayList<ArtSlide> = if (validCarouselItems.isNotEmpty()) {
            // The index comes from the filtered list, so blank ids become slide_art_0, slide_art_1
            // and so on in filtered order; packageName and imageUrl are trimmed and become null
            // when blank, and localImagePath is kept only if the file exists now.
            validCarouselItems.mapIndexedTo(ArrayList(validCarouselItems.size)) { index, item ->
                ArtSlide(
                    id = item.id.ifBlank { "slide_art_$index" },
                    title = item.title,
                    subtitle = item.subtitle,
                    packageName = item.packageName.trim().takeIf { it.isNotBlank() },
                    appDisplayName = item.targetApp.ifBlank { item.title },
                    localImagePath = item.localImagePath.takeIf { it.isNotBlank() && File(it).exists() },
                    imageUrl = item.image.trim().takeIf { it.isNotBlank() },
                )
            }
        } else {
            // 兜底：用 art_slide_N 的数据
            (0 until MAX_ART_SLIDES)
                .mapNotNullTo(ArrayList()) { i ->
                    val key = "art_slide_$i"
                    // 优先 art_slide_N，找不到且 i==0 退回 heroSlot
                    val slot = host.findSlotByKey(key) ?: if (i == 0) heroSlot else null
                    // Only art_slide_0 may fall back to heroSlot; missing or failing slots are
                    // dropped by mapNotNullTo without ending the scan. Example: if only slots 0
                    // and 3 pass, two slides result, with ids from the slot id or else slide_art_0 and
                    // slide_art_3.
                    if (slot != null && (isExcludedApp(slot.packageName, slot.targetApp, slot.title, slot.image, slot.localImagePath, slot.icon, slot.jumpType) || slot.subtitle.isNotBlank())) {
                        ArtSlide(
                            id = slot.id.ifBlank { "slide_art_$i" },
                            title = slot.title,
                            subtitle = slot.subtitle,
                            packageName = slot.packageName.trim().takeIf { it.isNotBlank() },
                            appDisplayName = slot.targetApp.ifBlank { slot.title },
                            localImagePath = slot.localImagePath.takeIf { it.isNotBlank() && File(it).exists() },
                            imageUrl = slot.image.trim().takeIf { it.isNotBlank() },
                        )
                    } else null
                }
        }

        val ctx = host.activity
        host.createFocusTile("home_hero", "HERO", 96, 144, 956, 556, 0) {
            val frame = this
            frame.cornerRadiusPx = 20f
            frame.clipContentToRadius = true
            // 956 repeats the createFocusTile argument and the width bound that loadArtImage
            // decodes to.
            frame.animateScale = HomeRecommendationBinder.FocusScale.scaleFor(956)
            frame.focusBorderColor = Color.WHITE
            frame.focusBorderWidth = 6f
            frame.focusPaddingPx = 0f

            // 背景图片：双层 ImageView
            // bgImage 在下层；topImage 在上层，初始 alpha=0
            val bgImage = ImageView(ctx).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            val topImage = ImageView(ctx).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                alpha = 0f
            }
            // FrameLayout draws children in the order they are added, so bgImage lies beneath
            // topImage.
            frame.addView(bgImage, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            frame.addView(topImage, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

            // 底部渐变遮罩（从透明渐变到底部深色）
            val gradeOverlay = View(ctx).apply {
                background = GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(
                        Color.argb(0, 0, 0, 0),
                        Color.argb(120, 0, 0, 0),
                        Color.argb(220, 0, 0, 0)
                    )
                )
            }
            // The overlay, badge and info bar are added after both images so they draw over
            // whichever image is showing; the 200-tall overlay is bottom-aligned under the 96-tall
            // info bar.
            frame.addView(gradeOverlay, FrameLayout.LayoutParams(MATCH_PARENT, 200, Gravity.BOTTOM))

            // 左上角品牌角标
            val topBadgePill = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                background = GradientDrawable().apply {
                    setColor(Color.argb(135, 18, 22, 34))
                    cornerRadius = 16f
                    setStroke(1, Color.argb(55, 255, 255, 255))
                }
                setPadding(16, 8, 18, 8)
            }
            topBadgePill.addView(TextView(ctx).apply {
                text = "✦"
                setTextColor(Color.parseColor("#F59E0B"))
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 16f)
                includeFontPadding = false
            })
            topBadgePill.addView(TextView(ctx).apply {
                text = "智慧画框 · 艺术展赏"
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 18f)
                typeface = Typeface.DEFAULT_BOLD
                includeFontPadding = false
                layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                    leftMargin = 8
                }
            })
            frame.addView(topBadgePill, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                leftMargin = 24
                topMargin = 24
            })

            // 底部信息栏（左图标 + 中标题 + 右小圆点指示器）
            val bottomInfoBar = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.BOTTOM
                setPadding(24, 0, 24, 20)
            }

            // 应用图标
            val slideIcon = RoundedImageView(ctx).apply {
                setCornerRadiusPx(14f)
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            val slideIconLp = LinearLayout.LayoutParams(56, 56).apply {
                gravity = Gravity.CENTER_VERTICAL
                rightMargin = 16
            }
            bottomInfoBar.addView(slideIcon, slideIconLp)

            // 标题 + 副标题
            val textCol = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_VERTICAL
            }
            val slideTitle = TextView(ctx).apply {
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 30f)
                typeface = Typeface.DEFAULT_BOLD
                includeFontPadding = false
                maxLines = 1
            }
            val slideSubtitle = TextView(ctx).apply {
                setTextColor(Color.parseColor("#CBD5E1"))
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 20f)
                includeFontPadding = false
                maxLines = 1
                layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                    topMargin = 4
                }
            }
            textCol.addView(slideTitle)
            textCol.addView(slideSubtitle)
            // Zero width with weight 1 gives the text column the space left between the 56-wide
            // icon and the dot box, so long titles do not push the dots out of the bar.
            val textColLp = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
            bottomInfoBar.addView(textCol, textColLp)

            // 小圆点指示器
            val indicatorBox = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.END or Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    leftMargin = 16
                }
            }
            val dots = ArrayList<View>()
            // One 8 by 8 dot per slide with 8 between dots; dot 0 starts white and the rest at
            // alpha 100. bindSlide later widens the active dot to 22, and with no slides the box
            // stays empty.
            for (i in artSlides.indices) {
                val dot = View(ctx).apply {
                    layoutParams = LinearLayout.LayoutParams(8, 8).apply {
                        if (i > 0) leftMargin = 8
                    }
                    background = GradientDrawable().apply {
                        cornerRadius = 4f
                        setColor(if (i == 0) Color.WHITE else Color.argb(100, 255, 255, 255))
                    }
                }
                dots.add(dot)
                indicatorBox.addView(dot)
            }

            bottomInfoBar.addView(indicatorBox)
            frame.addView(bottomInfoBar, FrameLayout.LayoutParams(MATCH_PARENT, 96, Gravity.BOTTOM))

            // bdIdx: 当前幻灯片下标
            val bdIdx = Ref.IntRef().apply { element = 0 }
            // Ref cells let BannerRotator and the listeners share and update the same values by
            // reference; firstLoad starts true and is passed only to BannerRotator.
            val firstLoad = Ref.BooleanRef().apply { element = true }

            // 初始化显示第一张图片（直接加载）
            if (artSlides.isNotEmpty()) {
                // The first slide is bound without animation, and bdIdx of 0 makes bindSlide mark
                // dot 0 active.
                SlideCardBuilder.loadArtImage(bgImage, artSlides[0])
                SlideCardBuilder.bindSlide(host, slideIcon, slideTitle, slideSubtitle, dots, bdIdx, artSlides[0], false)
            } else {
                // With no slides the background gets the same drawable resource that loadArtImage
                // falls back to, and the icon and text views stay unset.
                bgImage.setImageResource(2131230945)
            }

            // ── 幻灯片轮播动画 ──
            val slideRunnable = BannerRotator(
                artSlides, bdIdx, firstLoad, topImage, bgImage, frame, host,
                slideIcon, slideTitle, slideSubtitle, dots
            )

            // 在 frame 上注册 attach 监听来启动轮播
            frame.addOnAttachStateChangeListener(SlideRotationListener(frame, slideRunnable, artSlides))

            // Rotation is posted only for two or more slides; SlideRotationListener removes this
            // callback before posting again on attach, so attaching does not queue a second copy.
            if (artSlides.size > 1) {
                frame.postDelayed(slideRunnable, 5000L)
            }

            // 点击
            frame.setOnClickListener(
                DispatchClickListener(artSlides, bdIdx, host, 0)
            )

            // Enter键
            frame.setOnKeyListener(
                EnterKeyListener(artSlides, bdIdx, host)
            )
        }
    }

    /** 艺术展览幻灯片 */
    data class ArtSlide(
        val id: String,
        val title: String,
        val subtitle: String,
        val packageName: String?,
        val appDisplayName: String,
        val localImagePath: String?,
        val imageUrl: String?,
    )

    /** 最多尝试扫描的 art_slide 数量 */
    private const val MAX_ART_SLIDES = 8
}
