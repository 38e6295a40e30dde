/*
 * Builds and caches the list of launchable apps from PackageManager and a private
 * SharedPreferences file. loadInstalledApps is the full path: it gathers launcher activities,
 * merges them with installed packages, turns each into an AppItem through buildAppItem, sorts the
 * result, stores it in cachedApps and writes a tab-separated snapshot plus per-package title,
 * activity and version keys. loadSnapshot reads that snapshot back before the full load has run.
 * findAppItem answers single-package lookups from cachedApps, packageCache, the stored labels or
 * PackageManager, in that order. Blocked packages and the launcher's own package are dropped on
 * every path.
 */
package app.launcher

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.Intent
import app.cloudpush.NamedThreadFactory
import app.iconloader.IconLoader
import app.numeric.compareNullable
import app.packages.PackageInfoCache
import app.tasks.DispatchTask as CleanupTask
import com.sydavex.launcher.domain.AppItem
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.LazyThreadSafetyMode

class AppRepository(
    private val context: Context,
    val iconLoader: IconLoader,
    initialBlockedPackages: Set<String>
) {
    /**
     * Written by loadInstalledApps and read from other threads; volatile so readers see the newly
     * assigned list. Empty means the full load has not finished yet.
     */
    @Volatile
    internal var cachedApps: List<AppItem> = emptyList()

    /**
     * Stored lowercased with Locale.ROOT, and every check lowercases the package the same way, so
     * matching ignores case.
     */
    @Volatile
    internal var blockedPackages: Set<String> = initialBlockedPackages.map { it.lowercase(Locale.ROOT) }.toSet()

    /**
     * Per-package results of findAppItem, consulted only while cachedApps is still empty.
     */
    internal val packageCache = ConcurrentHashMap<String, AppItem>()
    /**
     * Single worker thread, so the tasks queued by loadInstalledApps run one at a time in
     * submission order.
     */
    private val executor = Executors.newSingleThreadExecutor(NamedThreadFactory(3))

    fun loadSnapshot(): List<AppItem> {
        // Once the full list exists it is returned directly and the stored snapshot is not parsed.
        cachedApps.takeIf { it.isNotEmpty() }?.let { return it }
        val raw = try {
            getLabelPrefs().getString("apps_snapshot_v1", null)
        } catch (_: Throwable) {
            null
        }
        return if (raw.isNullOrBlank()) {
            emptyList()
        } else {
            buildList {
                raw.split('\n').forEach { line ->
                    if (line.isBlank()) return@forEach
                    // Each line holds seven tab-separated fields in the order loadInstalledApps
                    // writes them: package, activity, title, versionCode, system flag,
                    // installTime, versionName.
                    val parts = line.split('\t')
                    // Short or malformed lines are skipped rather than failing the whole snapshot.
                    if (parts.size < 7) return@forEach
                    val pkg = parts[0].trim()
                    if (pkg.isBlank() || pkg == context.packageName) return@forEach
                    val lower = pkg.lowercase(Locale.ROOT)
                    if (blockedPackages.contains(lower)) return@forEach
                    val activity = parts[1].trim().ifBlank { pkg }
                    val title = parts[2].trim().ifBlank { pkg }
                    // Example: the tab-joined line com.a, Main, A, 5, 0, 100, 1.0 yields
                    // versionCode 5, isSystem false and installTime 100; an unparsable number
                    // becomes 0.
                    val versionCode = parts[3].toLongOrNull() ?: 0L
                    val isSystem = parts[4] == "1"
                    val installTime = parts[5].toLongOrNull() ?: 0L
                    val versionName = parts[6]
                    add(
                        AppItem(
                            id = pkg,
                            packageName = pkg,
                            activityName = activity,
                            title = title,
                            versionCode = versionCode,
                            isSystem = isSystem,
                            iconUrl = "",
                            installTime = installTime,
                            versionName = versionName
                        )
                    )
                }
            }
        }
    }

    fun findAppItem(packageName: String): AppItem? {
        if (packageName.isBlank()) return null
        if (blockedPackages.contains(packageName.lowercase(Locale.ROOT))) return null

        val apps = cachedApps
        apps.firstOrNull { it.packageName == packageName }?.let { return it }

        // Once the full list is loaded, a package missing from it is not offered.
        if (apps.isNotEmpty()) return null

        // Reached only before the full list exists; repeat lookups for the same package are
        // answered here.
        packageCache[packageName]?.let { return it }

        val pm = context.packageManager
        // A package that is not installed or cannot be read yields null.
        val pkgInfo = try {
            pm.getPackageInfo(packageName, 0)
        } catch (_: Throwable) {
            return null
        }

        val appInfo = pkgInfo.applicationInfo ?: return null
        // Fast-path from persisted label cache when available.
        val cachedTitle = try { getLabelPrefs().getString("title_" + packageName, null)?.takeIf { it.isNotBlank() } } catch (_: Throwable) { null }
        val cachedActivity = try { getLabelPrefs().getString("activity_" + packageName, null)?.takeIf { it.isNotBlank() } } catch (_: Throwable) { null }
        // Both a stored title and a stored activity are needed to skip label loading and
        // launch-intent resolution; this path does not compare the stored version.
        if (cachedTitle != null && cachedActivity != null) {
            val isSystem = (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
            val versionCode = try { pkgInfo.versionCode.toLong() } catch (_: Throwable) { 0L }
            val installTime = try { pkgInfo.firstInstallTime } catch (_: Throwable) { 0L }
            return AppItem(
                id = packageName,
                packageName = packageName,
                activityName = cachedActivity,
                title = cachedTitle,
                versionCode = versionCode,
                isSystem = isSystem,
                iconUrl = "",
                installTime = installTime,
                versionName = pkgInfo.versionName ?: ""
            ).also { packageCache[packageName] = it }
        }

        // Passing null launchActivities makes buildAppItem resolve the launch activity through
        // PackageInfoCache.getLaunchIntent.
        val item = buildAppItem(pm, pkgInfo, appInfo, launchActivities = null)
        if (item != null) {
            packageCache[packageName] = item
            // Stores title and activity so the fast path above serves the next lookup; a failed
            // write still returns the item.
            try {
                getLabelPrefs()
                    .edit()
                    .putString("title_" + item.packageName, item.title)
                    .putString("activity_" + item.packageName, item.activityName)
                    .apply()
            } catch (_: Throwable) {
            }
            return item
        }
        return null
    }

    @JvmName("readLabelPrefs")
    private fun getLabelPrefs(): SharedPreferences {
        return labelPrefs
    }

    /**
     * Opened once, on first use, even when several threads call getLabelPrefs at the same time.
     */
    private val labelPrefs: SharedPreferences by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        context.getSharedPreferences("xile_app_label_cache", Context.MODE_PRIVATE)
    }

    fun loadInstalledApps(): List<AppItem> {
        val pm = context.packageManager

        val launchActivities = LinkedHashMap<String, String>()
        // LAUNCHER is queried before LEANBACK_LAUNCHER and the first activity seen for a package
        // is kept, so a package offering both keeps its LAUNCHER activity.
        val categories = arrayOf(Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_LEANBACK_LAUNCHER)
        for (category in categories) {
            val mainIntent = Intent(Intent.ACTION_MAIN).addCategory(category)
            // A failing query counts as no results, so the other category still contributes.
            val launchResolves = try {
                pm.queryIntentActivities(mainIntent, 0)
            } catch (_: Throwable) {
                emptyList()
            }

            for (resolve in launchResolves) {
                val activity = resolve.activityInfo ?: continue
                val pkg = activity.packageName?.takeIf { it.isNotBlank() } ?: continue
                if (launchActivities.containsKey(pkg)) continue
                val activityName = activity.name?.takeIf { it.isNotBlank() } ?: pkg
                launchActivities[pkg] = activityName
            }
        }

        val launchPackages = launchActivities.keys

        // Use installed packages as the primary source, and supplement with direct getPackageInfo
        // lookups for any packages that declare a launcher activity but are missing from the list.
        val installedPackages = try {
            pm.getInstalledPackages(0)
        } catch (_: Throwable) {
            emptyList()
        }
        val installedSet = installedPackages.mapNotNullTo(HashSet(installedPackages.size * 2)) { it.packageName }

        val extraPackageInfos = ArrayList<PackageInfo>()
        for (pkg in launchPackages) {
            // add returns false for packages already in the installed list, so only launcher
            // packages missing from it are looked up directly; lookups that throw are dropped.
            if (!installedSet.add(pkg)) continue
            try {
                extraPackageInfos.add(pm.getPackageInfo(pkg, 0))
            } catch (_: Throwable) {
            }
        }

        val packageInfos = if (extraPackageInfos.isNotEmpty()) {
            installedPackages + extraPackageInfos
        } else {
            installedPackages
        }

        // Prime the shared PackageInfo cache.
        val cache = PackageInfoCache.cache
        // Each primed entry is stored with the identity hash of this PackageManager instance.
        val pmId = System.identityHashCode(pm)
        for (pkgInfo in packageInfos) {
            val pkgName = pkgInfo.packageName?.takeIf { it.isNotBlank() } ?: continue
            cache[pkgName] = PackageInfoCache.PackageCacheEntry(pkgInfo, pmId)
        }

        // With a non-empty launcher map, buildAppItem drops packages that have no launcher
        // activity; if both queries came back empty, each package resolves its own launch intent
        // instead. distinctBy keeps the first item per package name, so an installed-list entry
        // wins over a later extra lookup.
        val appInfos = packageInfos.mapNotNull { pkgInfo ->
            val appInfo = pkgInfo.applicationInfo ?: return@mapNotNull null
            val item = buildAppItem(pm, pkgInfo, appInfo, launchActivities) ?: return@mapNotNull null
            item to appInfo
        }.distinctBy { it.first.packageName }

        // SystemFirstComparator is wrapped inside LabelOrderComparator, so the system flag decides
        // first and titles only break ties.
        val comparator: Comparator<AppItem> = LabelOrderComparator(SystemFirstComparator())
        val apps = appInfos
            .map { it.first }
            .sortedWith(comparator)

        // Published before persisting, so readers get the new list even if the preference writes
        // fail.
        cachedApps = apps

        // Persist a compact snapshot and the label cache.
        try {
            val prefs = getLabelPrefs()
            // One editor holds every key; apply updates the in-memory preferences at once and
            // writes to disk in the background.
            prefs.edit().apply {
                apps.forEach {
                    putString("title_" + it.packageName, it.title)
                    putString("activity_" + it.packageName, it.activityName)
                    // The stored versionCode lets buildAppItem reuse a title only while the app
                    // version is unchanged.
                    putLong("version_" + it.packageName, it.versionCode)
                }

                // Capacity is a rough estimate of 64 characters per app.
                val sb = StringBuilder(apps.size * 64)
                apps.forEach { app ->
                    sb.append(app.packageName)
                    sb.append('\t')
                    sb.append(app.activityName)
                    sb.append('\t')
                    // Tabs and line breaks in the title become spaces so each app stays one
                    // seven-field line for loadSnapshot.
                    sb.append(app.title.replace('\t', ' ').replace('\n', ' ').replace('\r', ' '))
                    sb.append('\t')
                    sb.append(app.versionCode)
                    sb.append('\t')
                    sb.append(if (app.isSystem) '1' else '0')
                    sb.append('\t')
                    sb.append(app.installTime)
                    sb.append('\t')
                    sb.append(app.versionName.replace('\t', ' ').replace('\n', ' ').replace('\r', ' '))
                    sb.append('\n')
                }
                putString("apps_snapshot_v1", sb.toString())
            }.apply()
        } catch (_: Throwable) {
        }

        // The task gets its own copy of the item and ApplicationInfo pairs rather than sharing the
        // list.
        executor.execute(CleanupTask(ArrayList(appInfos), this, pm, 5))

        return apps
    }

    private fun buildAppItem(
        pm: PackageManager,
        pkgInfo: PackageInfo,
        appInfo: ApplicationInfo,
        launchActivities: Map<String, String>?
    ): AppItem? {
        val pkg = pkgInfo.packageName?.takeIf { it.isNotBlank() } ?: return null
        if (pkg == context.packageName) return null
        // Returns null for a blank name, the launcher's own package or a blocked package.
        if (blockedPackages.contains(pkg.lowercase(Locale.ROOT))) return null

        val activityName = if (launchActivities.isNullOrEmpty()) {
            // Without a launcher map, resolve the launch activity per package.
            val launchIntent = PackageInfoCache.getLaunchIntent(pm, pkg) ?: return null
            launchIntent.component?.className ?: pkg
        } else {
            // A package absent from a non-empty launcher map is not offered.
            launchActivities[pkg] ?: return null
        }
        val versionCode = try {
            @Suppress("DEPRECATION")
            pkgInfo.versionCode.toLong()
        } catch (_: Throwable) {
            0L
        }

        val cachedTitle = try {
            val prefs = getLabelPrefs()
            val cachedVersion = prefs.getLong("version_" + pkg, -1L)
            // A missing key reads as -1, and any stored value differing from the current
            // versionCode, say stored 12 against current 13, makes the title come from loadLabel.
            if (cachedVersion == versionCode) {
                prefs.getString("title_" + pkg, null)?.takeIf { it.isNotBlank() }
            } else {
                null
            }
        } catch (_: Throwable) {
            null
        }

        val title = cachedTitle ?: run {
            val resolvedLabel = appInfo.loadLabel(pm)?.toString()?.trim().orEmpty()
            // A blank label falls back to the package name.
            if (resolvedLabel.isBlank()) pkg else resolvedLabel
        }
        val isSystem = (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0

        val installTime = try {
            pkgInfo.firstInstallTime
        } catch (_: Throwable) {
            0L
        }

        val versionName = pkgInfo.versionName ?: ""

        return AppItem(
            id = pkg,
            packageName = pkg,
            activityName = activityName,
            title = title,
            versionCode = versionCode,
            isSystem = isSystem,
            iconUrl = "",
            installTime = installTime,
            versionName = versionName
        )
    }

    private class SystemFirstComparator : Comparator<AppItem> {
        override fun compare(a: AppItem, b: AppItem): Int {
            // System apps map to 1 and others to 0 before compareNullable decides their order.
            return compareNullable(if (a.isSystem) 1 else 0, if (b.isSystem) 1 else 0)
        }
    }

    private class LabelOrderComparator(private val systemFirst: SystemFirstComparator) : Comparator<AppItem> {
        override fun compare(a: AppItem, b: AppItem): Int {
            val byStatus = systemFirst.compare(a, b)
            if (byStatus != 0) return byStatus
            // Ties on the system flag fall to title order, lowercased in the default locale.
            return compareNullable(a.title.lowercase(Locale.getDefault()), b.title.lowercase(Locale.getDefault()))
        }
    }
}
