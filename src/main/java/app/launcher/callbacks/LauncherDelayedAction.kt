/*
 * Deferred launcher actions, one per kind, posted as Runnables that re-check activity state when
 * they finally run. Kinds 0 and 1 consume a one-shot pending value, pendingState or
 * allAppsOverlay, and clear it. Kind 1 may instead post s.coverRunnable again until input has been
 * quiet long enough. Kind 2 retries through coverRemoveRunnable up to eight times before clearing
 * the wallpaper's deferred cold-start flag. The remaining kinds forward to single activity
 * methods.
 */
package app.launcher.callbacks

import android.os.SystemClock
import app.boost.overlay.MediaChecker
import interaction.InteractionTracker
import app.numeric.isActivityAlive
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.domain.LauncherScreen

internal class LauncherDelayedAction(
    private val activity: LauncherActivity,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val s = activity
                val pending = s.pendingState
                // pendingState is cleared before the screen checks, so a value found while
                // finishing, destroyed or off HOME is dropped, not retried.
                if (pending != null) {
                    s.pendingState = null
                    if (!s.isFinishing && !s.isDestroyed && s.currentScreen == LauncherScreen.HOME) {
                        val v = s.activeOverlay
                        // An overlay attached to the scaler blocks the state, and since
                        // pendingState was already cleared above, that state is discarded.
                        if (v != null && v.parent === s.scaler) return
                        s.applyLauncherState(pending)
                    }
                }
            }
            1 -> {
                val s = activity
                val v = s.allAppsOverlay
                if (v != null) {
                    // Every early exit clears allAppsOverlay, so a later run finds nothing pending
                    // and does nothing.
                    if (s.isFinishing || s.isDestroyed) {
                        s.allAppsOverlay = null
                        return
                    }
                    if (s.activeOverlay !== v || v.parent !== s.scaler) {
                        s.allAppsOverlay = null
                        return
                    }
                    if (s.currentScreen != LauncherScreen.HOME) {
                        s.allAppsOverlay = null
                        return
                    }
                    // Proceeds when the screensaver is ready or at least 280 ms have passed since
                    // InteractionTracker.lastInteraction. With an event 100 ms ago, coverRunnable is posted
                    // again after 250 ms and allAppsOverlay stays set.
                    val wait = s.isScreensaverReady() || SystemClock.elapsedRealtime() - InteractionTracker.lastInteraction >= 280
                    if (!wait) {
                        s.window.decorView.postDelayed(s.coverRunnable, 250)
                        return
                    }
                    s.allAppsOverlay = null
                    v.show()
                }
            }
            2 -> {
                val s = activity
                if (!s.isActivityAlive()) return
                val wallpaperHost = s.wallpaperHost
                if (!wallpaperHost.deferColdStart) return
                if (s.isDialogShowing()) return
                // A null container or layout store counts as not ready; otherwise the layout is
                // ready once config loaded or the wait expired.
                val layoutReady = s.container?.desktopLayoutStore?.let { 
                    it.configLoaded.get() || it.waitExpired.get() 
                } == true
                // Before boot is done, a ready layout with media as the desktop background leaves
                // the flag set and stops without scheduling a retry.
                if (!s.bootDone && layoutReady && MediaChecker.hasMedia(s.controller.state.desktopState.marquee)) return
                // Reposts every 280 ms while pendingRetries is under 8, so at most eight retries,
                // since the counter is not reset here; after that the flag is cleared even if the
                // layout never became ready.
                if (!layoutReady && s.pendingRetries < 8) {
                    s.pendingRetries++
                    s.window.decorView.postDelayed(s.coverRemoveRunnable, 280)
                    return
                }
                wallpaperHost.setDeferColdStartPlayback(false)
            }
            3 -> {
                val s = activity
                if (s.isActivityAlive()) {
                    s.iconCache.launchBootStartupApp()
                }
            }
            4 -> {
                activity.restorePendingFocus()
            }
            5 -> {
                activity.handleUsbIntent(null)
            }
            6 -> {
                activity.controller.refreshApps()
            }
            else -> {
                // Any other kind value asks for overlay permission and then replays the
                // controller's current state.
                val s = activity
                if (s.isActivityAlive()) {
                    LauncherActivity.promptOverlayPermission(s)
                    s.render(s.controller.state)
                }
            }
        }
    }
}
