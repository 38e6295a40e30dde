/*
 * Starts an app in one of two ways: from a resolved item, trying its exact activity and then the
 * package's launch intent, or from a bare package name. Both paths record an APP_LAUNCH exit
 * before starting anything and add the same new-task flags. They log the outcome to analytics and
 * call afterLaunch only on success.
 */
package app.iconloader

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import app.analytics.AnalyticsManager
import app.boot.ExitGuard
import app.packages.PackageInfoCache
import com.sydavex.launcher.core.log.Logger
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.platform.boot.ExitReason

/**
 * App-launch service. Launches either a resolved [AppItem] or a bare package name,
 * reports the outcome to [AnalyticsManager.logAppLaunch] and invokes [afterLaunch]
 * when the launch succeeded.
 */
class AppLauncher(
    val context: Context,
    val afterLaunch: (String) -> Unit
) {

    fun launch(item: AppItem): Boolean {
        ExitGuard.ExitGuardHolder.get().recordExit(ExitReason.APP_LAUNCH, targetPackage = item.packageName)
        Logger.v { "Launching app: ${item.title} (${item.packageName}/${item.activityName})" }
        val intent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
            component = ComponentName(item.packageName, item.activityName)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        }
        // The || short-circuits, so the launch intent is looked up only when starting the explicit
        // component threw. A null launch intent or a second exception gives false.
        val launched = runCatching { context.startActivity(intent) }
            .onFailure { error ->
                Logger.w(
                    "Launch explicit failed for ${item.packageName}, " +
                        "trying fallback launch intent",
                    error
                )
            }
            .isSuccess
            || runCatching {
                val fallback = PackageInfoCache.getLaunchIntent(
                    context.packageManager,
                    item.packageName
                )?.apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                }

                if (fallback != null) {
                    context.startActivity(fallback)
                    true
                } else false
            }.onFailure { error ->
                Logger.e("Launch fallback failed for ${item.packageName}", error)
            }.getOrDefault(false)

        // The outcome is logged whether the launch succeeded or failed.
        AnalyticsManager.instance.logAppLaunch(item.packageName, item.title, launched)
        if (launched) afterLaunch(item.packageName)
        return launched
    }

    fun launchPackage(packageName: String): Boolean {
        ExitGuard.ExitGuardHolder.get().recordExit(ExitReason.APP_LAUNCH, targetPackage = packageName)
        val launched = runCatching {
            val launchIntent = PackageInfoCache.getLaunchIntent(context.packageManager, packageName)

            if (launchIntent == null) {
                // The block yields false here. When the package has no launch intent, the failure
                // is still logged to analytics and afterLaunch
                // is not called.
                false
            } else {
                launchIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                )
                context.startActivity(launchIntent)
                true
            }
        }.onFailure { error ->
            Logger.e("Launch by package failed for $packageName", error)
        }.getOrDefault(false)

        // No title is known here, so the package name is reported in its place.
        AnalyticsManager.instance.logAppLaunch(packageName, packageName, launched)
        if (launched) afterLaunch(packageName)
        return launched
    }
}
