/*
 * Memoizes PackageManager.getPackageInfo results per trimmed package name in a process-wide
 * concurrent map. Each entry records the identity hash of the PackageManager it came from. An
 * entry is reused only when the current context supplies a manager with the same identity hash;
 * otherwise the info is fetched again and the entry is overwritten. Negative results are cached
 * too, so a missing package stays missing until invalidate runs or the manager changes.
 * getLaunchIntent does not use the cache and falls back from the normal launch intent to leanback
 * launch activities.
 */
package app.packages

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.util.concurrent.ConcurrentHashMap

object PackageInfoCache {
    val cache = ConcurrentHashMap<String, PackageCacheEntry>()

    fun isPackageInstalled(context: Context, packageName: String): Boolean {
        return getCachedPackageInfo(context, packageName) != null
    }

    fun getCachedPackageInfo(context: Context, packageName: String): PackageInfo? {
        val normalized = packageName.trim()
        if (normalized.isBlank()) {
            return null
        }
        val pm = try { context.packageManager ?: return null } catch (_: Throwable) { return null }
        val identityHash = System.identityHashCode(pm)
        val entry = cache[normalized]
        if (entry != null && entry.identityHash == identityHash) {
            return entry.packageInfo
        }
        // Any failure, not only a missing package, is treated as not installed and cached as null.
        val pi = try { pm.getPackageInfo(normalized, 0) } catch (_: Throwable) { null }
        cache[normalized] = PackageCacheEntry(pi, identityHash)
        return pi
    }

    fun getVersionCode(context: Context, packageName: String): Long? {
        val pi = getCachedPackageInfo(context, packageName) ?: return null
        return try {
            if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else pi.versionCode.toLong()
        } catch (_: Throwable) {
            null
        }
    }

    fun getVersionName(context: Context, packageName: String): String? {
        return getCachedPackageInfo(context, packageName)?.versionName
    }

    fun getLaunchIntent(pm: PackageManager, packageName: String): Intent? {
        if (packageName.isBlank()) {
            return null
        }
        val direct = try { pm.getLaunchIntentForPackage(packageName) } catch (_: Throwable) { null }
        if (direct != null) return direct
        if (Build.VERSION.SDK_INT >= 21) {
            val leanback = try { pm.getLeanbackLaunchIntentForPackage(packageName) } catch (_: Throwable) { null }
            if (leanback != null) return leanback
        }
        // As a last resort, this resolves an ACTION_MAIN activity in the leanback launcher
        // category inside the package, then builds an explicit intent that starts it in a new
        // task.
        val query = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage(packageName)
        val info = (try { pm.resolveActivity(query, 0) } catch (_: Throwable) { null }) ?: return null
        val activity = info.activityInfo ?: return null
        return Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
            component = ComponentName(activity.packageName, activity.name)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        }
    }

    class PackageCacheEntry(val packageInfo: PackageInfo?, val identityHash: Int)

    /**
     * A null or blank name clears every entry. Otherwise only the trimmed name is removed, which
     * matches how keys are stored.
     */
    fun invalidate(packageName: String?) {
        if (packageName.isNullOrBlank()) {
            cache.clear()
        } else {
            cache.remove(packageName.trim())
        }
    }
}
