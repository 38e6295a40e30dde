/*
 * Holds cleaner settings and the shared rules for what may be stopped. The data class carries the
 * toggles, idle wait, memory threshold and whitelist. Its companion expands a raw whitelist with
 * matching installed and cached apps and matches a package against such a list. It also judges
 * killability from ApplicationInfo flags and collects packages that are always exempt (this app,
 * home, top task). MemoryReleaser relies on these rules.
 */
package app.memory

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.sydavex.launcher.domain.AppItem

data class CleanerPolicy(
    val enabled: Boolean = false,
    val cleanOnIdle: Boolean = true,
    val idleWaitMinutes: Int = 15,
    val cleanOnAppExit: Boolean = true,
    val cleanOnThreshold: Boolean = true,
    val memoryThreshold: Int = 85,
    val whiteList: List<String> = DEFAULT_WHITELIST,
    val version: Long = 0L
) {
    companion object {
        val DEFAULT_WHITELIST = listOf(
            // Launcher自身
            "com.sydavex.launcher",
            "com.hpplay.happycast",

            "com.google.android.inputmethod.pinyin" // 谷歌输入法

        )

        /**
         * Result keeps insertion order: trimmed user entries, then DEFAULT_WHITELIST, then base
         * names with any ':process' suffix cut off. An app joins when a keyword equals its package
         * or its label, ignoring case, or when a keyword of two or more characters and the label
         * contain one another. For each app that joins, its package, its lowercased package and
         * its label are all added.
         */
        fun buildWhitelist(
            rawWhitelist: Set<String>,
            packageManager: PackageManager?,
            cachedApps: List<AppItem>
        ): LinkedHashSet<String> {
            val normalizedBase = rawWhitelist.map { it.trim() }.filter { it.isNotEmpty() }
            val result = LinkedHashSet<String>(normalizedBase)
            result.addAll(CleanerPolicy.DEFAULT_WHITELIST)
            result.addAll(result.map { it.substringBefore(':') }.filter { it.isNotEmpty() })

            // 基于缓存应用的标题与包名匹配
            cachedApps.forEach { item ->
                val label = item.title.trim()
                val pkg = item.packageName.trim()
                // result grows while apps are scanned, so a label added for one app can match
                // later apps; e.g. keyword 'Music' admits label 'Music Player', which then also
                // admits label 'Player'.
                if (result.any { keyword ->
                        keyword.equals(pkg, ignoreCase = true) ||
                            (label.isNotEmpty() && (keyword.equals(label, ignoreCase = true) ||
                                (keyword.length >= 2 && (label.contains(keyword, ignoreCase = true) || keyword.contains(label, ignoreCase = true)))))
                    }) {
                    result.add(pkg)
                    result.add(pkg.lowercase())
                    if (label.isNotEmpty()) result.add(label)
                }
            }

            // 基于已安装应用标签匹配
            packageManager?.let { pm ->
                runCatching {
                    val apps = pm.getInstalledApplications(0)
                    for (info in apps) {
                        val pkg = info.packageName.trim()
                        val label = pm.getApplicationLabel(info).toString().trim()
                        if (result.any { keyword ->
                                keyword.equals(pkg, ignoreCase = true) ||
                                    (label.isNotEmpty() && (keyword.equals(label, ignoreCase = true) ||
                                        (keyword.length >= 2 && (label.contains(keyword, ignoreCase = true) || keyword.contains(label, ignoreCase = true)))))
                            }) {
                            result.add(pkg)
                            result.add(pkg.lowercase())
                            if (label.isNotEmpty()) result.add(label)
                        }
                    }
                }
            }

            return result
        }

        /**
         * Disabled and persistent apps are never killable; a system app becomes killable only once
         * updated, and every non-system app is killable.
         */
        fun isKillableApp(info: ApplicationInfo): Boolean {
            if (!info.enabled) return false
            val flags = info.flags
            if (flags and ApplicationInfo.FLAG_PERSISTENT != 0) return false
            val isSystem = flags and ApplicationInfo.FLAG_SYSTEM != 0
            val isUpdatedSystem = flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP != 0
            return !(isSystem && !isUpdatedSystem)
        }

        /**
         * Package rules compare base names before ':' and process forms, so rule 'com.a.b' matches
         * 'com.a.b:remote' and the reverse. Label rules need a non-blank label and match by
         * equality or, for tokens of two or more characters, by containment either way; e.g. token
         * 'Mail' matches label 'Gmail'.
         */
        fun isWhitelisted(pkg: String, label: String?, whitelist: Set<String>): Boolean {
            val trimmed = pkg.trim()
            if (trimmed.isEmpty()) return false
            val baseName = trimmed.substringBefore(':')
            val labelTrim = label?.trim()?.takeIf { it.isNotEmpty() }

            if (whitelist.isEmpty()) return false

            return whitelist.any { rule ->
                val token = rule.trim()
                if (token.isEmpty()) return@any false
                // 精确匹配包名或包名前缀
                if (baseName.equals(token.substringBefore(':'), ignoreCase = true) ||
                    trimmed.equals(token, ignoreCase = true) ||
                    trimmed.startsWith("$token:", ignoreCase = true) ||
                    token.startsWith("$trimmed:", ignoreCase = true)
                ) {
                    return@any true
                }
                // 按应用名匹配
                if (labelTrim != null && (token.equals(labelTrim, ignoreCase = true) ||
                        (token.length >= 2 && (token.contains(labelTrim, ignoreCase = true) || labelTrim.contains(token, ignoreCase = true))))
                ) {
                    return@any true
                }
                false
            }
        }

        /**
         * Always contains this app's package. The home activity's package and the top task's
         * package are added when they resolve to non-blank names. Each lookup is guarded on its
         * own, so a failure in one keeps the rest.
         */
        fun collectExemptPackages(context: Context, packageManager: PackageManager, activityManager: ActivityManager): LinkedHashSet<String> {
            val exempt = linkedSetOf(context.packageName)
            runCatching {
                val homeInfo = Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME)
                    .resolveActivityInfo(packageManager, 0)
                homeInfo?.packageName?.takeIf { it.isNotBlank() }?.let { exempt += it }
            }
            runCatching {
                val task = activityManager.getRunningTasks(1)?.firstOrNull()
                task?.topActivity?.packageName?.takeIf { it.isNotBlank() }?.let { exempt += it }
            }
            return exempt
        }
    }
}
