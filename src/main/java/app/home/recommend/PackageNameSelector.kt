/*
 * Maps an AppItem to its package name, for use wherever a key or selector function is needed.
 */
package app.home.recommend

import com.sydavex.launcher.domain.AppItem

object PackageNameSelector : (AppItem) -> String {
    override fun invoke(app: AppItem): String = app.packageName
}
