/*
 * One function object for several bound references, taking one argument: kind 0 asks DomainConfig
 * whether a URL is a managed API host, kind 1 and 2 pass a tile index to the all-apps screen or the
 * shortcut picker, kind 3 opens the app picker of the settings screen.
 */
package app.network

import com.sydavex.launcher.ui.apps.AllAppsScreen
import com.sydavex.launcher.ui.home.ShortcutAppPickerDialog
import com.sydavex.launcher.ui.settings.LauncherSettingsScreen
import okhttp3.HttpUrl

/** Bound function reference shared by several targets; [kind] selects the one invoked. */
class FunctionRefAdapter private constructor(
    private val kind: Int,
    private val receiver: Any,
) : (Any?) -> Any? {

    constructor(f: DomainConfig) : this(0, f)

    constructor(screen: AllAppsScreen) : this(1, screen)

    internal constructor(dialog: ShortcutAppPickerDialog) : this(2, dialog)

    constructor(screen: LauncherSettingsScreen) : this(3, screen)

    override fun invoke(p1: Any?): Any? {
        return when (kind) {
            0 -> (receiver as DomainConfig).isManagedApiAuthority(p1 as HttpUrl)
            1 -> (receiver as AllAppsScreen).onTileLongClicked((p1 as Number).toInt())
            2 -> (receiver as ShortcutAppPickerDialog).onTileFocused((p1 as Number).toInt())
            else -> (receiver as LauncherSettingsScreen).presentAppDirectPicker((p1 as Number).toInt())
        }
    }
}
