/*
 * Runnable that applies an integer to one of several UI targets, with actionType fixing the
 * target's type: a shortcut listener index, a push progress banner, a wallpaper generation check,
 * a delayed icon action, or a progress-fill width. Each branch casts the target, so a target that
 * does not match actionType throws ClassCastException.
 */
package app.tasks2

import android.widget.FrameLayout
import app.boost.overlay.DeniedCallback
import app.cloudpush.CloudPushTaskWorker
import app.range.MathUtils
import com.sydavex.launcher.platform.wallpaper.VideoWallpaperLayer
import com.sydavex.launcher.ui.common.LucideIconView
import com.sydavex.launcher.ui.settings.SmartCleanPanel

class UiActionTask(
    private val value: Int,
    private val actionType: Int,
    private val target: Any
) : Runnable {

    /**
     * Shortcut for the wallpaper case, where value is the generation to compare against.
     */
    constructor(value: Int, layer: VideoWallpaperLayer) : this(value, 2, layer)

    override fun run() {
        when (actionType) {
            CUSTOM_ACTION -> {
                target as ItemLoadCallback.ShortcutBinding
                target.listener.onIndex(value)
            }

            1 -> {
                (target as CloudPushTaskWorker).progressBanner?.updateProgress(value)
            }

            2 -> {
                val layer = target as VideoWallpaperLayer
                // Only the callback of the still current generation fires.
                if (value == layer.requestId) {
                    layer.firstFrameCallback?.invoke()
                }
            }

            3 -> {
                val view = target as LucideIconView
                // Starts value bounces of the icon 220 ms later.
                view.postDelayed(DeniedCallback(view, value, 1), 220L)
            }

            else -> {
                val panel = target as SmartCleanPanel
                val width = panel.progressTrack.width
                // Percentage of the track width, at least 16 px.
                val fillWidth = MathUtils.clamp(value * width / 100, 16, width)
                val fill = panel.progressFill
                val params = fill.layoutParams as FrameLayout.LayoutParams
                params.width = fillWidth
                // Reassigning layoutParams makes the view lay itself out again with the new width.
                fill.layoutParams = params
            }
        }
    }
}

private const val CUSTOM_ACTION = 0
