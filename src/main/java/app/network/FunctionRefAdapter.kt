package app.network

import com.sydavex.launcher.ui.apps.AllAppsScreen
import com.sydavex.launcher.ui.home.ShortcutAppPickerDialog
import com.sydavex.launcher.ui.settings.LauncherSettingsScreen
import kotlin.jvm.internal.FunctionReferenceImpl
import okhttp3.HttpUrl

/** Bound function reference shared by several targets; [kind] selects the one invoked. */
internal class CandidateRefFunction : FunctionReferenceImpl, (Any?) -> Any? {
    private val kind: Int

    constructor(f: DomainConfig) : super(
        1, f, DomainConfig::class.java, "isManagedApiAuthority", "isManagedApiAuthority\$app_defaultRelease(Lokhttp3/HttpUrl;)Z", 0
    ) {
        kind = 0
    }

    constructor(screen: AllAppsScreen) : super(
        1, screen, AllAppsScreen::class.java, "onTileLongClicked", "onTileLongClicked(I)Z", 0
    ) {
        kind = 1
    }

    constructor(dialog: ShortcutAppPickerDialog) : super(
        1, dialog, ShortcutAppPickerDialog::class.java, "onTileFocused", "onTileFocused(I)V", 0
    ) {
        kind = 2
    }

    constructor(screen: LauncherSettingsScreen) : super(
        1, screen, LauncherSettingsScreen::class.java, "presentAppDirectPicker", "presentAppDirectPicker(I)V", 0
    ) {
        kind = 3
    }

    override fun invoke(p1: Any?): Any? {
        return when (kind) {
            0 -> (receiver as DomainConfig).isManagedApiAuthority(p1 as HttpUrl)
            1 -> (receiver as AllAppsScreen).onTileLongClicked((p1 as Number).toInt())
            2 -> (receiver as ShortcutAppPickerDialog).onTileFocused((p1 as Number).toInt())
            else -> (receiver as LauncherSettingsScreen).presentAppDirectPicker((p1 as Number).toInt())
        }
    }
}
