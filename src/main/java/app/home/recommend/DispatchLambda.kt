/*
 * Packs several small callbacks into one Function0, where kind chooses the behaviour and sets how
 * target, arg and extra are cast. Kind 0 reports an opened section and then runs a continuation.
 * Kind 1 dismisses a dialog and then shares a file. Kind 2 finishes a pending video-wallpaper
 * switch. Any other kind counts taps to open a developer screen. The !! casts throw if the fields
 * do not match the kind.
 */
package app.home.recommend

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.widget.ImageView
import app.cloudpush.FileActionPanel
import app.ui.misc.ScreensaverDialog
import app.ui.misc.ToastHelper
import com.sydavex.launcher.platform.wallpaper.LauncherWallpaperHost
import com.sydavex.launcher.platform.wallpaper.VideoWallpaperLayer
import com.sydavex.launcher.ui.developer.BackdoorActivity
import com.sydavex.launcher.ui.settings.DeviceInfoPanel
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder
import java.io.File
import kotlin.jvm.internal.Ref

class DispatchLambda(
    val target: Any?,
    val arg: Any?,
    val extra: Any?,
    val kind: Int
) : Function0<Unit> {
    override fun invoke() {
        when (kind) {
            0 -> {
                val t = (target as HomeRecommendationBinder?)!!
                val a = arg as String
                @Suppress("UNCHECKED_CAST")
                val e = extra as Function0<Unit>
                // The section is reported before the continuation in extra runs.
                t.onSectionOpened(a)
                e.invoke()
            }
            1 -> {
                val tt = (target as ScreensaverDialog?)!!
                @Suppress("UNCHECKED_CAST")
                val tf = (arg as FileActionPanel).onFileShare as (File) -> Unit
                // The dialog is dismissed before the share callback receives the file.
                tt.dismiss()
                tf.invoke((extra as File?)!!)
            }
            2 -> {
                val t2 = (target as LauncherWallpaperHost?)!!
                val a2 = arg as String
                // Acts only if this key is still the pending one, so a callback left over from an
                // earlier switch does nothing.
                if (t2.pendingKey == a2) {
                    // Records the key as shown, clears the screen key and pending setting, and
                    // lets video play again before the layer is redrawn.
                    t2.lastShownKey = a2
                    t2.lastScreenKey = ""
                    t2.pendingSetting = 0
                    t2.videoSuspended = false
                    t2.clearWallpaper()
                    t2.clearToSolid()
                    val v2: VideoWallpaperLayer = t2.videoLayer
                    v2.alpha = 1f
                    t2.showCachedStill(v2.currentPath)
                    t2.notifyFirstFrame()
                    // With a surface view, the video layer is shown directly. Otherwise the
                    // ImageView in extra fades to transparent over 220 ms.
                    if (v2.useSurfaceView) t2.showVideoLayer()
                    else (extra as ImageView).animate()?.alpha(0f)?.setDuration(220L)?.start()
                }
            }
            else -> {
                // The last tap time and the tap count live in shared Refs, so they persist across
                // calls that share the same Refs.
                val ts = (target as Ref.LongRef?)!!
                val counter = (arg as Ref.IntRef?)!!
                val ui = extra as DeviceInfoPanel
                val now = SystemClock.uptimeMillis()
                val elapsed = now - ts.element
                // Taps closer than 120 ms are ignored; a pause over 2 s restarts the count.
                if (elapsed >= 120L) {
                    // The time is stored only for accepted taps. For example, a last tap at 1000
                    // and now 1500 gives elapsed 500, so the count rises; now 4000 gives elapsed
                    // 2500, so the count restarts at 1.
                    if (elapsed > 2000L) counter.element = 1 else counter.element++
                    ts.element = now
                    // On the seventh accepted tap the count resets to 0, a toast is shown, and
                    // BackdoorActivity starts.
                    if (counter.element >= 7) {
                        counter.element = 0
                        val c = ui.context
                        ToastHelper.show(c, "\u6b63\u5728\u8fdb\u5165\u5de5\u7a0b\u6a21\u5f0f\u2026")
                        val mask = Intent.FLAG_ACTIVITY_NEW_TASK
                        val bi = Intent(c, BackdoorActivity::class.java)
                        // Starting an activity from a non-Activity context requires
                        // FLAG_ACTIVITY_NEW_TASK, so it is added only in that case.
                        if (c !is Activity) bi.addFlags(mask)
                        c.startActivity(bi)
                    }
                }
            }
        }
    }
}
