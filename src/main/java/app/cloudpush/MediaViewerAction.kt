/*
 * Shows one file model in a full-screen overlay inside the host: kind 0 plays it in the video
 * player and any other kind shows it in the image viewer as a one-item list. Each overlay is
 * created lazily, stored on the host and reused. Its close callback, HostActionHandler code 1 or
 * HostRefreshCallback, leads to hideWhenIdle.
 */
package app.cloudpush

import android.view.ViewGroup
import android.widget.FrameLayout
import app.storage.model.FileModel
import com.sydavex.launcher.ui.tools.filemanager.push.IncomingFilePushHost
import com.sydavex.launcher.ui.tools.filemanager.viewers.ImageViewerOverlay
import com.sydavex.launcher.ui.tools.filemanager.viewers.VideoPlayerOverlay

internal class MediaViewerAction(
    private val host: IncomingFilePushHost,
    private val model: FileModel,
    private val kind: Int,
) : () -> Unit {
    override fun invoke(): Unit {
        when (kind) {
            0 -> {
            var player = host.videoPlayer
            if (player == null) {
                player = VideoPlayerOverlay(host.context, HostActionHandler(host, 1))
                host.videoPlayer = player
                host.addView(player, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
            player.showVideo(model)
        }
            else -> {
            var viewer = host.imageViewer
            if (viewer == null) {
                viewer = ImageViewerOverlay(host.context, host.bgExecutor, HostRefreshCallback(host, 0))
                host.imageViewer = viewer
                host.addView(viewer, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
            viewer.show(listOf(model))
        }
        }
    }

}
