/*
 * Routes one value to a viewer by kind. Kind 0 plays a FileModel as video, kind 1 plays it as
 * audio, and any other kind opens a File as text.
 */
package app.filebrowser

import app.storage.model.FileModel
import java.io.File

class FileActionHandler(val router: FileViewerRouter, val kind: Int) : (Any) -> Unit {
    override fun invoke(value: Any) {
        when (kind) {
            0 -> router.videoPlayer.showVideo(value as FileModel)
            1 -> router.audioPlayer.play(value as FileModel)
            else -> router.textViewer.openFile(value as File)
        }
    }
}
