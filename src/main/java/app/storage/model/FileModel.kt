/*
 * Immutable file-listing entry pairing a File with its display name, flags, size, modification
 * time, icon resource and category.
 */
package app.storage.model

import com.sydavex.launcher.ui.tools.filemanager.model.FileCategory
import java.io.File

data class FileModel(
    val file: File,
    val name: String,
    val isDirectory: Boolean,
    val isParentUp: Boolean,
    val size: Long,
    val lastModified: Long,
    val iconRes: Int,
    val category: FileCategory
)
