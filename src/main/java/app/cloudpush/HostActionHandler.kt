/*
 * Turns an action code into a host reaction. Codes 0 and 1 ask the host to hide when idle. Code 2
 * opens a video and 3 an image, both through MediaViewerAction; code 4 opens a PDF and any other
 * code opens text, both through DocumentViewerAction. Before a viewer opens, the host is made
 * visible and raised. The value cast throws if the value is not a FileModel for codes 2 and 3, or
 * a File for the rest.
 */
package app.cloudpush

import android.view.View
import app.storage.model.FileModel
import com.sydavex.launcher.ui.tools.filemanager.push.IncomingFilePushHost
import java.io.File

internal class HostActionHandler(
    private val host: IncomingFilePushHost,
    private val action: Int,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (action) {
            0 -> {
                host.hideWhenIdle()
            }
            1 -> {
                host.hideWhenIdle()
            }
            2 -> {
                val viewerAction = MediaViewerAction(host, value as FileModel, 0)
                host.visibility = View.VISIBLE
                host.bringToFront()
                viewerAction.invoke()
            }
            3 -> {
                val viewerAction = MediaViewerAction(host, value as FileModel, 1)
                host.visibility = View.VISIBLE
                host.bringToFront()
                viewerAction.invoke()
            }
            4 -> {
                val viewerAction = DocumentViewerAction(host, value as File, 0)
                host.visibility = View.VISIBLE
                host.bringToFront()
                viewerAction.invoke()
            }
            else -> {
                val viewerAction = DocumentViewerAction(host, value as File, 1)
                host.visibility = View.VISIBLE
                host.bringToFront()
                viewerAction.invoke()
            }
        }
    }

}
