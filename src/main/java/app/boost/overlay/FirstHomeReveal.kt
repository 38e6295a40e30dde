/*
 * Shows the home content root once. It cancels the pending hideRunnable and any running animation
 * so neither can hide or fade the root afterwards. It then forces the root fully visible and
 * opaque and invokes onRevealed.
 */
package app.boost.overlay

import android.os.Handler
import android.os.Looper
import android.view.View
import app.wallpaper.FileOpener2
import com.sydavex.launcher.core.log.Logger

/**
 * Makes the home content root visible the first time it is revealed.
 */
class FirstHomeReveal(val contentRoot: View) {

    val handler = Handler(Looper.getMainLooper())
    var revealing = false
    var revealed = false
    var paused = false
    var canceled = false
    val hideRunnable = FileOpener2(9, this)

    var onRevealed: (() -> Unit)? = null

    /** The home content and the wallpaper's first frame; the reveal waits for both. */
    var homeReady = false
    var wallpaperReady = false

    fun onWallpaperReady() {
        if (revealed || wallpaperReady) return
        wallpaperReady = true
        if (homeReady) reveal("wallpaper+home")
    }

    /** Leaving home before the reveal shows the root at once, so it is never left hidden. */
    fun abort(reason: String) {
        if (revealed) return
        canceled = true
        reveal("abort:$reason")
    }

    fun reveal(reason: String) {
        // Later calls return at once, so onRevealed fires at most once.
        if (revealed) return
        revealed = true
        revealing = false
        handler.removeCallbacks(hideRunnable)
        contentRoot.animate().setListener(null).cancel()
        contentRoot.visibility = View.VISIBLE
        contentRoot.alpha = 1f
        if (Logger.isLoggable(2)) {
            // The message is built, but no log call is made with it.
            runCatching { "first-home-reveal reason=$reason" }
        }
        onRevealed?.invoke()
    }
}
