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
import com.sydavex.launcher.app.launcher.callbacks.DeniedCallback
import app.launcher.callbacks.LauncherScreenLambda
import app.launcher.callbacks.LauncherSupplierAction
import com.sydavex.launcher.ui.tools.filemanager.viewers.ImageViewerOverlay
import com.sydavex.launcher.ui.tools.filemanager.viewers.PdfRendererOverlay
import com.sydavex.launcher.ui.tools.filemanager.viewers.TextViewerOverlay
import com.sydavex.launcher.ui.tools.filemanager.viewers.VideoPlayerOverlay
import java.util.concurrent.Executors

class IncomingFilePushHost(
    context: Context,
    val requestLocalFileRefresh: LauncherScreenLambda,
    val notifyDesktopPlacementChanged: LauncherSupplierAction,
    showToast: DeniedCallback,
) : FrameLayout(context) {

    val asyncExecutor = Executors.newSingleThreadExecutor()
    val transferOverlay = FileActionPanel(
        context,
        HostActionHandler(this, 2),
        HostActionHandler(this, 3),
        HostActionHandler(this, 4),
        HostActionHandler(this, 5),
        showToast,
    )
    val pushEventListener = PushEventListener(this)
    var imageViewerOverlay: ImageViewerOverlay? = null
    var videoPlayerOverlay: VideoPlayerOverlay? = null
    var textViewerOverlay: TextViewerOverlay? = null
    var pdfViewerOverlay: PdfRendererOverlay? = null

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
        PushServer.addListener(pushEventListener)
    }

    companion object {
        const val DEFAULT_VALUE = 0

        // Hides the host once no viewer overlay is showing anymore.
        @JvmStatic
        fun hideWhenIdle(host: IncomingFilePushHost) {
            // A null overlay yields null here, which is not VISIBLE, so overlays never created do
            // not keep the host shown; the video player is checked with isShowing() rather than
            // its visibility.
            if (host.imageViewerOverlay?.visibility == View.VISIBLE) return
            if (host.pdfViewerOverlay?.visibility == View.VISIBLE) return
            if (host.textViewerOverlay?.visibility == View.VISIBLE) return
            if (host.videoPlayerOverlay?.isShowing() == true) return
            host.visibility = View.GONE
        }
    }
}
