/*
 * Wraps PackageManager queries about APK files on disk and about installed packages, and hands
 * installs to a single background thread. Version codes come from longVersionCode on API 28 and up
 * and from the int versionCode below that. Most lookups turn failures into null or false instead
 * of throwing. installApk queues an InstallTask that receives this helper and the callback, and
 * postResult wraps a callback so that it runs on the main thread.
 */
package app.packages

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.boot.InstallTask
import app.launcher.callbacks.DeferredLauncherTask
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PackageHelper(val context: Context) {
    /**
     * A single thread means queued installs run one at a time, in the order they were submitted.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    val mainHandler = Handler(Looper.getMainLooper())

    fun getApkPackageName(filePath: String): String? {
        return runCatching {
            // A blank or whitespace-only package name comes back as null, the same result as an
            // unreadable archive.
            getArchiveInfo(filePath)?.packageName?.trim()?.takeIf { it.isNotBlank() }
        }.getOrNull()
    }

    fun getApkVersionCode(filePath: String): Long? {
        return runCatching {
            val info = getArchiveInfo(filePath) ?: return@runCatching null
            if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
        }.getOrNull()
    }

    fun getInstalledVersionCode(packageName: String): Long? {
        return try {
            // The name is trimmed first. A package that is not installed yields null, while any
            // other exception propagates to the caller.
            val info = context.packageManager.getPackageInfo(packageName.trim(), 0)
            if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }
    }

    fun getArchiveInfo(filePath: String): PackageInfo? {
        return runCatching {
            val flags = 0
            val info = context.packageManager.getPackageArchiveInfo(filePath, flags)
            // Both source paths on the returned info are set to the archive path; the safe calls
            // skip this when the archive or its applicationInfo is null.
            info?.applicationInfo?.sourceDir = filePath
            info?.applicationInfo?.publicSourceDir = filePath
            info
        }.getOrNull()
    }

    fun installApk(filePath: String, retries: Int, delayMs: Long, onResult: (Boolean, String) -> Unit) {
        executor.execute(InstallTask(filePath, this, onResult, retries, delayMs))
    }

    fun isInstalled(packageName: String): Boolean {
        return try {
            context.packageManager.getPackageInfo(packageName.trim(), 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * A package that is not installed gives false; for example, installed code 120 with minVersion
     * 100 gives true.
     */
    fun isInstalledAtLeast(minVersion: Long, packageName: String): Boolean {
        val installed = getInstalledVersionCode(packageName) ?: return false
        return installed >= minVersion
    }

    /** True when the installed version is at least the APK's version code, or [minVersion] when the APK reports none. */
    fun isApkNewer(minVersion: Long, filePath: String): Boolean {
        // Any exception, including NameNotFoundException for a package that is not installed, ends
        // in false through getOrDefault.
        return runCatching {
            val pm = context.packageManager
            val archive = pm.getPackageArchiveInfo(filePath, 0) ?: return false
            val pkg = archive.packageName?.trim().orEmpty()
            if (pkg.isBlank()) return false
            val installed = pm.getPackageInfo(pkg, 0) ?: return false
            val installedCode = if (Build.VERSION.SDK_INT >= 28) installed.longVersionCode else installed.versionCode.toLong()
            val archiveCode = if (Build.VERSION.SDK_INT >= 28) archive.longVersionCode else archive.versionCode.toLong()
            // Example: an APK code of 0 with minVersion 50 compares against 50, so an installed
            // code of 60 returns true; an APK code of 70 would make it false.
            val target = if (archiveCode > 0L) archiveCode else minVersion
            installedCode >= target
        }.getOrDefault(false)
    }

    fun isOwnPackage(packageName: String): Boolean {
        val normalized = packageName.trim()
        // The name is trimmed, then compared with this app's own package name and with one fixed
        // package name.
        return normalized == context.packageName || normalized == "com.sydavex.launcher"
    }

    fun postResult(callback: (Boolean, String) -> Unit, success: Boolean, message: String) {
        // The callback, message and success flag are wrapped in a task posted to the main looper,
        // so the callback runs on the main thread whichever thread calls this.
        mainHandler.post(DeferredLauncherTask(1, callback, message, success))
    }
}
