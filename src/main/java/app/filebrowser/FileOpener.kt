/*
 * Opens files from the file browser in other apps by building ACTION_VIEW intents, picking a
 * handler by category or extension. openByCategory is the entry point. APKs go to the package
 * installer. Media goes to caller callbacks first, then to openWithPreferredPlayer or
 * openWithChooser. Documents pass through tryOpenDocument, which probes for a handler before
 * calling openWithChooser. Every launch path builds its Uri the same way: FileProvider.getUriForFile with the
 * packageName + ".fileProvider" authority on API 24 and later, and a file Uri before that.
 */
package app.filebrowser

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.core.content.FileProvider
import app.boot.ExitGuard
import app.cloudpush.FileUtils
import app.launcher.DesktopConfigStore
import app.storage.model.FileModel
import com.sydavex.launcher.platform.boot.ExitReason
import com.sydavex.launcher.ui.tools.filemanager.model.FileCategory
import java.io.File

/**
 * 文件打开工具，提供调用系统/第三方应用打开文件的 API。
 */
object FileOpener {

    /**
     * True on API 21 and later. The PDF and text branches of openByCategory use it to choose
     * between in-app callbacks and a "not supported" toast; for example, API 19 gives false and
     * those files are refused.
     */
    fun isLollipopOrLater(): Boolean = Build.VERSION.SDK_INT >= 21

    /**
     * 先探测是否有其他应用能打开该文档，有则打开，否则提示。
     */
    fun tryOpenDocument(context: Context, file: File, mimeType: String, customFileOpener: ((File, String) -> Unit)?): Boolean {
        // 先探测系统中是否有本应用以外的应用能处理此文件
        val canOpen = runCatching {
            // The probe intent is only queried, never started. Any exception while building the
            // Uri or querying becomes false through getOrDefault, so a failure here shows the
            // unsupported toast.
            val probe = Intent(Intent.ACTION_VIEW)
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FileProvider.getUriForFile(context, context.packageName + ".fileProvider", file)
            } else {
                Uri.fromFile(file)
            }
            probe.setDataAndType(uri, mimeType)
            probe.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Activities from this app's own package are ignored, so a handler that exists only
            // inside this app counts as no handler.
            context.packageManager.queryIntentActivities(probe, 0)
                .any { it.activityInfo?.packageName != context.packageName }
        }.getOrDefault(false)

