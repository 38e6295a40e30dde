/*
 * Ends a wallpaper download that brings no new bitmap, posted to the main thread by ImageTask mode
 * 2: kind 0 after a video wallpaper was saved (its file is still being resolved), kind 2 when the
 * image already is the wallpaper. The load callback gets no bitmap either way, so the wallpaper
 * host settles from the saved preferences.
 */
package app.wallpaper

import app.home.recommend.LoadCallback

class CallbackRunnable(private val callback: LoadCallback, val kind: Int) : Runnable {
    override fun run() {
        callback.invoke(null)
    }
}
