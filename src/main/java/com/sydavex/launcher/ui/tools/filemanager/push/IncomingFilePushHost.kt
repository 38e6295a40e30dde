/*
 * Hosts the incoming-file push UI as a hidden overlay container. It builds a FileActionPanel wired
 * with four HostActionHandler instances bound to itself plus the toast callback. It registers its
 * PushEventListener with PushServer as soon as it is constructed. The four viewer overlay fields
 * start null and are read by hideWhenIdle, which collapses the host back to GONE only when none of
 * them is showing.
 */
package com.sydavex.launcher.ui.tools.filemanager.push

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import app.cloudpush.FileActionPanel
import app.cloudpush.HostActionHandler
import app.cloudpush.PushEventListener
import app.jank.PushServer
import com.sydavex.launcher.domain.LauncherScreen
import com.sydavex.launcher.ui.tools.filemanager.viewers.ImageViewerOverlay
import com.sydavex.launcher.ui.tools.filemanager.viewers.PdfRendererOverlay
import com.sydavex.launcher.ui.tools.filemanager.viewers.TextViewerOverlay
import com.sydavex.launcher.ui.tools.filemanager.viewers.VideoPlayerOverlay
import java.util.concurrent.Executors

class IncomingFilePushHost(
    context: Context,
    val pushRequests: () -> LauncherScreen?,
    val fileSink: () -> Any?,
    showToast: (Any?) -> Any?,
) : FrameLayout(context) {

    val bgExecutor = Executors.newSingleThreadExecutor()
    val transferOverlay = FileActionPanel(
        context,
        HostActionHandler(this, 2),
        HostActionHandler(this, 3),
        HostActionHandler(this, 4),
        HostActionHandler(this, 5),
    ) { file -> showToast(file) }
    val pushListener: PushServer.PushListener = PushEventListener(this)
    var imageViewer: ImageViewerOverlay? = null
    var videoPlayer: VideoPlayerOverlay? = null
    var textViewer: TextViewerOverlay? = null
    var pdfViewer: PdfRendererOverlay? = null

    /**
     * The host starts GONE and is neither clickable nor focusable, so it takes no input until
     * something makes it visible; clipping is off so children may draw outside its bounds.
     */
    init {
        visibility = GONE
        clipChildren = false
        clipToPadding = false
        isClickable = false
        isFocusable = false
        PushServer.addListener(pushListener)
    }

    // Hides the host once no viewer overlay is showing anymore.
    fun hideWhenIdle() {
        // A null overlay yields null here, which is not VISIBLE, so overlays never created do not
        // keep the host shown; the video player is checked with isShowing() rather than its
        // visibility.
        if (imageViewer?.visibility == View.VISIBLE) return
        if (pdfViewer?.visibility == View.VISIBLE) return
        if (textViewer?.visibility == View.VISIBLE) return
        if (videoPlayer?.isShowing() == true) return
        visibility = View.GONE
    }

    companion object {
        const val DEFAULT_VALUE = 0
    }
}
