/*
 * Tells what kind of app a package is for the home-preemption logic: this launcher, another home
 * (launcher) app, or a normal app. The home apps are those with a CATEGORY_HOME activity, read when
 * the registry is built and kept in homePackages for the restart and cleanup checks.
 */
package app.boot

import android.content.Context
import android.content.Intent
import com.sydavex.launcher.platform.boot.ForegroundType

class HomeRegistry(context: Context) {
    private val appContext = context.applicationContext

    init {
        refresh()
    }

    /** Reads the installed home apps again, for example after a package change. */
    fun refresh() {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val found = runCatching { appContext.packageManager.queryIntentActivities(intent, 0) }.getOrNull()
            ?.mapNotNull { it.activityInfo?.packageName }
        if (found != null) homePackages = found.toSet() - appContext.packageName
    }

    fun resolveType(packageName: String?): ForegroundType {
        val pkg = packageName?.trim().orEmpty()
        return when {
            pkg.isEmpty() -> ForegroundType.UNKNOWN
            pkg == appContext.packageName -> ForegroundType.SELF_HOME
            pkg in homePackages -> ForegroundType.OTHER_HOME
            else -> ForegroundType.NORMAL_APP
        }
    }

    companion object {
        /** Other home apps found by the last registry built; empty before one is built. */
        @Volatile
        @JvmStatic
        var homePackages: Set<String> = emptySet()
            private set

        /** System packages that the cleaner never stops. */
        @JvmField
        val SYSTEM_PACKAGES: Set<String> = setOf(
            "android", "com.android.systemui", "com.android.settings", "com.android.phone",
            "com.android.providers.settings", "com.android.inputmethod.latin", "com.android.packageinstaller",
            "com.google.android.packageinstaller", "com.android.bluetooth", "com.android.shell"
        )
    }
}
