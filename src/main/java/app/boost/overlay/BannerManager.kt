/*
 * Keeps a single marquee banner and decides, on each show call, whether it appears in the in-app
 * container, gives way to the global overlay, or stays hidden. The last preferences, session and
 * config are kept in this object so that setSuppressed can replay show later. Progress flows
 * back through MarqueeLayout.onFinished and the banner's completion callback into
 * DesktopConfigStore, which records the remaining text, the count and per-session completion.
 * container must be assigned before a banner can be created.
 */
package app.boost.overlay

import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.desktop.TextMarqueeConfig
import app.launcher.DesktopConfigStore
import app.ui.misc.ElevationHelper
import com.sydavex.launcher.ui.home.MarqueeBannerView

object BannerManager {
  var preferences: DesktopConfigStore? = null
  var container: FrameLayout? by effects.FirstTopBarLayer::layer
  var bannerView: MarqueeBannerView? = null
  var config: TextMarqueeConfig? = null
  var sessionId: Long = 0L

  var paused: Boolean = false
  var onVisibilityChanged: ((Boolean) -> Unit)? = null

  fun show(
      context: Context,
      preferences: DesktopConfigStore,
      sessionId: Long,
      config: TextMarqueeConfig,
      force: Boolean,
      useGlobal: Boolean
  ) {
    this.preferences = preferences
    this.sessionId = sessionId
    this.config = config

    // This callback is installed on every call, before any early return. Blank text writes
    // nothing, a negative count is stored as 0, and commit writes synchronously.
    MarqueeLayout.onFinished = { text, count, finished ->
      if (text.isNotBlank()) {
        preferences.launcherPrefs.edit()
            .putString("marquee_remaining_content", text)
            .putInt("marquee_remaining_count", if (count < 0) 0 else count)
            .commit()
      }
      if (finished) {
        preferences.setMarqueeCompleted(sessionId, text)
      }
    }
    val completedContent = config.content
    val completed = preferences.isMarqueeCompleted(sessionId, completedContent)
    MarqueeLayout.configure(config, completed, useGlobal, preferences.getMarqueeRemainingCount(completedContent))
    MarqueeGlobalOverlay.onDismissed = {
      preferences.setMarqueeCompleted(sessionId, config.content)
    }

    val appContext = context.applicationContext
    // force only hides. The callbacks and MarqueeLayout setup above have already been applied.
    if (force) {
      hide()
      return
    }

    MarqueeGlobalOverlay.showMarquee(appContext, config)

    if (useGlobal) {
      val liveConfig = MarqueeGlobalOverlay.config
      if (liveConfig != null) {
        // A live loop count of 0 or less marks the marquee finished. For loopCount 3, finished is
        // false, pauseMillis is 3 and skipPause is false. For 0, finished is true and pauseMillis
        // is 0.
        val finished = liveConfig.loopCount <= 0
        MarqueeLayout.finished = finished
        val remaining = if (finished) 0 else liveConfig.loopCount.coerceAtLeast(0)
        MarqueeLayout.pauseMillis = remaining
        MarqueeLayout.skipPause = !finished && remaining == 0
        MarqueeLayout.pendingPause = null
        // Reports the current text through onFinished, passing pauseMillis as the count and
        // skipPause as the finished flag, so the remaining text and count are saved.
        if (MarqueeLayout.currentText.isNotBlank() && !MarqueeLayout.finished) {
          MarqueeLayout.onFinished?.invoke(
            MarqueeLayout.currentText,
            MarqueeLayout.pauseMillis,
            MarqueeLayout.skipPause
          )
        }
        // The global banner is rebound only when the overlay is attached and enabled, has content
        // and is scoped global.
        if (MarqueeGlobalOverlay.attached && liveConfig.enabled && liveConfig.content.isNotBlank() && liveConfig.displayScope == "global") {
            val globalBanner = MarqueeGlobalOverlay.marqueeView
            if (globalBanner != null) {
              globalBanner.bind(liveConfig, true)
            }
          }
      }
    }

    if (!useGlobal && MarqueeLayout.skipPause) {
      hide()
      return
    }

    val globalActive = MarqueeGlobalOverlay.attached && MarqueeGlobalOverlay.overlayView != null
    val shouldUseGlobal = config.displayScope == "global" && globalActive
    // Hides when the config is disabled or blank, when an active global overlay already covers it,
    // or when paused. Scrolling is stopped only in the last two cases.
    if (!config.enabled || config.content.isBlank() || shouldUseGlobal || paused) {
      if (shouldUseGlobal || paused) {
        bannerView?.let { MarqueeBannerView.stopScrollAnimation(it) }
      }
      hide()
      return
    }

    // Without a container nothing more happens, and the banner is not hidden.
    val parent = container ?: return
    bannerView?.let { old ->
      if (old.parent !== parent) {
        MarqueeBannerView.stopScrollAnimation(old)
        (old.parent as? ViewGroup)?.removeView(old)
        bannerView = null
      }
    }
    // The banner is created once and then reused. It takes no focus and is hidden from
    // accessibility. Its initial gravity follows the position at creation, and applyLayout is
    // called on every show with the current position.
    val banner = bannerView ?: MarqueeBannerView(parent.context).also { newBanner ->
        bannerView = newBanner
        newBanner.isFocusable = false
        newBanner.isFocusableInTouchMode = false
        newBanner.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        parent.addView(
            newBanner,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                112,
                (if (config.position == "bottom") Gravity.BOTTOM else Gravity.TOP) or Gravity.FILL_HORIZONTAL
            )
        )
      }

