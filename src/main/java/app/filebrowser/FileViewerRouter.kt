/*
 * Holds the context, preferences, five viewer overlays and three optional handlers.
 * FileActionHandler and FileDispatcher reach the viewer overlays through it when a file is opened.
 */
package app.filebrowser

import android.content.Context
import app.launcher.DesktopConfigStore
import app.storage.model.FileModel
import com.sydavex.launcher.ui.tools.ClearFilesAction
import com.sydavex.launcher.ui.tools.FileSelectHandler
import com.sydavex.launcher.ui.tools.RefreshFilesAction
import com.sydavex.launcher.ui.tools.filemanager.model.FileCategory
import com.sydavex.launcher.ui.tools.filemanager.viewers.AudioPlayerOverlay
import com.sydavex.launcher.ui.tools.filemanager.viewers.ImageViewerOverlay
import com.sydavex.launcher.ui.tools.filemanager.viewers.PdfRendererOverlay
import com.sydavex.launcher.ui.tools.filemanager.viewers.TextViewerOverlay
import com.sydavex.launcher.ui.tools.filemanager.viewers.VideoPlayerOverlay
import java.io.File

class FileViewerRouter(
    val context: Context,
    val preferences: DesktopConfigStore,
    val imageViewer: ImageViewerOverlay,
    val videoPlayer: VideoPlayerOverlay,
    val audioPlayer: AudioPlayerOverlay,
    val pdfViewer: PdfRendererOverlay,
    val textViewer: TextViewerOverlay,
    val fileOperations: FileSelectHandler?,
    val clipboard: ClearFilesAction?,
    val bookmarks: RefreshFilesAction?
) {
    companion object {
        /**
         * Builds a FileModel for a plain file, with both flags false and the size taken from
         * length. The icon comes from the category passed in rather than being recomputed, so the
         * icon follows whatever category the caller supplies.
         */
        fun createFileItem(file: File, category: FileCategory) = FileModel(
            file, file.name, false, false,
            file.length(), file.lastModified(),
            FileTypeUtils.getFileIconRes(file, category),
            category
        )
    }
}
