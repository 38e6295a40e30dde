/*
 * Frees running memory by stopping background apps. prepare scans the running packages into a
 * BoostPlan and reports a BoostPreparation; execute runs the plan on the single boost thread
 * (DispatchTask kind 7) and reports a BoostResult on the main thread (kind 8); start is the scan
 * behind the top-bar button. With root the plan force-stops each package through ShellExecutor, otherwise
 * the cleaner asks the system to kill its background processes. System apps, this app, the home
 * launchers and the current input method are never stopped.
 */
package app.boost

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import app.tasks.DispatchRunnable
import app.tasks.DispatchTask
import com.sydavex.launcher.platform.boost.BoostPrivilegeMode
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class BoostManager(context: Context) {

    /** The packages a boost stops, and the privilege it stops them with. */
    data class BoostPlan(val type: BoostPrivilegeMode, val targets: List<String>)

    /** Asks the system to end the background processes of the given packages. */
    inner class Cleaner {
        fun release(packages: Collection<String> = runningPackages()) {
            packages.forEach { runCatching { activityManager.killBackgroundProcesses(it) } }
        }
    }

    val appContext: Context = context.applicationContext
    private val activityManager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val mainHandler = Handler(Looper.getMainLooper())
    private val executor = Executors.newSingleThreadExecutor()
    val scanning = AtomicBoolean(false)
    val running = AtomicBoolean(false)
    val cleaner = Cleaner()
    @Volatile var lastResult: BoostResult? = null
    @Volatile private var preparedPlan: BoostPlan? = null

    fun isReady(): Boolean = !scanning.get() && !running.get()

    /** Scans for stoppable apps and reports the preparation on the main thread. */
    fun prepare(done: (BoostPreparation) -> Unit) {
        if (!scanning.compareAndSet(false, true)) return
        executor.execute {
            val plan = runCatching { scan() }.getOrElse { BoostPlan(BoostPrivilegeMode.NORMAL, emptyList()) }
            preparedPlan = plan
            val preparation = BoostPreparation(true, "发现 ${plan.targets.size} 个后台应用", plan)
            mainHandler.post(DispatchRunnable(this, done, preparation, 4))
        }
    }

    /** Runs the prepared plan, or a fresh scan, and reports the result on the main thread. */
    fun execute(done: (BoostResult) -> Any?) {
        if (!running.compareAndSet(false, true)) return
        executor.execute {
            val plan = preparedPlan ?: runCatching { scan() }.getOrElse { BoostPlan(BoostPrivilegeMode.NORMAL, emptyList()) }
            preparedPlan = null
            DispatchTask(this, plan, done, 7).run()
        }
    }

    /**
     * The top-bar boost: scans and reports success when nothing needs stopping; otherwise the
     * caller runs the boost with its progress dialog.
     */
    fun start(callback: (BoostPreparation) -> Any?) {
        prepare { prepared ->
            val clean = prepared.plan.targets.isEmpty()
            callback(BoostPreparation(clean, if (clean) "后台已很干净，无需加速" else prepared.detail, prepared.plan))
        }
    }

    /** Stops every package of [plan]; runs on the boost thread. */
    fun runBoost(plan: BoostPlan): BoostResult {
        val before = availableMemory()
        var stopped = 0
        for (packageName in plan.targets) {
            val ok = plan.type != BoostPrivilegeMode.NORMAL && ShellExecutor.forceStopApp(packageName)
            if (!ok) cleaner.release(listOf(packageName))
            stopped++
        }
        System.gc()
        val freedMb = ((availableMemory() - before) / (1024L * 1024L)).coerceAtLeast(0L)
        val message = if (stopped == 0) "后台已很干净，无需加速" else "已清理 $stopped 个后台应用，释放 ${freedMb}MB 运行内存"
        return BoostResult(plan.type, stopped, freedMb, message).also { lastResult = it }
    }

    /** Opens the system's app management page; false when the device has none. */
    fun openSystemManager(): Boolean {
        for (action in listOf(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, Settings.ACTION_APPLICATION_SETTINGS)) {
            val intent = Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (intent.resolveActivity(appContext.packageManager) != null &&
                runCatching { appContext.startActivity(intent) }.isSuccess
            ) return true
        }
        return false
    }

    private fun availableMemory(): Long =
        ActivityManager.MemoryInfo().also { activityManager.getMemoryInfo(it) }.availMem

    /** The stoppable background packages; [keep] (the app just launched) is left running. */
    fun scan(keep: String? = null): BoostPlan {
        val type = if (ShellExecutor.isRoot()) BoostPrivilegeMode.ROOT else BoostPrivilegeMode.NORMAL
        val candidates = if (type == BoostPrivilegeMode.ROOT) {
            ShellExecutor.listProcessNames().map { it.substringBefore(':') }
        } else {
            runningPackages()
        }
        val protected = protectedPackages()
        val pm = appContext.packageManager
        val targets = candidates.distinct().filter { packageName ->
            packageName != keep && packageName !in protected && runCatching {
                (pm.getApplicationInfo(packageName, 0).flags and ApplicationInfo.FLAG_SYSTEM) == 0
            }.getOrDefault(false)
        }
        return BoostPlan(type, targets)
    }

    private fun runningPackages(): List<String> =
        activityManager.runningAppProcesses.orEmpty().flatMap { it.pkgList.orEmpty().toList() }.distinct()

    /** This app, every home launcher and the current input method. */
    private fun protectedPackages(): Set<String> {
        val result = HashSet<String>()
        result.add(appContext.packageName)
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        appContext.packageManager.queryIntentActivities(home, PackageManager.MATCH_DEFAULT_ONLY)
            .forEach { result.add(it.activityInfo.packageName) }
        Settings.Secure.getString(appContext.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
            ?.substringBefore('/')?.let { result.add(it) }
        return result
    }
}
