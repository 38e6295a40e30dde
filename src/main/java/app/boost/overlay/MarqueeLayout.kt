/*
 * Progress of the desktop text marquee in this session, shared by the in-app banner and the global
 * overlay: the text being shown, the loops still to run (pauseMillis), whether the run is over,
 * whether its remaining loops were dropped (skipPause), and the scroll offset a restarted scroll
 * continues from. onFinished reports progress as (text, loops left, done), so it outlives a
 * restart of the launcher.
 */
package app.boost.overlay

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import app.desktop.TextMarqueeConfig

object MarqueeLayout {
    var onFinished: ((String, Int, Boolean) -> Unit)? = null
    var currentText: String = ""
    var finished: Boolean = true
    var pauseMillis: Int = 0
    var skipPause: Boolean = false
    /** A pause between two loops that is still waiting to run. */
    var pendingPause: Runnable? = null
    /** Share of the scroll, 0 to 1, that the next started scroll resumes from. */
    var pendingScrollOffset: Float? = null

    /**
     * Starts tracking [config]. Content already completed this session is finished at once; a
     * stored [remainingCount] continues an interrupted run, else the configured loop count applies.
     */
    fun configure(config: TextMarqueeConfig, completed: Boolean, useGlobal: Boolean, remainingCount: Int) {
        if (config.content != currentText || !useGlobal) pendingScrollOffset = null
        currentText = config.content
        finished = completed || !config.enabled || config.content.isBlank()
        pauseMillis = when {
            finished -> 0
            remainingCount > 0 -> remainingCount
            else -> config.loopCount.coerceAtLeast(0)
        }
        skipPause = false
        pendingPause = null
    }

    /** Pins [view] across the top or the bottom of its container, [height] px high. */
    fun applyLayout(view: View, position: String, height: Int) {
        val params = view.layoutParams as? FrameLayout.LayoutParams
            ?: FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height)
        params.width = FrameLayout.LayoutParams.MATCH_PARENT
        params.height = height
        params.gravity = (if (position == "bottom") Gravity.BOTTOM else Gravity.TOP) or Gravity.FILL_HORIZONTAL
        view.layoutParams = params
    }
}
