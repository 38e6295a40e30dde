/*
 * Packs one of five small actions into a Function0, so it can be passed where a no-argument
 * callback is expected. kind chooses the action, and callback, owner and extra are cast back to
 * the types that action needs. The two public constructors differ only in argument order.
 */
package app.home.recommend

import java.io.File
import android.widget.ImageView
import app.cloudpush.FileActionPanel
import app.launcher.theme.LauncherThemeSpec
import app.network.ApiClient
import app.ui.misc.ScreensaverDialog
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder
import com.sydavex.launcher.ui.tools.ThemeScreen
import kotlin.jvm.internal.Ref

class ActionLambda private constructor(
    val kind: Int,
    val callback: Any?,
    val owner: Any?,
    val extra: Any?,
) : Function0<Unit> {
    constructor(callback: Any?, owner: Any?, extra: Any?, kind: Int) : this(kind, callback, owner, extra)

    constructor(owner: Any?, extra: String?, callback: (() -> Unit)?, kind: Int) : this(kind, callback, owner, extra)

    override fun invoke() {
        val data = callback
        val owner = owner
        val extra = extra
        when (kind) {
            0 -> {
                (data as (() -> Unit)?)?.invoke()
                HomeGridSection.updateReflection(owner as FocusOutlineFrame, extra as ImageView)
            }
            // Kind 1 reports the section to the binder before running the callback.
            1 -> {
                (owner as HomeRecommendationBinder).onSectionOpened(extra as String)
                (data as (() -> Unit)?)?.invoke()
            }
            2 -> {
                owner as ApiClient
                extra as LauncherThemeSpec
                // Any exception from fetchTheme, or a null result, ends the action without posting
                // anything to the screen.
                val item = runCatching { owner.fetchTheme(extra.themeId) }.getOrNull() ?: return
                (data as ThemeScreen).post(TaskRunnable2(data, 6, item))
            }
            3 -> {
                data as ScreensaverDialog
                owner as FileActionPanel
                data.dismiss()
                // The dialog is dismissed before the share starts.
                owner.onFileShare((extra as List<*>).first() as File)
            }
            else -> {
                (owner as Ref.BooleanRef).element = true
                if ((extra as String?).isNullOrBlank()) {
                    (data as (() -> Unit)?)?.invoke()
                }
            }
        }
    }
}
