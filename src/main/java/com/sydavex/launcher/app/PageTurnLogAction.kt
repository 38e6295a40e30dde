/*
 * Serves as the completion callback of the home-to-apps page turn. When Logger reports level 2 as
 * loggable, it builds an elapsed-time text from uptime, so startTime must come from the same
 * clock; for example, a start of 1000 with 1350 now gives "350ms".
 */
package com.sydavex.launcher.app

import android.os.SystemClock
import com.sydavex.launcher.core.log.Logger

/**
 * 首页→所有应用翻页动画完成：在可记录时求值计时日志消息，然后执行收尾动作。
 */
internal class PageTurnLogAction(
    private val action: AllAppsSettleAction,
    private val startTime: Long,
    private val style: String,
) : () -> Unit {
    override fun invoke() {
        if (Logger.isLoggable(2)) {
            // 消息只被求值，不会输出。
            runCatching { "page-turn home->apps anim-done ${SystemClock.uptimeMillis() - startTime}ms style=$style" }
                .getOrElse { "<log message evaluation failed: ${it.message}>" }
        }
        // The settle action runs whatever the log level, and even if building the text throws,
        // because runCatching absorbs the failure.
        action()
    }
}
