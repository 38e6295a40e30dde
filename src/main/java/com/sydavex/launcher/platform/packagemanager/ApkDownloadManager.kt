/*
 * Downloads APK files into the first app-owned storage directory with enough free space, reusing
 * an earlier verified copy when one exists and checking new downloads by MD5. downloadApk first
 * reclaims memory when the device is low, then calls findCachedApk, picks a directory from
 * candidateDirs, calls trimCache if space is short, and hands the transfer to CdnSignedDownloader.
 * File names come from fileNameFor, so a cache lookup and a later download for the same URL and
 * MD5 use the same path. Verified files are recorded by package name in a map shared by all
 * instances, and the cause of a null result is left in failureReason.
 */
package com.sydavex.launcher.platform.packagemanager

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.StatFs
import androidx.core.content.ContextCompat
import app.install.UrlUtils
import app.network.CdnSignedDownloader
import app.network.UrlResolver
import com.sydavex.launcher.core.log.Logger
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class ApkDownloadManager(val context: Context) {

    /**
     * Cause recorded for the most recent failed download; it is NONE after a success.
     */
    enum class FailureReason {
        NONE,
        INSUFFICIENT_STORAGE,
        LOW_MEMORY,
        NETWORK_ERROR,
        MD5_MISMATCH,
        FILE_IO_ERROR
    }

    /**
     * Volatile so a caller on another thread sees the value the download thread wrote. downloadApk
     * resets it at the start of each call with a non-blank URL.
     */
    @Volatile
    var failureReason: FailureReason = FailureReason.NONE

    /**
     * Download APK from URL with progress callback, verify size & MD5.
     */
    fun downloadApk(url: String, expectedMd5: String?, expectedSize: Long, onProgress: ((Int) -> Unit)?): File? {
        if (url.isBlank()) return null

        failureReason = FailureReason.NONE

        // Proactive memory cleanup: kill background apps if available memory is low (before downloading)
        try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            if (am != null) {
                val mi = ActivityManager.MemoryInfo()
                am.getMemoryInfo(mi)
                val availMB = mi.availMem / 1024 / 1024
                // Cleanup starts when the system reports low memory or less than 50 MB is free.
                // For example, 40 MB available starts it even if lowMemory is false. Each package
                // in each running process, except this app's own, is passed to
                // killBackgroundProcesses. Any failure in this block is ignored, so the download
                // still goes ahead.
                if (mi.lowMemory || mi.availMem < 50 * 1024 * 1024) {
                    log(3) { "Device low on memory (${availMB}MB available), running background cleanup & GC before download" }
                    (try { am.getRunningAppProcesses() } catch (_: Throwable) { null })?.forEach { proc ->
                        proc.pkgList?.forEach { pkg ->
                            if (pkg != context.packageName) {
                                try {
                                    am.killBackgroundProcesses(pkg)
                                } catch (_: Throwable) {}
                            }
                        }
                    }
                    System.gc()
                }
            }
        } catch (_: Throwable) {}

        // The normalized URL is what gets fetched, and fileNameFor normalizes the raw url itself,
        // so the cache name and the download target agree.
        val downloadUrl = UrlUtils.normalizeUrl(url)
        val fileName = fileNameFor(url, expectedMd5)
        // A cache hit reports 100% progress and returns without checking storage or using the
        // network.
        val cached = findCachedApk(url, expectedMd5, expectedSize)
        if (cached != null) {
            log(2) { "Local APK cache hit: ${cached.absolutePath} size=${cached.length()}" }
            onProgress?.invoke(100)
            return cached
        }

        // Required space is the expected size plus 30 MB of headroom, or 50 MB when the size is
        // unknown. A 20 MB APK therefore needs 50 MB free, and an 80 MB APK needs 110 MB.
        val minRequiredBytes = if (expectedSize > 0) expectedSize + 30L * 1024 * 1024 else 50L * 1024 * 1024
        val dirs = candidateDirs()

        // Selection logic with auto-downgrade and writability check
        var dest: File? = dirs.firstOrNull { dir ->
            try {
                // Directories are tried in candidateDirs order. One is chosen only if it can be
                // created, is writable and has the required free space.
                if (!dir.exists()) dir.mkdirs()
                if (!dir.exists() || !dir.canWrite()) return@firstOrNull false
                dir.setReadable(true, false)
                dir.setWritable(true, true)
                dir.setExecutable(true, false)
                // Mode 755 lets other processes list and read the directory. A failing chmod is
                // ignored.
                try { Runtime.getRuntime().exec(arrayOf("chmod", "755", dir.absolutePath)).waitFor() } catch (_: Throwable) {}
                val avail = availableBytes(dir)
                avail >= (if (minRequiredBytes > 0) minRequiredBytes else 60L * 1024 * 1024)
            } catch (_: Throwable) {
                false
            }
        }
        // If no directory qualifies, the one with the most free space is used anyway, with the
        // internal cache as a last resort. The space check below then decides whether to trim or
        // give up.
        if (dest == null) {
            dest = dirs.maxByOrNull { availableBytes(it) } ?: File(context.cacheDir, "apk_downloads")
            if (!dest.exists()) dest.mkdirs()
            dest.setReadable(true, false)
            dest.setWritable(true, true)
            dest.setExecutable(true, false)
            try { Runtime.getRuntime().exec(arrayOf("chmod", "755", dest.absolutePath)).waitFor() } catch (_: Throwable) {}
        }

        var avail = availableBytes(dest)
        // Trimming deletes old APKs across all candidate directories, then free space is measured
        // again on the chosen one.
        if (avail < minRequiredBytes) {
            trimCache(minRequiredBytes)
            avail = availableBytes(dest)
        }

        if (avail < minRequiredBytes) {
            log(3) { "Insufficient storage space on TV box: available=${avail / 1024 / 1024}MB, required=${minRequiredBytes / 1024 / 1024}MB" }
            failureReason = FailureReason.INSUFFICIENT_STORAGE
            return null
        }

        val file = File(dest, fileName)
        // Any file already at this name failed the cache check, so it is removed before the new
        // download writes there.
        if (file.exists()) file.delete()

        val dlStart = System.currentTimeMillis()
        log(2) { "Download starting in ${dest.absolutePath}: targetName=$fileName, expectedMd5=$expectedMd5, expectedSize=$expectedSize" }

        return try {
            val result = CdnSignedDownloader.download(context, downloadUrl, file, onProgress, true)
            if (result.ok) {
                // A size mismatch is only logged. Only the MD5 check below rejects a download.
                if (expectedSize > 0 && file.length() != expectedSize) {
                    log(3) { "Size mismatch expected=$expectedSize actual=${file.length()}" }
                }
                if (!expectedMd5.isNullOrBlank()) {
                    val mdStart = System.currentTimeMillis()
                    val actual = md5Of(file)
                    val mdElapsed = System.currentTimeMillis() - mdStart
                    // The expected hash is trimmed and compared without regard to case, so
                    // uppercase input with trailing spaces still matches the lowercase hex from
                    // md5Of. On a mismatch the file and its downloader marker are removed.
                    if (!actual.equals(expectedMd5.trim(), ignoreCase = true)) {
                        log(3) { "MD5 mismatch! expected=$expectedMd5, actual=$actual, checkTook=${mdElapsed}ms" }
                        failureReason = FailureReason.MD5_MISMATCH
                        file.delete()
                        CdnSignedDownloader.clearMarker(file)
                        return null
                    } else {
                        log(2) { "MD5 verified in ${mdElapsed}ms: $actual" }
                    }
                }
                file.setReadable(true, false)
                file.setExecutable(true, false)
                // Parses the APK to learn its package name. If parsing fails or gives no name, the
                // file is still returned but is not recorded in apkPathsByPackage.
                val pi = try { context.packageManager.getPackageArchiveInfo(file.absolutePath, 0) } catch (_: Throwable) { null }
                pi?.packageName?.takeIf { it.isNotBlank() }?.let { cacheApkPath(file, it) }

                val dlTotal = System.currentTimeMillis() - dlStart
                log(2) { "APK download fully completed: ${file.absolutePath}, size=${file.length()}, totalElapsed=${dlTotal}ms" }
                onProgress?.invoke(100)
                file
            } else {
                failureReason = FailureReason.NETWORK_ERROR
                log(3) { "CDN download failed code=${result.httpCode} err=${result.error} url=$downloadUrl" }
                null
            }
        } catch (e: Throwable) {
            // Out-of-space errors are recognized only by "ENOSPC" in an IOException message. Every
            // other throwable counts as a network error, and the partial file is deleted in both
            // cases.
            val isEnospc = e is IOException && (e.message?.contains("ENOSPC", ignoreCase = true) == true)
            failureReason = if (isEnospc) FailureReason.INSUFFICIENT_STORAGE else FailureReason.NETWORK_ERROR
            val dlTotal = System.currentTimeMillis() - dlStart
            log(3) { "Download APK failed: $url, took=${dlTotal}ms" }
            try { file.delete() } catch (_: Throwable) {}
            CdnSignedDownloader.clearMarker(file)
            null
        }
    }

    /**
     * Looks in each candidate directory for the name fileNameFor gives. A non-empty file is
     * accepted only if it matches the expected MD5 and size, where those are given, and the first
     * match wins. The MD5 is computed over the whole file before the cheaper size check runs.
     */
    fun findCachedApk(url: String, expectedMd5: String?, expectedSize: Long): File? {
        if (url.isBlank()) return null
        val fileName = fileNameFor(url, expectedMd5)
        for (root in candidateDirs()) {
            val candidate = File(root, fileName)
            if (!candidate.exists() || candidate.length() <= 0) continue
            if (!expectedMd5.isNullOrBlank() && !md5Of(candidate).equals(expectedMd5.trim(), ignoreCase = true)) continue
            if (expectedSize > 0 && candidate.length() != expectedSize) continue
            candidate.setReadable(true, false)
            return candidate
        }
        return null
    }

    /**
     * The LinkedHashSet drops directories returned by more than one lookup and keeps first-seen
     * order: external files and cache directories on all volumes, then the primary external ones,
     * then internal storage. Each lookup is guarded on its own, so one unavailable volume does not
     * hide the others.
     */
    fun candidateDirs(): List<File> {
        val out = LinkedHashSet<File>()
        try { val arr = if (Build.VERSION.SDK_INT >= 19) ContextCompat.getExternalFilesDirs(context, "apk_downloads") else arrayOf(context.getExternalFilesDir("apk_downloads")); for (d in arr) if (d != null) out.add(d) } catch (_: Throwable) {}
        try { val arr = if (Build.VERSION.SDK_INT >= 19) ContextCompat.getExternalCacheDirs(context) else arrayOf(context.externalCacheDir); for (d in arr) if (d != null) out.add(File(d, "apk_downloads")) } catch (_: Throwable) {}
        try { val d = context.getExternalFilesDir("apk_downloads"); if (d != null) out.add(d) } catch (_: Throwable) {}
        try { val d = context.externalCacheDir; if (d != null) out.add(File(d, "apk_downloads")) } catch (_: Throwable) {}
        // The two internal directories are always added, so the list is never empty.
        out.add(File(context.filesDir, "apk_downloads"))
        out.add(File(context.cacheDir, "apk_downloads"))
        return out.toList()
    }

    /**
     * For each existing directory, it first deletes .tmp files older than 30 minutes, then deletes
     * .apk files, oldest first.
     */
    fun trimCache(bytesNeeded: Long) {
        try {
            val now = System.currentTimeMillis()
            for (root in candidateDirs()) {
                if (!root.exists() || !root.isDirectory) continue
                val ownedFiles = root.listFiles() ?: continue
                for (f in ownedFiles) {
                    if (f.name.endsWith(".tmp", ignoreCase = true) && now - f.lastModified() > 1000 * 60 * 30) {
                        f.delete()
                    }
                }
                var avail = availableBytes(root)
                val list = ownedFiles.filter { it.isFile && it.name.endsWith(".apk", ignoreCase = true) }
                    .sortedWith(compareBy { it.lastModified() })
                var used = list.sumOf { it.length() }
                var remaining = list.size
                val threshold = 150L * 1024 * 1024
                for (f in list) {
                    // An APK is deleted while free space is below bytesNeeded, more than three
                    // APKs remain, or their total size exceeds 150 MB. With five 40 MB APKs and
                    // enough space, the two oldest are deleted: three then remain, totalling 120
                    // MB, so the rest stay. A failed delete leaves the counters unchanged.
                    if ((bytesNeeded > 0 && avail < bytesNeeded) || remaining > 3 || used > threshold) {
                        log(2) { "Trimming old cached APK: ${f.name} (${f.length()}B) to free space" }
                        val len = f.length()
                        if (f.delete()) {
                            used -= len
                            remaining--
                            avail = availableBytes(root)
                        }
                    }
                }
            }
        } catch (_: Throwable) {
            log(3) { "Failed to trim APK cache" }
        }
    }

    /**
     * Measures free space on the directory's filesystem, using the parent when the directory does
     * not exist yet. Any failure returns Long.MAX_VALUE, so a location that cannot be measured
     * counts as having room.
     */
    fun availableBytes(dir: File): Long {
        return try {
            var path = dir
            if (!path.exists()) {
                val parent = path.parentFile
                if (parent != null) path = parent
            }
            val stat = StatFs(path.absolutePath)
            // API 18 added the StatFs getters that return long; older releases use the int ones.
            if (Build.VERSION.SDK_INT >= 18) {
                stat.blockSizeLong * stat.availableBlocksLong
            } else {
                @Suppress("DEPRECATION")
                (stat.blockSize.toLong()) * stat.availableBlocks.toLong()
            }
        } catch (_: Throwable) { Long.MAX_VALUE }
    }

    /** Builds the log message only when the priority is enabled; a failing message never breaks the caller. */
    private inline fun log(priority: Int, message: () -> String) {
        if (!Logger.isLoggable(priority)) return
        runCatching(message).getOrElse { "<log message evaluation failed: ${it.message}>" }
    }

    companion object {
        private const val TAG = "ApkDownloadManager"

        /**
         * Picks a stable cache name. A hash-like expected MD5 comes first, then a hash-like file
         * name from the URL path, and otherwise the MD5 of the resolved URL. For example, a
         * 32-character uppercase md5 gives its lowercase form plus ".apk", whatever the URL is.
         */
        fun fileNameFor(url: String, md5: String?): String {
            // The query string and the hashed prefix are removed before the last path segment is
            // taken, so URLs that differ only in those parts map to the same name.
            val resolved = UrlUtils.normalizeUrl(url)
                .substringBefore('?')
                .let(UrlResolver::stripHashedPrefix)
            val raw = resolved.substringAfterLast('/')
            val isHashName = raw.endsWith(".apk", ignoreCase = true) &&
                raw.substringBeforeLast(".apk").let(::isHashStem)
            val md5Name = md5?.trim()?.lowercase(Locale.US)?.takeIf(::isHashStem)
            return when {
                md5Name != null -> "$md5Name.apk"
                isHashName -> raw.lowercase(Locale.US)
                else -> {
                    // Other names are replaced by the MD5 of the resolved URL
                    val md5Raw = try {
                        // If the MD5 digest is unavailable, the raw URL bytes are hex-encoded
                        // instead.
                        val md = MessageDigest.getInstance("MD5")
                        val b = md.digest(resolved.toByteArray())
                        toHex(b)
                    } catch (_: Throwable) { toHex(resolved.toByteArray()) }
                    buildString { append(md5Raw).append(".apk") }
                }
            }
        }

        /**
         * Accepts 32 to 40 ASCII letters or digits, which covers 32-character MD5 and 40-character
         * SHA-1 hex strings.
         */
        private fun isHashStem(name: String): Boolean =
            name.length in 32..40 && name.all { it in '0'..'9' || it in 'a'..'z' || it in 'A'..'Z' }

        /**
         * Shared by all instances: maps a package name to the absolute path of the last verified
         * APK for it. It is a concurrent map because downloads may finish on different threads.
         */
        val apkPathsByPackage = ConcurrentHashMap<String, String>()

        /**
         * Blank names and missing or empty files are ignored. A later download of the same package
         * overwrites the earlier path.
         */
        fun cacheApkPath(file: File, packageName: String) {
            if (packageName.isBlank() || !file.exists() || file.length() <= 0) return
            apkPathsByPackage[packageName.trim()] = file.absolutePath
        }

        /**
         * Streams the file in 64 KB blocks, so large APKs are never loaded whole. Any read or
         * digest failure returns an empty string, which never matches a non-blank expected hash.
         */
        fun md5Of(file: File): String {
            return try {
                val md5 = MessageDigest.getInstance("MD5")
                BufferedInputStream(FileInputStream(file), 64 * 1024).use { ins ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = ins.read(buf)
                        if (n == -1) break
                        md5.update(buf, 0, n)
                    }
                }
                toHex(md5.digest())
            } catch (_: Throwable) { "" }
        }

        fun toHex(bytes: ByteArray): String {
            val sb = StringBuilder(bytes.size * 2)
            for (b in bytes) {
                // Masking with 0xff turns a negative byte such as -1 into 255, printed as "ff", so
                // each byte becomes exactly two lowercase hex digits.
                sb.append(String.format("%02x", b.toInt() and 0xff))
            }
            return sb.toString()
        }
    }
}
