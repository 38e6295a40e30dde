/*
 * Opens a file in a full-screen overlay inside the host: kind 0 uses the PDF viewer and any other
 * kind uses the text viewer. Each overlay is created on first use, stored on the host and added as
 * a child filling it, then reused for later files. Both overlays get a callback that ends in
 * hideWhenIdle on the host.
 */
package app.cloudpush

import android.view.ViewGroup
import android.widget.FrameLayout
import com.sydavex.launcher.ui.tools.filemanager.push.IncomingFilePushHost
import com.sydavex.launcher.ui.tools.filemanager.viewers.PdfRendererOverlay
import com.sydavex.launcher.ui.tools.filemanager.viewers.TextViewerOverlay
import java.io.File

internal class DocumentViewerAction(
    private val host: IncomingFilePushHost,
    private val file: File,
    private val kind: Int,
) : () -> Unit {
    override fun invoke(): Unit {
        when (kind) {
            0 -> {
            var viewer = host.pdfViewer
            if (viewer == null) {
                viewer = PdfRendererOverlay(host.context, host.bgExecutor, HostActionHandler(host, 0))
                host.pdfViewer = viewer
                host.addView(viewer, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
            viewer.openPdf(file)
        }
            else -> {
            var viewer = host.textViewer
            if (viewer == null) {
                viewer = TextViewerOverlay(host.context, host.bgExecutor, HostRefreshCallback(host, 1))
                host.textViewer = viewer
                host.addView(viewer, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
            viewer.openFile(file)
        }
        }
    }

}
