/*
 * Packs several unrelated callbacks into one function object. kind picks the behaviour, and target
 * is cast to the receiver that branch needs, so a target of the wrong type for its kind throws
 * ClassCastException. Every branch returns Unit, and several hop to the main thread before
 * touching views.
 */
package app.home.recommend

import android.graphics.Bitmap
import android.os.Looper
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import app.dialog.UiActionRunner
import app.dispatch.DispatchRunnable
import app.desktop.DesktopState
import app.launcher.callbacks.LauncherController
import app.launcher.theme.LauncherThemeSpec
import app.settings.SettingsNavigation
import app.settings.SettingsRefreshTask
import app.tasks.TaskRunnable
import app.wallpaper.WallpaperUtils
import app.wifi.connection.WifiAccessPoint
import com.sydavex.launcher.ui.home.FocusDockBackdropView
import com.sydavex.launcher.ui.lock.DeviceLockOverlay
import com.sydavex.launcher.ui.settings.ForgetSavedNetworkLambda
import com.sydavex.launcher.ui.settings.LauncherSettingsScreen
import com.sydavex.launcher.ui.settings.SettingsRow
import com.sydavex.launcher.ui.settings.WifiDetailPanel
import com.sydavex.launcher.ui.theme.recommendation.KtvRecommendationLayout
import com.sydavex.launcher.ui.tools.ThemeScreen
import java.util.concurrent.CountDownLatch

class MultiActionLambda(private val kind: Int, private val target: Any) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> { KtvRecommendationLayout.imageExecutor.execute(BitmapCacheTask(target as String, p1 as Bitmap)) }
            1 -> {
                val theme = p1 as LauncherThemeSpec; val fragment = target as ThemeScreen
                // Debounces theme selection by removing any pending task before posting a new one.
                // Only the last theme chosen within 400 ms is applied.
                fragment.pendingTask?.let { fragment.removeCallbacks(it) }
                fragment.pendingTask = app.home.recommend.TaskRunnable(fragment, 7, theme)
                fragment.postDelayed(fragment.pendingTask, 400)
            }
            // Runs the block at once when already on the main looper, and otherwise posts it to
            // the controller's mainHandler.
            2 -> { val state = p1 as DesktopState; val ctrl = target as LauncherController; val block = HostTaskLambda(ctrl, 3, state); if (Looper.myLooper() === Looper.getMainLooper()) block() else ctrl.mainHandler.post(TaskRunnable(7, block)) }
            // p1 must be a Boolean even though its value is ignored. The latch is counted down
            // once per call.
            3 -> { p1 as Boolean; (target as CountDownLatch).countDown() }
            4 -> { WallpaperUtils.mainHandler.post(DispatchRunnable(target as LoadCallback, 7, p1 as Bitmap)) }
            // Uses the same main-looper check as kind 2, but posts through the view itself.
            5 -> { val bg = p1 as Bitmap; val view = target as FocusDockBackdropView; val block = HostTaskLambda(view, 7, bg); if (Looper.myLooper() === Looper.getMainLooper()) block() else view.post(UiActionRunner(10, block)) }
            6 -> {
                val verified = p1 as Boolean; val overlay = target as DeviceLockOverlay
                if (verified) {
                    overlay.onUnlocked()
                } else {
                    // On failure the entered digits and the PIN view are cleared so the next
                    // attempt starts empty, and the message view shows a fixed string.
                    overlay.enteredDigits.setLength(0)
                    overlay.pinView.setText("")
                    overlay.messageView.setText("\u5bc6\u7801\u9519\u8bef")
                }
            }
            // Null icons are ignored, and the icon is applied only while the row still has a
            // parent.
            7 -> { val icon = p1 as Bitmap?; if (icon != null) { val row = target as SettingsRow; if (row.parent != null) row.setAppIcon(icon) } }
            else -> {
                val accessPoint = p1 as WifiAccessPoint
                val screen = target as LauncherSettingsScreen
                // Opens the detail panel for one access point. The target is recorded and the
                // pending-load flag cleared before the old content is removed.
                screen.pendingWifiTarget = accessPoint
                screen.pendingWifiLoad = false
                screen.clearContent()
                screen.setDescendantFocus(true)
                val host = screen.contentHost
                host.removeAllViews()
                val detail = WifiDetailPanel(screen.context, accessPoint, ForgetSavedNetworkLambda(screen, accessPoint), SettingsNavigation(screen, 0))
                // The host starts 24 px to the right and fully transparent, then slides and fades
                // in over 200 ms.
                host.setTranslationX(24f); host.alpha = 0f; host.addView(detail, FrameLayout.LayoutParams(-1, -1))
                host.animate().translationX(0f).alpha(1f).setDuration(200).setInterpolator(DecelerateInterpolator()).start()
                // Focus goes to the IPv4 row when it exists and accepts focus. Otherwise a
                // UiActionRunner is posted to the panel.
                if (detail.ipv4Row == null || !detail.ipv4Row!!.requestFocus()) detail.post(UiActionRunner(26, detail))
                host.post(SettingsRefreshTask(screen, 0))
            }
        }
        return Unit
    }
}
