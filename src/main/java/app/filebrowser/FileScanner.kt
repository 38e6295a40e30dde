/*
 * Scans storage for files of one category. collectFiles walks folders depth-first and appends
 * matches to a shared results list. Its Boolean return tells callers whether the 400-item cap was
 * reached. The executor has a single worker thread, so submitted tasks run one at a time in submit
 * order.
 */
package app.filebrowser

import app.storage.model.FileModel
import com.sydavex.launcher.ui.tools.filemanager.model.FileCategory
import java.io.File
import java.util.concurrent.Executors

class FileScanner {
    val executor = Executors.newSingleThreadExecutor()
    val cache = LinkedHashMap<FileCategory, ScanResult>()
    var currentFolder: String? = null

    class ScanResult(val items: ArrayList<FileModel>, val isTruncated: Boolean)

    companion object {
        /**
         * Folder names in this list are matched ignoring case and are never descended into.
         */
        val SKIPPED_DIRS = listOf("Android", "LOST.DIR", "System Volume Information")

        fun collectFiles(
            folder: File,
            category: FileCategory,
            results: ArrayList<FileModel>,
            depth: Int,
            isCancelled: () -> Boolean
        ): Boolean {
            // Returns true only once 400 results are collected; cancellation, depth beyond 4 and a
            // finished walk all return false. Starting at depth 0, folders five levels below the
            // start are never read.
            if (isCancelled()) return false
            if (results.size >= 400) return true
            if (depth > 4) return false

            (try { folder.listFiles() } catch(e: Throwable) { null })?.forEach { file ->
                if (isCancelled()) return false
                if (results.size >= 400) return true

                val name = file.name
                // Names starting with "." or "$" are skipped, whether they are files or folders.
                if (name.startsWith(".") || name.startsWith("\$")) return@forEach
                if (file.isDirectory) {
                    if (SKIPPED_DIRS.any { it.equals(name, ignoreCase = true) }) return@forEach
                    // A true result from a subfolder is returned at once, which stops the walk at
                    // every level.
                    if (collectFiles(file, category, results, depth + 1, isCancelled)) return true
                } else {
                    val cat = FileTypeUtils.getFileCategory(file)
                    if (cat == category) {
                        results.add(FileModel(file, name, false, false, file.length(), file.lastModified(), FileTypeUtils.getFileIconRes(file, cat), cat))
                    }
                }
            }
            return false
        }
    }
}
