/*
 * Builds, once in the constructor, the view tree for a notice: an icon and a one-line message
 * inside a rounded dark pill. The pill is pinned near the bottom of a 1920 by 1080 root that sits
 * inside a TvScreenScaler. show adds scaler to a window over other apps. OverlayTask removes it and resets
 * the visible and dismissing flags that it shares through this class. supportedTypes gives window
 * type codes that depend on the platform level.
 */
package app.boost.overlay

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.background.ThemeScreenAction
import app.platform.MediaCodecFilter
import app.wallpaper.FileOpener2
import com.sydavex.launcher.ui.TvScreenScaler
import com.sydavex.launcher.ui.common.LucideIconView

class BoostToast(context: Context, onDismiss: ThemeScreenAction) {
  val icon: LucideIconView
  val message: TextView
  val onDismiss: ThemeScreenAction
  val scaler: TvScreenScaler
  val toast: LinearLayout
  var visible: Boolean = false
  var dismissing: Boolean = false
  val handler: Handler
  val windowManager: WindowManager

  init {
    this.onDismiss = onDismiss
    // Every view and the window service use the application context, and the passed context is
    // never stored.
    val appContext: Context = context.applicationContext
    val windowService = appContext.getSystemService("window")
    this.windowManager = windowService as WindowManager
    // The handler is bound to the main looper. OverlayTask clears all of its pending callbacks
    // when it dismisses the toast.
    this.handler = Handler(Looper.getMainLooper())
    val iconView = LucideIconView(appContext)
    iconView.setImageResource(2131230890)
    iconView.setColorFilter(Color.rgb(0, 245, 180))
    this.icon = iconView
    val iconFrame: ViewGroup = FrameLayout(appContext)
    // Clipping is turned off on every container up to the scaler, so the icon can draw beyond its
    // 38-pixel frame while OverlayTask's overshoot pushes its scale past 1.0.
    iconFrame.setClipChildren(false)
    iconFrame.setClipToPadding(false)
    iconFrame.addView(this.icon, FrameLayout.LayoutParams(38, 38, 17))
    val messageView: TextView = TextView(appContext)
    messageView.setText("加速完成，已为您释放运行内存！")
    messageView.setTextColor(-1)
    messageView.setTextSize(0, 32.0F)
    messageView.setTypeface(Typeface.DEFAULT_BOLD)
    messageView.setGravity(16)
    messageView.setIncludeFontPadding(false)
    messageView.setMaxLines(1)
    // A single line ellipsized at the end keeps a long message from growing the pill's height.
    messageView.setSingleLine(true)
    messageView.setEllipsize(TextUtils.TruncateAt.END)
    this.message = messageView
    val layout: LinearLayout = MediaCodecFilter.createLinearLayout(appContext, 0, 16)
    layout.setPadding(44, 26, 48, 26)
    layout.setClipChildren(false)
    layout.setClipToPadding(false)
    val background = GradientDrawable()
    background.setColor(Color.parseColor("#2A2A2A"))
    background.setCornerRadius(38.0F)
    layout.setBackground(background)
    val iconParams = LinearLayout.LayoutParams(38, 38)
    iconParams.rightMargin = 16
    layout.addView(iconFrame, iconParams)
    layout.addView(this.message, LinearLayout.LayoutParams(-2, -2))
    this.toast = layout
    val root: ViewGroup = FrameLayout(appContext)
    root.setClipChildren(false)
    root.setClipToPadding(false)
    // The bottom margin of 110 is measured from the bottom edge of the fixed 1080-pixel-high root.
    val toastParams = FrameLayout.LayoutParams(-2, -2, 81)
    toastParams.bottomMargin = 110
    root.addView(this.toast, toastParams)
    val scalerView: TvScreenScaler = TvScreenScaler(appContext)
    scalerView.setClipChildren(false)
    scalerView.setClipToPadding(false)
    // The root is laid out at a fixed 1920 by 1080, whatever size the scaler itself gets.
    scalerView.addView(root, ViewGroup.LayoutParams(1920, 1080))
    this.scaler = scalerView
  }

  /**
   * Adds the pill over whatever app is in front, trying each window type in turn; the icon pops
   * in and the pill fades away after 2.6 s. A window that cannot be added dismisses at once.
   */
  fun show() {
    if (visible) return
    for (type in supportedTypes()) {
      val params = WindowManager.LayoutParams(-1, -1, type,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
          WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT)
      if (runCatching { windowManager.addView(scaler, params) }.isSuccess) {
        visible = true
        break
      }
    }
    if (!visible) {
      onDismiss.invoke()
      return
    }
    toast.alpha = 0f
    toast.translationY = 16f
    toast.animate().alpha(1f).translationY(0f).setDuration(220).start()
    icon.scaleX = 0.6f
    icon.scaleY = 0.6f
    handler.postDelayed(OverlayTask(this, 0), 220)
    handler.postDelayed(FileOpener2(13, this), 2600)
  }

  companion object {
    /**
     * Returns window type codes in insertion order. From level 26 up the list is 2038 then 2003,
     * and below 26 it is 2003 then 2005. It never holds more than two entries, though three slots
     * are reserved.
     */
    fun supportedTypes(): ArrayList<Int> {
      val types: ArrayList<Int> = ArrayList(3)
      if (Build.VERSION.SDK_INT >= 26) {
        types.add(2038)
      }
      types.add(2003)
      if (Build.VERSION.SDK_INT < 26) {
        types.add(2005)
      }
      return types
    }
  }
}