        // Returns true as soon as openWithChooser is called, although that call can still fail and
        // only show a toast. openByCategory passes this boolean back to its caller.
        return if (canOpen) {
            openWithChooser(context, file, mimeType, customFileOpener)
            true
        } else {
            Toast.makeText(context, "暂不支持打开文档，请前往应用中心下载", Toast.LENGTH_SHORT).show()
            false
        }
    }

    /**
     * 用外部应用打开文件，直接启动失败时改用选择器让用户选择应用。
     */
    fun openWithChooser(context: Context, file: File, mimeType: String, customFileOpener: ((File, String) -> Unit)?) {
        // The exit is recorded before the custom opener check, so it is recorded whether the file
        // opens in-app or externally, and even if the later launch fails.
        ExitGuard.ExitGuardHolder.get().recordExit(ExitReason.FILE_MANAGER, mimeType)
        // A custom opener takes over completely: no Uri is built and no activity query is made.
        if (customFileOpener != null) {
            customFileOpener.invoke(file, mimeType)
            return
        }
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(context, context.packageName + ".fileProvider", file)
        } else {
            Uri.fromFile(file)
        }
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mimeType)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // NEW_TASK lets startActivity work when context is not an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        val resolveInfos = context.packageManager.queryIntentActivities(intent, 0)
        if (resolveInfos.isEmpty()) {
            // The first matching branch wins, so html is tested before the office keywords. For
            // example, the .docx MIME type contains "word" and gets the Word hint, the .xlsx type
            // matches "sheet", and "video/mp4" gets the video player hint.
            val typeDesc = when {
                mimeType.startsWith("video/") -> "视频播放器 (如系统自带播放器 / VLC / Kodi 等)"
                mimeType.startsWith("audio/") -> "音乐播放器"
                mimeType == "text/html" || mimeType.contains("html") -> "网页浏览器 (如电视浏览器 / Chrome / 夸克等)"
                mimeType.contains("word") || mimeType.contains("msword") -> "Word 文档阅读软件 (如 WPS Office)"
                mimeType.contains("excel") || mimeType.contains("sheet") -> "Excel 表格处理软件 (如 WPS Office)"
                mimeType.contains("powerpoint") || mimeType.contains("presentation") -> "PPT 幻灯片软件 (如 WPS Office)"
                else -> "相应格式的处理应用"
            }
            Toast.makeText(context, "未检测到支持打开该文件的应用，请先在电视上安装 $typeDesc", Toast.LENGTH_LONG).show()
            return
        }

        // If the direct start throws, the same intent is wrapped in a chooser, which gets NEW_TASK
        // and read permission again. A second failure only shows a toast with the exception
        // message.
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            try {
                val chooser = Intent.createChooser(intent, "选择打开应用").apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                context.startActivity(chooser)
            } catch (e2: Exception) {
                Toast.makeText(context, "未能唤起本地应用: ${e2.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * 适配优先播放器。
     * 如果是视频，且存在用户设置的默认播放器包名（或"内置播放器"），则启动对应的播放器。
     */
    fun openWithPreferredPlayer(
        context: Context,
        file: File,
        isVideo: Boolean,
        configStore: DesktopConfigStore?,
        customFileOpener: ((File, String) -> Unit)?
    ) {
        // The MIME type comes from FileTypeUtils with the isVideo hint. The audio path from
        // openByCategory passes false here as well.
        val mimeType = FileTypeUtils.getMimeType(file, isVideo)

        if (isVideo) {
            // The file_default_video_player preference holds either a package name or "builtin". A
            // null configStore or launcherPrefs means there is no preference.
            val preferredPlayerPkg = configStore?.launcherPrefs?.getString("file_default_video_player", null)
            if (!preferredPlayerPkg.isNullOrBlank()) {
                // "builtin" skips openWithPackage and falls through to the shared handling below.
                if (preferredPlayerPkg == "builtin") {
                    // 内置播放器不是外部包，交由下方的 customFileOpener 或选择器处理
                } else {
                    // 强制指定包名启动外部播放器
                    val success = openWithPackage(context, file, mimeType, preferredPlayerPkg)
                    // On failure the stored preference is cleared through
                    // setDefaultVideoPlayer(null), so the next video goes straight to the fallback
                    // instead of retrying a package that failed.
                    if (success) return
                    
                    // 如果指定的播放器打开失败（例如被卸载掉或不支持），则重置默认播放器
                    configStore?.setDefaultVideoPlayer(null)
                }
            }
            
            // 没有可用的默认播放器时，交由 customFileOpener 或系统选择器处理
            if (customFileOpener != null) {
                customFileOpener.invoke(file, mimeType)
            } else {
                // customFileOpener is null in this branch, so openWithChooser always does the
                // external launch.
                openWithChooser(context, file, mimeType, customFileOpener)
            }
        } else {
            // Non-video files ignore the preferred player setting entirely.
            openWithChooser(context, file, mimeType, customFileOpener)
        }
    }

    /**
     * 强制通过指定外部应用（绕过系统的“默认应用”选择逻辑和 ChooserDialog）来强行启动播放器面板。
     */
    fun openWithPackage(context: Context, file: File, mimeType: String, packageName: String): Boolean {
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(context, "${context.packageName}.fileProvider", file)
        } else {
            Uri.fromFile(file)
        }
        
        // 授权给外部包
        try {
            // Grants read access on the Uri to the target package. Any error here is swallowed so
            // the launch attempts below still run.
            context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (e: Throwable) { }

        // Makes up to three attempts, returning true once a startActivity call does not throw:
        // first the exact MIME type, then a wildcard type, then the package's launch intent.
        return try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mimeType)
                // 指定该包处理
                setPackage(packageName)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // The exit is recorded only before the first attempt, not again for the fallbacks.
            ExitGuard.ExitGuardHolder.get().recordExit(ExitReason.FILE_MANAGER, mimeType)
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            // 该包不接收精确的 MIME 类型时，改用通配的 MIME 类型再试
            try {
                val genericMime = if (mimeType.startsWith("video/")) "video/*" else if (mimeType.startsWith("audio/")) "audio/*" else if (mimeType.startsWith("image/")) "image/*" else "*/*"
                val fallbackIntent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, genericMime)
                    setPackage(packageName)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(fallbackIntent)
                true
            } catch (e2: Exception) {
                // 尝试获取默认 Launch Intent 打开
                try {
                    // As a last resort, the package's launcher entry is started with the file and
                    // exact MIME type attached. Returns false when the package has no launch
                    // intent, for example when it is not installed, or when the start throws.
                    val launchIntent = context.packageManager.getLaunchIntentForPackage(packageName)
                    if (launchIntent != null) {
                        launchIntent.setDataAndType(uri, mimeType)
                        launchIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(launchIntent)
                        true
                    } else {
                        false
                    }
                } catch (e3: Exception) {
                    false
                }
            }
        }
    }

    /**
     * 修复 APK 文件名：清理后的名称与原名不同且以 .apk 结尾时，将文件重命名为清理后的名称。
     */
    fun fixApkExtension(file: File): File {
        val originalName = file.name
        val cleanedName = FileUtils.stripApkVersion(originalName)
        // Nothing changes when stripping leaves the name the same or the result no longer ends in
        // .apk (case-insensitive); the original file is returned.
        if (cleanedName == originalName || !cleanedName.endsWith(".apk", ignoreCase = true)) {
            return file
        }

        // A file with no parent directory is returned unchanged.
        val dir = file.parentFile ?: return file
        val newFile = File(dir, cleanedName)
        if (newFile.absolutePath == file.absolutePath) return file

        // 避免重命名冲突: an existing file at the cleaned name is kept, and the original file is
        // opened under its own name.
        if (newFile.exists()) return file

        val renamed = file.renameTo(newFile)
        // renameTo can fail, for example across file systems, so the fallback copies the file and
        // then deletes the source. The copy counts only if it ran without an exception and the new
        // file exists; otherwise the original file is returned.
        if (!renamed) {
            // 如果 renameTo 失败，尝试拷贝并删除原文件
            val success = runCatching {
                file.copyTo(newFile, true)
                file.delete()
            }
            if (success.isFailure || !newFile.exists()) return file
        }
        // Callers must use the returned file, because the original path may no longer exist after
        // a rename.
        return newFile
    }

    /**
     * 根据文件分类和类型调用合适的打开方式。
     */
    fun openByCategory(
        context: Context,
        file: File,
        category: FileCategory,
        configStore: DesktopConfigStore?,
        onVideoFileSelected: ((FileModel) -> Unit)?,
        onPictureFileSelected: ((FileModel) -> Unit)?,
        onAudioFileSelected: ((FileModel) -> Unit)?,
        onPdfFileSelected: ((File) -> Unit)?,
        onTextFileSelected: ((File) -> Unit)?,
        customFileOpener: ((File, String) -> Unit)?
    ): Boolean {
        // The name used for extension matching is passed through FileUtils.stripApkVersion and
        // lowercased, so "X.PDF" matches ".pdf".
        val fileName = FileUtils.stripApkVersion(file.name).lowercase()
        // Branches are tested in order: APK by category or extension first, then the VIDEO, AUDIO
        // and PICTURE categories, and only then extensions. A categorized media file therefore
        // never reaches the document branches.
        when {
            category == FileCategory.APK || fileName.endsWith(".apk") -> {
                ExitGuard.ExitGuardHolder.get().recordExit(ExitReason.APP_LAUNCH, "package-archive")
                try {
                    // 1. 修复 APK 文件名
                    val validApk = fixApkExtension(file)
                    
                    val intent = Intent(Intent.ACTION_VIEW)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // 获取兼容 Android 7.0+ 的 Content URI
                        val uri = FileProvider.getUriForFile(
                            context,
                            "${context.packageName}.fileProvider",
                            validApk
                        )
                        intent.setDataAndType(uri, "application/vnd.android.package-archive")
                        // 授予临时 URI 读取权限，防止安装器进程无法读取
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    } else {
                        intent.setDataAndType(Uri.fromFile(validApk), "application/vnd.android.package-archive")
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    // The toast appears only after startActivity returns. Failures are caught and
                    // shown in a toast, and the method still returns true.
                    Toast.makeText(context, "正在唤起系统软件包安装程序...", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    Toast.makeText(context, "未能唤起安装器: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
            category == FileCategory.VIDEO -> {
                if (onVideoFileSelected != null) {
                    // The FileModel is built from the file's name, length, lastModified and the
                    // VIDEO icon from FileTypeUtils.
                    onVideoFileSelected.invoke(FileModel(file, file.name, false, false, file.length(), file.lastModified(), FileTypeUtils.getFileIconRes(file, FileCategory.VIDEO), FileCategory.VIDEO))
                } else {
                    openWithPreferredPlayer(context, file, true, configStore, customFileOpener)
                }
            }
            category == FileCategory.AUDIO -> {
                if (onAudioFileSelected != null) {
                    onAudioFileSelected.invoke(FileModel(file, file.name, false, false, file.length(), file.lastModified(), FileTypeUtils.getFileIconRes(file, FileCategory.AUDIO), FileCategory.AUDIO))
                } else {
                    openWithPreferredPlayer(context, file, false, configStore, customFileOpener)
                }
            }
            category == FileCategory.PICTURE -> {
                val picModel = FileModel(file, file.name, false, false, file.length(), file.lastModified(), FileTypeUtils.getFileIconRes(file, FileCategory.PICTURE), FileCategory.PICTURE)
                if (onPictureFileSelected != null) {
                    onPictureFileSelected.invoke(picModel)
                } else {
                    openWithChooser(context, file, "image/*", customFileOpener)
                }
            }
            fileName.endsWith(".pdf") -> {
                // Below API 21 the file is refused even when a callback is present. On API 21 and
                // later with no callback, it goes through tryOpenDocument as application/pdf.
                if (onPdfFileSelected != null && isLollipopOrLater()) {
                    onPdfFileSelected.invoke(file)
                } else if (!isLollipopOrLater()) {
                    Toast.makeText(context, "暂不支持打开文档，请前往应用中心下载", Toast.LENGTH_SHORT).show()
                    return false
                } else {
                    return tryOpenDocument(context, file, "application/pdf", customFileOpener)
                }
            }
            fileName.endsWith(".txt") || fileName.endsWith(".log") || fileName.endsWith(".json") ||
            fileName.endsWith(".xml") || fileName.endsWith(".md") -> {
                // Text files follow the same rules as PDF but are probed as text/plain, so .json,
                // .xml and .md all look for a plain-text handler.
                if (onTextFileSelected != null && isLollipopOrLater()) {
                    onTextFileSelected.invoke(file)
                } else if (!isLollipopOrLater()) {
                    Toast.makeText(context, "暂不支持打开文档，请前往应用中心下载", Toast.LENGTH_SHORT).show()
                    return false
                } else {
                    return tryOpenDocument(context, file, "text/plain", customFileOpener)
                }
            }
            // Each office extension maps to a fixed MIME type and returns whether a handler was
            // found. ".docx" does not match ".doc" because endsWith compares the whole suffix.
            fileName.endsWith(".doc") -> return tryOpenDocument(context, file, "application/msword", customFileOpener)
            fileName.endsWith(".docx") -> return tryOpenDocument(context, file, "application/vnd.openxmlformats-officedocument.wordprocessingml.document", customFileOpener)
            fileName.endsWith(".xls") -> return tryOpenDocument(context, file, "application/vnd.ms-excel", customFileOpener)
            fileName.endsWith(".xlsx") -> return tryOpenDocument(context, file, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", customFileOpener)
            fileName.endsWith(".ppt") -> return tryOpenDocument(context, file, "application/vnd.ms-powerpoint", customFileOpener)
            fileName.endsWith(".pptx") -> return tryOpenDocument(context, file, "application/vnd.openxmlformats-officedocument.presentationml.presentation", customFileOpener)
            else -> {
                // Unknown extensions show a toast and return false. Every branch that falls out of
                // the when returns true.
                Toast.makeText(context, "暂不支持打开此格式文件", Toast.LENGTH_SHORT).show()
                return false
            }
        }
        return true
    }
}
