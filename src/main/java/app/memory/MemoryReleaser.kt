/*
 * Stops background apps to free memory: releaseMemory groups running processes by package, skips
 * exempt, input-method and non-killable packages, then stops each remaining one. Stopping kills
 * the pids, force-stops when a system permission or root allows it, and ends with
 * killBackgroundProcesses. A GC request and a log line follow only when at least one package was
 * released.
 */
package app.memory

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import app.boost.ShellExecutor
import app.boot.HomeRegistry
import app.cleanup.AppContextHolder
import com.sydavex.launcher.core.log.Logger
import com.sydavex.launcher.platform.boost.BoostPrivilegeMode

/**
 * 自动内存释放器
 * - 豁免白名单、自身、桌面、当前前台与输入法等应用
 * - 系统或 Root 权限下强制停止应用，并清理后台进程
 */
class MemoryReleaser(context: Context) {

    private val appContext: Context = context.applicationContext
    val activityManager: ActivityManager =
        appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    private val pm: PackageManager = appContext.packageManager
    private val contextHolder: AppContextHolder = AppContextHolder(appContext)

    /**
     * source is the package that triggered cleaning and is never stopped, with any ':process'
     * suffix ignored; whitelist entries may be package names, process names or app labels.
     */
    fun releaseMemory(source: String?, whitelist: Set<String>) {
        val grouped = groupProcessesByPackage()
        val exempt = CleanerPolicy.collectExemptPackages(appContext, pm, activityManager)
        // The setting holds a component such as 'com.example.ime/.Svc', and the part before '/'
        // gives 'com.example.ime'. A blank or unreadable value becomes null, which turns this
        // exemption off.
        val inputMethod = runCatching {
            Settings.Secure.getString(appContext.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
                ?.substringBefore('/')?.trim()?.takeIf { it.isNotEmpty() }
        }.getOrNull()

        var released = 0
        grouped.forEach { (packageName, pids) ->
            if (packageName in exempt) return@forEach
            if (inputMethod != null && packageName.equals(inputMethod, ignoreCase = true)) return@forEach
            if (!isKillable(packageName, source, whitelist)) return@forEach
            val ok = killPackageProcesses(packageName, pids)
            if (ok) released++
        }

        if (released > 0) {
            System.gc()
            Logger.v("MemoryReleaser") { "Released $released background apps" }
        }
    }

    /**
     * Checks run in order and any match returns false: empty name, this app, the source package,
     * whitelist by package or label, the HomeRegistry system set, then ApplicationInfo flags. A
     * package the PackageManager cannot find is never killable.
     */
    fun isKillable(packageName: String, source: String?, whitelist: Set<String>): Boolean {
        val pkg = packageName.substringBefore(':').trim()
        if (pkg.isEmpty()) return false
        if (pkg.equals(appContext.packageName, ignoreCase = true)) return false
        if (source?.substringBefore(':')?.trim().equals(pkg, ignoreCase = true)) return false
        val label = runCatching {
            val info = pm.getApplicationInfo(pkg, 0)
            pm.getApplicationLabel(info).toString()
        }.getOrNull()
        if (CleanerPolicy.isWhitelisted(packageName, label, whitelist)) return false
        if (HomeRegistry.SYSTEM_PACKAGES.contains(pkg)) return false
        val info = runCatching { pm.getApplicationInfo(pkg, 0) }.getOrNull() ?: return false
        return CleanerPolicy.isKillableApp(info)
    }

    /**
     * Kills the positive pids and swallows failures, then, when privileged, tries both root
     * force-stop and the hidden forceStopPackage through reflection. The result is true whenever
     * killBackgroundProcesses does not throw; only when it throws does the force-stop outcome
     * decide.
     */
    fun killPackageProcesses(packageName: String, pids: List<Int>): Boolean {
        var forced = false
        pids.filter { it > 0 }.forEach { pid ->
            runCatching {
                android.os.Process.killProcess(pid)
            }
        }

        val permissionGranted = (contextHolder.appContext as Context).checkCallingOrSelfPermission(
            "android.permission.FORCE_STOP_PACKAGES"
        ) == PackageManager.PERMISSION_GRANTED
        val privilege = when {
            permissionGranted -> BoostPrivilegeMode.SYSTEM
            ShellExecutor.isRoot() -> BoostPrivilegeMode.ROOT
            else -> BoostPrivilegeMode.NORMAL
        }
        if (privilege != BoostPrivilegeMode.NORMAL) {
            // Both routes are tried whichever one granted the privilege, and forced is true if
            // either succeeded.
            val viaRoot = ShellExecutor.isRoot() && ShellExecutor.forceStopApp(packageName)
            val viaPlatform = runCatching {
                val method = activityManager.javaClass.getDeclaredMethod("forceStopPackage", String::class.java)
                method.isAccessible = true
                method.invoke(activityManager, packageName)
                true
            }.getOrDefault(false)
            forced = viaRoot || viaPlatform
        }

        // 后台进程清理成功即视为已释放，失败时以强制停止结果为准
        return runCatching {
            // 通用：尝试清理后台进程
            activityManager.killBackgroundProcesses(packageName)
        }.fold(onSuccess = { true }, onFailure = { forced })
    }

    /**
     * Maps each package to its distinct positive pids in discovery order. A process can host
     * several packages, so one pid may appear under more than one. Names without a dot are
     * dropped. With root, packages seen only in the shell process list are added with an empty pid
     * list, so they can still be stopped by name.
     */
    fun groupProcessesByPackage(): LinkedHashMap<String, MutableList<Int>> {
        val grouped = linkedMapOf<String, MutableList<Int>>()
        runCatching {
            val processes = activityManager.runningAppProcesses.orEmpty()
            for (process in processes) {
                val pkgs = process.pkgList ?: continue
                for (raw in pkgs) {
                    val pkg = raw.substringBefore(':').trim()
                    if (!pkg.contains('.')) continue
                    val list = grouped.getOrPut(pkg) { mutableListOf() }
                    if (process.pid > 0 && !list.contains(process.pid)) {
                        list += process.pid
                    }
                }
            }
        }

        if (ShellExecutor.isRoot()) {
            for (processName in ShellExecutor.listProcessNames()) {
                val pkg = processName.substringBefore(':').trim()
                if (pkg.contains('.') && grouped[pkg] == null) {
                    grouped[pkg] = mutableListOf()
                }
            }
        }
        return grouped
    }
}
