/*
 * Acts as a different function depending on kind, which the two companion instances fix to 0 and
 * 1: kind 0 reads the boot startup package, kind 1 builds the HomeRegistry.
 */
package app.boot

import android.content.Context

class BootPackageResolver(val kind: Int) : (Context?) -> Any {

    companion object {
        @JvmField
        val FIRST_KIND = BootPackageResolver(0)

        @JvmField
        val SECOND_KIND = BootPackageResolver(1)
    }

    /**
     * Kind 0 returns the trimmed boot_startup_package preference, or an empty string when it is
     * unset or the context is null.
     */
    override fun invoke(context: Context?): Any = when (kind) {
        0 -> if (context != null) {
            val launcherPrefs = context.getSharedPreferences("xile_launcher", Context.MODE_PRIVATE)
            context.getSharedPreferences("xile_focus", Context.MODE_PRIVATE)
            launcherPrefs.getString("boot_startup_package", "")
                .orEmpty()
                .trim()
        } else {
            ""
        }
        else -> HomeRegistry(context!!)
    }
}
