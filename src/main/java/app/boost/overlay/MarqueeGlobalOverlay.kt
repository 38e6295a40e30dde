/*
 * The text marquee shown over every app when its display scope is "global": a banner in its own
 * overlay window, pinned to the top or the bottom of the screen. It needs the overlay permission;
 * without it, or for a disabled, blank or desktop-only marquee, the window is removed. When the
 * banner has run all its loops the window goes away and onDismissed records the completion.
 */
package app.boost.overlay

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import app.desktop.TextMarqueeConfig
import com.sydavex.launcher.ui.TvScreenScaler
import com.sydavex.launcher.ui.home.MarqueeBannerView

object MarqueeGlobalOverlay {
    var onDismissed: (() -> Unit)? = null
    var config: TextMarqueeConfig? = null
        private set
    var attached = false
        private set
    var marqueeView: MarqueeBannerView? = null
        private set
    /** The window's root view while it is attached. */
    var overlayView: View? = null
        private set
    private var windowManager: WindowManager? = null
    private var paused = false

    fun showMarquee(context: Context, config: TextMarqueeConfig) {
        this.config = config
        val wanted = config.enabled && config.content.isNotBlank() && config.displayScope == "global" &&
            (Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context))
        if (!wanted) {
            removeOverlay()
            return
        }
        if (!attached && !attach(context.applicationContext, config)) return
        val banner = marqueeView ?: return
        MarqueeLayout.applyLayout(banner, config.position, 112)
        banner.bind(config, true)
        banner.visibility = if (paused) View.GONE else View.VISIBLE
    }

    private fun attach(context: Context, config: TextMarqueeConfig): Boolean {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val banner = MarqueeBannerView(context).apply {
            isFocusable = false
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        banner.setOnCompleted {
            removeOverlay()
            onDismissed?.invoke()
        }
        val root = FrameLayout(context).apply {
            addView(banner, FrameLayout.LayoutParams(-1, 112, if (config.position == "bottom") Gravity.BOTTOM else Gravity.TOP))
        }
        val scaler = TvScreenScaler(context).apply { addView(root, FrameLayout.LayoutParams(1920, TvScreenScaler.designHeight)) }
        val type = if (Build.VERSION.SDK_INT >= 26) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
        val params = WindowManager.LayoutParams(-1, -1, type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT)
        if (runCatching { wm.addView(scaler, params) }.isFailure) return false
        windowManager = wm
        overlayView = scaler
        marqueeView = banner
        attached = true
        return true
    }

    /** Stops and hides the banner while paused, for example under the screensaver. */
    fun setPaused(value: Boolean) {
        paused = value
        val banner = marqueeView ?: return
        if (value) {
            MarqueeBannerView.stopScrollAnimation(banner)
            banner.visibility = View.GONE
        } else {
            config?.let { banner.bind(it, true) }
            banner.visibility = View.VISIBLE
        }
    }

    fun removeOverlay() {
        marqueeView?.let { MarqueeBannerView.stopScrollAnimation(it) }
        overlayView?.let { view -> runCatching { windowManager?.removeViewImmediate(view) } }
        overlayView = null
        marqueeView = null
        windowManager = null
        attached = false
    }
}
