/*
 * Kind 0 shows a single FileModel in the image viewer, as a one-item list. Any other kind
 * opens a File as a PDF.
 */
package app.filebrowser

import app.storage.model.FileModel
import java.io.File

class FileDispatcher(val router: FileViewerRouter, val kind: Int) : (Any) -> Unit {
    override fun invoke(value: Any) {
        when (kind) {
            0 -> router.imageViewer.show(listOf(value as FileModel))
            else -> router.pdfViewer.openPdf(value as File)
        }
    }
}