    // On completion, an unfinished run is switched to skip its pause and is reported. The content
    // is then marked completed for this session, and listeners get false.
    banner.setOnCompleted {
      if (!MarqueeLayout.finished) {
        MarqueeLayout.skipPause = true
        MarqueeLayout.pauseMillis = 0
        MarqueeLayout.pendingPause = null
        if (MarqueeLayout.currentText.isNotBlank() && !MarqueeLayout.finished) {
          MarqueeLayout.onFinished?.invoke(MarqueeLayout.currentText,
            MarqueeLayout.pauseMillis,
            MarqueeLayout.skipPause
          )
        }
      }
      preferences.setMarqueeCompleted(sessionId, config.content)
      onVisibilityChanged?.invoke(false)
    }
    MarqueeLayout.applyLayout(banner, config.position, 112)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // A top banner gets a higher translation Z than a bottom one, 32 against 28.
      banner.translationZ = if (config.position == "top") 32f else 28f
      ElevationHelper.resetMarqueeElevation(banner)
    }
    banner.bind(config, useGlobal)
    banner.visibility = View.VISIBLE
    banner.bringToFront()
    if (config.position == "top") {
      banner.bringToFront()
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        ElevationHelper.liftMarqueeBanner(banner)
        banner.elevation = 0f
      }
    }
    // Listeners get true only for a bottom banner; a top banner reports false.
    onVisibilityChanged?.invoke(config.position == "bottom")
  }

  /**
   * Suppressing stops and hides the banner at once. Unsuppressing replays show with the stored
   * state, not forced and not global, and does nothing if config, preferences or container is
   * missing.
   */
  fun setSuppressed(value: Boolean) {
    paused = value
    if (value) {
      bannerView?.let { MarqueeBannerView.stopScrollAnimation(it) }
      bannerView?.visibility = View.GONE
      onVisibilityChanged?.invoke(false)
      return
    }
    val cfg = config ?: return
    val prefs = preferences ?: return
    val ctx = container?.context ?: return
    show(ctx, prefs, sessionId, cfg, force = false, useGlobal = false)
  }

  /**
   * Only changes visibility and notifies listeners; the banner view stays attached to its
   * container.
   */
  fun hide() {
    bannerView?.visibility = View.GONE
    onVisibilityChanged?.invoke(false)
  }
}
