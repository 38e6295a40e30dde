/*
 * Maps files to a category, an icon resource and a MIME type by their name suffix. The result of
 * getFileCategory feeds getFileIconRes. getMimeType asks the platform table first, then the fixed
 * table here, and falls back to a wildcard.
 */
package app.filebrowser

import android.webkit.MimeTypeMap
import app.cloudpush.FileUtils as CloudFileUtils
import com.sydavex.launcher.R
import com.sydavex.launcher.ui.tools.filemanager.model.FileCategory
import java.io.File

object FileTypeUtils {
    fun getFileCategory(file: File): FileCategory {
        // Directories are never classified by name.
        if (file.isDirectory) return FileCategory.ALL

        // Matching runs on the lowercased name after stripApkVersion, so suffix case never
        // matters: "Movie.MP4" becomes "movie.mp4" and lands in VIDEO.
        val name = CloudFileUtils.stripApkVersion(file.name).lowercase()
        fun isExt(ext: String) = name.endsWith(ext)

        return when {
            // Branches are tried in order and the first suffix match wins. Names that match none
            // fall back to ALL.
            isExt(".apk") -> FileCategory.APK
            listOf(".mp4",".mkv",".avi",".rmvb",".flv",".mov",".wmv",".ts",".3gp",".m3u8").any { isExt(it) } -> FileCategory.VIDEO
            listOf(".jpg",".jpeg",".png",".webp",".bmp",".gif").any { isExt(it) } -> FileCategory.PICTURE
            listOf(".mp3",".wav",".aac",".flac",".ogg",".m4a",".wma").any { isExt(it) } -> FileCategory.AUDIO
            listOf(".doc",".docx",".xls",".xlsx",".ppt",".pptx",".pdf",".txt",".log",".json",".xml",".md").any { isExt(it) } -> FileCategory.DOC
            else -> FileCategory.ALL
        }
    }

    fun getFileIconRes(file: File, category: FileCategory): Int {
        if (file.isDirectory) return R.drawable.ic_folder_arrow

        // Unlike in getFileCategory, this name is not passed through stripApkVersion.
        val name = file.name.lowercase()
        return when (category) {
            FileCategory.APK -> R.drawable.ic_android
            FileCategory.VIDEO -> R.drawable.ic_video
            FileCategory.PICTURE -> R.drawable.ic_wallpaper
            FileCategory.AUDIO -> R.drawable.ic_music
            // DOC files pick an icon by suffix. For example, "Report.XLSX" becomes "report.xlsx"
            // and gets the Excel icon. Files such as .txt, .md or .json get the text icon.
            FileCategory.DOC -> when {
                name.endsWith(".doc") || name.endsWith(".docx") -> R.drawable.ic_doc_word
                name.endsWith(".xls") || name.endsWith(".xlsx") -> R.drawable.ic_doc_excel
                name.endsWith(".ppt") || name.endsWith(".pptx") -> R.drawable.ic_doc_ppt
                name.endsWith(".pdf") -> R.drawable.ic_file_pdf
                else -> R.drawable.ic_file_text
            }
            else -> R.drawable.ic_file_text
        }
    }

    /**
     * Takes an extension without the dot and matches it case-sensitively, so "MP4" or null both
     * give null.
     */
    fun getMimeTypeForExtension(ext: String?): String? = when(ext) {
        "mp4" -> "video/mp4"
        "mkv" -> "video/x-matroska"
        "avi" -> "video/avi"
        "rmvb" -> "video/vnd.rn-realvideo"
        "rm" -> "video/vnd.rn-realvideo"
        "flv" -> "video/x-flv"
        "mov" -> "video/quicktime"
        "wmv" -> "video/x-ms-wmv"
        "ts" -> "video/mp2t"
        "3gp" -> "video/3gpp"
        "webm" -> "video/webm"
        "m4v" -> "video/mp4"
        "mp3" -> "audio/mpeg"
        "aac" -> "audio/aac"
        "wav" -> "audio/wav"
        "flac" -> "audio/flac"
        "ogg", "oga" -> "audio/ogg"
        "m4a" -> "audio/mp4"
        "wma" -> "audio/x-ms-wma"
        else -> null
    }

    fun getMimeType(file: File, isVideo: Boolean): String {
        val ext = file.extension.lowercase()
        val fromMap = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
        // A platform type is accepted only if it is video or audio. Any other answer falls through
        // to the table.
        if (!fromMap.isNullOrBlank() && (fromMap.startsWith("video/") || fromMap.startsWith("audio/"))) {
            return fromMap
        }
        return getMimeTypeForExtension(ext) ?: if (isVideo) "video/*" else "audio/*"
    }
}
