/*
 * Maps an AppItem to its package name, for use wherever a key or selector function is needed.
 */
package app.home.recommend

import com.sydavex.launcher.domain.AppItem

object PackageNameSelector : (AppItem) -> String {
    override fun invoke(p1: AppItem): String = p1.packageName
}
