/*
 * One function object for several bound references, taking one argument: kind 0 asks DomainConfig
 * whether a URL is a managed API host, kind 1 passes a tile index to the all-apps screen, kind 3
 * opens the app picker of the settings screen.
 */
package app.network

import com.sydavex.launcher.ui.apps.AllAppsScreen
import com.sydavex.launcher.ui.settings.LauncherSettingsScreen
import okhttp3.HttpUrl

/** Bound function reference shared by several targets; [kind] selects the one invoked. */
class FunctionRefAdapter private constructor(
    private val kind: Int,
    private val receiver: Any,
) : (Any?) -> Any? {

    constructor(f: DomainConfig) : this(0, f)

    constructor(screen: AllAppsScreen) : this(1, screen)

    constructor(screen: LauncherSettingsScreen) : this(3, screen)

    override fun invoke(p1: Any?): Any? {
        return when (kind) {
            0 -> (receiver as DomainConfig).isManagedApiAuthority(p1 as HttpUrl)
            1 -> (receiver as AllAppsScreen).onTileLongClicked((p1 as Number).toInt())
            else -> (receiver as LauncherSettingsScreen).presentAppDirectPicker((p1 as Number).toInt())
        }
    }
}
