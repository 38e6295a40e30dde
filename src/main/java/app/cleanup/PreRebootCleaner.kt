/*
 * Deletes leftover install packages, install or download temp files, and log files untouched for
 * two days from the app's own internal and external cache and files directories. External roots
 * are added only when the platform returns them. cleanCacheRoots reads the clock once, keeps only
 * roots that are real directories, and sums the counts from the recursive deleteStaleFiles. That
 * walk descends into every subdirectory except the named protected ones. It deletes files only,
 * never directories, and counts only deletes that succeed.
 */
package app.cleanup

import android.content.Context
import com.sydavex.launcher.core.log.Logger
import java.io.File

/**
 * 重启前垃圾清理：删除应用缓存/文件目录中残留的安装包、相关临时文件以及超过 2 天的日志文件。
 */
class PreRebootCleaner(context: Context) {

    // 只清理应用自身的缓存与文件目录
    val cacheRoots = ArrayList<File>().apply {
        add(context.cacheDir)
        add(context.filesDir)
        context.externalCacheDir?.let { add(it) }
        context.getExternalFilesDir(null)?.let { add(it) }
    }

    /**
     * Read once per clean, so every file's age is measured against the same instant.
     */
    val nowMillis: () -> Long = currentTimeSupplier

    fun cleanCacheRoots(): Int {
        val currentMs = this.nowMillis()
        val validRoots = cacheRoots.filter { it.isDirectory }

        var freed = 0
        for (root in validRoots) {
            freed += deleteStaleFiles(root, currentMs, 0)
        }
        if (Logger.isLoggable(2)) {
            runCatching { "Pre-reboot trash cleaned files=$freed" }
                .getOrElse { "<log message evaluation failed: ${it.message}>" }
        }
        return freed
    }

    private fun deleteStaleFiles(dir: File, now: Long, depth: Int): Int {
        // 最多递归 4 层子目录
        if (depth > 4) return 0

        // listFiles returns null for a non-directory or an I/O error, which counts as zero
        // deletions instead of failing the walk.
        val files = dir.listFiles() ?: return 0
        var deleted = 0

        for (file in files) {
            if (file.isDirectory) {
                // 跳过受保护的子目录
                if (file.name in SKIPPED_DIR_NAMES) continue
                deleted += deleteStaleFiles(file, now, depth + 1)
                continue
            }

            // Lowercasing makes every suffix test case-insensitive, so "Update.APK" matches. A
            // ".tmp" file needs a hint in its name: "download_1.tmp" is deleted, but "cache.tmp"
            // is kept.
            val name = file.name.lowercase()

            // 安装包残留及相关 .tmp 文件直接删除，不看修改时间
            val isRawDownloadTemp = name.endsWith(".apk")
                    || name.endsWith(".apk.tmp")
                    || name.endsWith(".ap_")
                    || (name.endsWith(".tmp") && (name.contains("apk") || name.contains("install") || name.contains("download")))

            // 日志文件只有在超过 2 天（48 小时）未修改时才删除
            val isOldLogDiary = (name.endsWith(".log") || name.endsWith(".log.gz") || name.endsWith(".log.txt") || (name.startsWith("log") && name.endsWith(".txt")))
                    && (now - file.lastModified()) >= (2 * 24 * 60 * 60 * 1000L)

            // A log last modified 47 hours ago fails the age test and survives. At 48 hours or
            // more it is deleted.
            if (isRawDownloadTemp || isOldLogDiary) {
                // A false return or a thrown SecurityException both count as not deleted, so the
                // file is not added to the total.
                val ok = runCatching { file.delete() }.getOrDefault(false)
                if (ok) deleted++
            }
        }
        return deleted
    }

    companion object {
        // 清理时跳过的子目录名称
        private val SKIPPED_DIR_NAMES = setOf(
            "wallpaper",
            "screensaver",
            "hot-modules",
            "hot_opt"
        )

    }
}
