/*
 * Pauses an in-progress first-home reveal at most once; later calls or a finished reveal do
 * nothing. It triggers reveal only when the reveal is also canceled.
 */
package com.sydavex.launcher.app

import app.boost.overlay.FirstHomeReveal

internal class WallpaperHomeAction(private val reveal: FirstHomeReveal) : () -> Unit {
    override fun invoke() {
        val s = reveal
        if (s.revealing && !s.revealed && !s.paused) {
            s.paused = true
            if (!s.revealed && s.canceled) s.reveal(reason = "wallpaper+home")
        }
    }
}
