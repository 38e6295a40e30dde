/*
 * Starts a linear scrolling animation for a marquee banner unless its animator is already running
 * or started, in which case it only makes the surface and banner visible. It measures the text,
 * capped at 120 characters, picks a viewport width, derives the duration, and animates the
 * surface's text x between two offscreen positions. A pending offset stored in MarqueeLayout lets
 * a fresh start continue mid-scroll. The new animator is stored back on the banner, and
 * MarqueeCycleListener gets the loop count and resume flag.
 */
package com.sydavex.launcher.ui.home

import android.animation.ValueAnimator
import android.view.animation.LinearInterpolator
import app.boost.overlay.MarqueeLayout
import kotlin.jvm.internal.Ref

class MarqueeRestartAction(
   val banner: MarqueeBannerView,
   val speedSeconds: Int,
   val item: String,
   val resume: Boolean,
   val loopCount: Int
) : Function0<Unit> {
   override fun invoke() {
      val surface = banner.scrollSurface
      if (banner.scrollAnimator?.isRunning != true && banner.scrollAnimator?.isStarted != true) {
         val finalText = (banner.config?.content ?: "").take(120)
         val textWidth = surface.contentPaint.measureText(finalText).coerceAtLeast(1.0F)
         // Falls back from the clip width to the banner width and then to 1920 when neither has
         // been laid out yet.
         val viewportWidth = if (banner.scrollClip.width > 0) banner.scrollClip.width else if (banner.width > 0) banner.width else 1920
         if (viewportWidth > 0) {
            // The duration is scaled against a fixed 1920 px reference width
            val referenceWidth = 1920.toFloat()
            // The duration grows with text width: text 960 px wide at speed 10 gives (960 + 1920)
            // / 1920 * 10000 = 15000 ms. A zero or negative speed uses 24 s.
            val speedMs = ((textWidth.coerceAtLeast(1.0F) + referenceWidth) / referenceWidth * ((if (speedSeconds <= 0) 24 else speedSeconds) * 1000L))
               .toLong()
               .coerceAtLeast(1L)
            val startSpan = textWidth.coerceAtLeast(1.0F)
            // "right" scrolls from just off the left edge to the right edge; any other value
            // scrolls from the right edge until the text is fully off the left.
            val startX = if (item == "right") -startSpan else viewportWidth.coerceAtLeast(1).toFloat()
            val endSpan = textWidth.coerceAtLeast(1.0F)
            val endX = if (item == "right") viewportWidth.coerceAtLeast(1).toFloat() else -endSpan
            val pendingRatio: Float?
            if (resume) {
               pendingRatio = null
            } else {
               pendingRatio = MarqueeLayout.pendingScrollOffset
               MarqueeLayout.pendingScrollOffset = null
            }
            // Offsets at the very ends are ignored; 0.5 with startX 1920 and endX -480 places the
            // text at 720.
            val ratio: Float? = if (pendingRatio != null && pendingRatio > 0.001F && pendingRatio < 0.995F) pendingRatio else null

            val initial = if (ratio != null) ratio * (endX - startX) + startX else startX
            surface.setVisibility(0)
            surface.setTextX(initial)
            val hasCompleted = Ref.BooleanRef()
            val animator = ValueAnimator.ofFloat(startX, endX)
            animator.setDuration(speedMs)
            animator.setInterpolator(LinearInterpolator())
            // The first run counts as one loop, so repeats are loopCount - 1; zero or negative
            // repeats forever.
            animator.setRepeatCount(if (loopCount <= 0) -1 else loopCount - 1)
            animator.addUpdateListener { animation -> banner.scrollSurface.setTextX(animation.animatedValue as Float) }
            animator.addListener(MarqueeCycleListener(hasCompleted, resume, loopCount, banner))
            if (ratio != null) {
               animator.setCurrentPlayTime((ratio * speedMs).toLong().coerceIn(0L, speedMs))
            }

            animator.start()
            // The play time is set again after start and the text x reapplied, so the scroll
            // continues from the saved offset instead of jumping back to startX.
            if (ratio != null) {
               animator.setCurrentPlayTime((ratio * speedMs).toLong().coerceIn(0L, speedMs))
               surface.setTextX(initial)
            }

            banner.scrollAnimator = animator
         }
      } else {
         surface.setVisibility(0)
         banner.setVisibility(0)
      }
   }
}
