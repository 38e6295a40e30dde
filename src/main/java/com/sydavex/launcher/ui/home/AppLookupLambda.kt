/*
 * Finds an AppItem by package name, first in the state's app list and then through the repository
 * if there is one. It returns null if neither finds the package.
 */
package com.sydavex.launcher.ui.home

import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.domain.LauncherState
import app.launcher.AppRepository

internal class AppLookupLambda(val state: LauncherState, val resolver: AppRepository?) : (String) -> AppItem? {
    override fun invoke(pkg: String): AppItem? = state.apps.firstOrNull { it.packageName == pkg } ?: resolver?.findAppItem(pkg)
}
