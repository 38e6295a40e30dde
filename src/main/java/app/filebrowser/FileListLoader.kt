/*
 * Builds a ScanResult as a Runnable and hands it to callback. For ALL, it lists a single folder
 * with a parent entry on top. For any other category, it searches recursively from startDir
 * through FileScanner.collectFiles and passes along that call's return value.
 */
package app.filebrowser

import app.home.recommend.SortComparator
import app.storage.model.FileModel
import com.sydavex.launcher.R
import com.sydavex.launcher.ui.tools.filemanager.model.FileCategory
import java.io.File

class FileListLoader(
    val category: FileCategory,
    val owner: FileScanner,
    val folder: File,
    val parentFolder: File?,
    val startDir: File,
    val isCancelled: () -> Boolean,
    val callback: (FileScanner.ScanResult) -> Unit
) : Runnable {
    override fun run() {
        val result = if (category == FileCategory.ALL) {
            val entries = ArrayList<FileModel>()
            // The parent entry is added before the listing so it always stays first. It is omitted
            // when parentFolder is null.
            parentFolder?.let {
                // FileModel(File, String, Boolean, Boolean, Long, Long, Int, FileCategory)
                entries.add(FileModel(it, "返回上一级 (..)", true, true, 0L, it.lastModified(), R.drawable.ic_up_arrow, FileCategory.ALL))
            }

            // A null listing or any thrown error yields an empty list instead of failing the load.
            val files = try {
                folder.listFiles()?.sortedWith(SortComparator(FileNameComparator(0), 1)) ?: emptyList()
            } catch (e: Throwable) {
                emptyList<File>()
            }
            files.forEach {
                // Entries whose names start with a dot are left out.
                if (!it.name.startsWith(".")) {
                    val cat = FileTypeUtils.getFileCategory(it)
                    // Entries that are not plain files get a size of -1.
                    entries.add(FileModel(it, it.name, it.isDirectory, false, if(it.isFile) it.length() else -1L, it.lastModified(), FileTypeUtils.getFileIconRes(it, cat), cat))
                }
            }
            FileScanner.ScanResult(entries, false)
        } else {
            val filtered = ArrayList<FileModel>()
            val truncated = FileScanner.collectFiles(startDir, category, filtered, 0, isCancelled)
            if (filtered.size > 1) {
                filtered.sortWith(FileNameComparator(1))
            }
            FileScanner.ScanResult(filtered, truncated)
        }
        // The callback runs on whichever thread executes run.
        callback(result)
    }
}
