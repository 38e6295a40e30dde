/*
 * Waits on an optional latch, then posts a mode 0 DispatchRunnable to the screen, which records
 * and applies the theme.
 */
package app.background

import app.desktop.DesktopTemplateMeta
import app.launcher.theme.LauncherThemeSpec
import com.sydavex.launcher.ui.tools.ThemeScreen
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * 最多等待 1.5 秒后在主题界面上应用主题；超时或等待失败都不影响后续应用。
 */
class ThemeLatchLambda(
    private val screen: ThemeScreen,
    private val latch: CountDownLatch?,
    private val canonical: String,
    private val spec: LauncherThemeSpec,
    private val meta: DesktopTemplateMeta?
) : () -> Unit {
    override fun invoke() {
        runCatching {
            // A null latch skips the wait. runCatching absorbs an interruption, and await's false
            // result on timeout is not checked.
            latch?.await(1500L, TimeUnit.MILLISECONDS)
        }
        screen.post(
            DispatchRunnable(
                screen,
                canonical,
                spec,
                meta,
                0
            )
        )
    }
}
