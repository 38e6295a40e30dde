/*
 * Runs one of many small UI tasks chosen by kind, each casting target to the type that task needs
 * and acting on it, so one Runnable class can be posted for all of them. The kind decides the
 * cast, so a target of the wrong type throws ClassCastException when run, and any kind above 27
 * treats target as a WifiSettingsPanel. Most branches move focus, refresh text or tear down state.
 * The larger ones recreate an activity, draw one marquee frame, place a popup panel beside its
 * anchor, or start Wi-Fi monitoring.
 */
package app.dialog

import android.app.Activity
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.background.ScreenAccessor
import com.google.android.exoplayer2.ui.DefaultTimeBar
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.e
import com.google.android.exoplayer2.ui.c
import com.google.android.exoplayer2.ui.spherical.SphericalGLSurfaceView
import com.sydavex.launcher.ui.TvScreenScaler
import com.sydavex.launcher.ui.apps.AllAppsScreen
import com.sydavex.launcher.ui.common.LiveLunarTextView
import com.sydavex.launcher.ui.common.LucideIconView
import com.sydavex.launcher.ui.developer.BackdoorActivity
import com.sydavex.launcher.ui.home.BannerBitmapUpdate
import com.sydavex.launcher.ui.home.HomeClockView
import com.sydavex.launcher.ui.home.MarqueeScrollSurfaceView
import com.sydavex.launcher.ui.home.ShortcutAppPickerDialog
import com.sydavex.launcher.ui.settings.AppDirectPanel
import com.sydavex.launcher.ui.settings.EthernetDetailPanel
import com.sydavex.launcher.ui.settings.NetworkDetectPanel
import com.sydavex.launcher.ui.settings.RefreshConfigPanel
import com.sydavex.launcher.ui.settings.SmartCleanPanel
import com.sydavex.launcher.ui.settings.WifiDetailPanel
import com.sydavex.launcher.ui.settings.WifiPasswordOverlay
import com.sydavex.launcher.ui.settings.WifiSettingsPanel
import D0.N_2
import app.ui.misc.ScreensaverDialog
import app.ui.misc.ToastHelper
import app.ui.misc.DialogChrome
import app.boost.overlay.ActionMenuDialog
import app.boost.overlay.BoostProgressDialog
import app.boost.overlay.FocusAnimator
import app.boost.overlay.SplashDialog
import android.Manifest
import android.content.Context
import androidx.core.content.ContextCompat
import app.home.recommend.HostTaskLambda
import recreate.RecreateHelper
import recreate.RelaunchRunnable
import recreate.RestoreRunnable
import app.settings.ScrollToSelectedLambda
import app.upgrade2.UpgradeDialog

/**
 * kind selects the branch in run and target is the object that branch acts on; both are fixed at
 * construction.
 */
class UiActionRunner(
    @JvmField val kind: Int,
    @JvmField val target: Any,
) : Runnable {
    override fun run() {
        when (kind) {
            // Only clears the screen's refreshingOptions flag.
            0 -> (target as AllAppsScreen).refreshingOptions = false
            1 -> {
                val activity = target as Activity
                // A finishing activity is left alone, so nothing is recreated while it is being
                // torn down.
                if (!activity.isFinishing) {
                    val sdk = Build.VERSION.SDK_INT
                    // From API 28 the plain recreate is used; the reflective path below runs only
                    // on older releases.
                    if (sdk >= 28) {
                        activity.recreate()
                    } else {
                        // On API 26/27 the relaunch is requested from the activity thread through reflection
                        val needsRelaunch = sdk == 26 || sdk == 27
                        val requestRelaunch = RecreateHelper.requestRelaunchMethod
                        var handled = false
                        // The reflective path needs performStop in one of its two forms, and on
                        // API 26/27 the relaunch method too. If either lookup is null, handled
                        // stays false and a plain recreate runs. For example, API 25 with only
                        // performStopMethod found skips the relaunch check.
                        if ((!needsRelaunch || requestRelaunch != null) &&
                            (RecreateHelper.performStopMethod != null || RecreateHelper.performStopLegacyMethod != null)
                        ) {
                            try {
                                // Either a null token or a null main thread leaves handled false,
                                // so the plain recreate below runs.
                                val token = RecreateHelper.tokenField.get(activity)
                                val activityThread = if (token != null) RecreateHelper.mainThreadField.get(activity) else null
                                if (token != null && activityThread != null) {
                                    val application = activity.application
                                    val callbacks = RecreateHelper.RecreateCallbacks(activity)
                                    // The callbacks are registered before the recreate call so
                                    // they are in place when the activity is relaunched.
                                    // RestoreRunnable later receives the same application and
                                    // callbacks.
                                    application.registerActivityLifecycleCallbacks(callbacks)
                                    val handler = RecreateHelper.mainHandler
                                    // Posted before the recreate call, so it cannot run until the
                                    // current message has finished.
                                    handler.post(RelaunchRunnable(callbacks, token))
                                    try {
                                        if (needsRelaunch) {
                                            // The argument list must match the method
                                            // RecreateHelper looked up. If it doesn't, invoke
                                            // throws, the catch swallows it and the plain recreate
                                            // runs.
                                            requestRelaunch!!.invoke(activityThread, token, null, null, 0, false, null, null, false, false)
                                        } else {
                                            activity.recreate()
                                        }
                                    } finally {
                                        // Queued in finally, so the restore step is posted even
                                        // when the call above throws. That exception still reaches
                                        // the catch with handled false, so recreate runs at the
                                        // end.
                                        handler.post(RestoreRunnable(application, callbacks))
                                    }
                                    handled = true
                                }
                            } catch (e: Throwable) {
                                // Falls back to a plain recreate below
                            }
                        }
                        if (!handled) {
                            activity.recreate()
                        }
                    }
                }
            }
            // Hands the screensaver dialog's window to DialogChrome.applyWindowStyle.
            2 -> DialogChrome.applyWindowStyle((target as ScreensaverDialog).window)
            3 -> {
                val view = target as LiveLunarTextView
                val text = view.formatLunarText()
                // The text is set only when the freshly formatted value differs, which avoids a
                // redundant setText.
                if (view.getText() != text) {
                    view.setText(text)
                }
            }
            4 -> {
                // Detaches the layout from its parent; a layout without a ViewGroup parent is left
                // as it is.
                val child = target as LinearLayout
                (child.getParent() as? ViewGroup)?.removeView(child)
            }
            // A null activeCard means nothing gets focus.
            5 -> (target as BackdoorActivity).activeCard?.requestFocus()
            6 -> {
                // Restores the upgrade button with a retry label and shows a toast about the
                // failed download.
                val dialog = target as UpgradeDialog
                dialog.restoreButton("重试更新")
                ToastHelper.showError(dialog.context, "下载异常，请检查网络")
            }
            7 -> (target as ScreenAccessor).invoke()
            8 -> {
                val dialog = target as BoostProgressDialog
                // Cancels the pulse animation if there is one and hides the flame by zeroing its
                // alpha, so it keeps its place in the layout.
                dialog.pulseAnimator?.cancel()
                dialog.flameView.alpha = 0.0f
            }
            9 -> {
                val dialog = target as SplashDialog
                // The dismissed check keeps a late run from dismissing the splash a second time.
                if (!dialog.dismissed) {
                    dialog.dismissSafely()
                }
            }
            10 -> (target as HostTaskLambda).invoke()
            11 -> {
                val view = target as HomeClockView
                // Only ticks while attached. Removing the queued ticker before running it now
                // means a pending tick does not also fire right after this one.
                if (view.attached) {
                    view.tickHandler.removeCallbacks(view.ticker)
                    view.ticker.run()
                }
            }
            // Passes the icon to FocusAnimator.bounce with 2 as the second argument.
            12 -> FocusAnimator.bounce(target as LucideIconView, 2)
            13 -> (target as BannerBitmapUpdate).invoke()
            14 -> {
                val view = target as MarqueeScrollSurfaceView
                // The scheduled flag is cleared before drawing, so a request that arrives during
                // this frame sees it unset.
                view.scheduled.set(false)
                // All surface access happens under surfaceLock. The frame is skipped when the
                // surface isn't ready or the view isn't visible.
                synchronized(view.surfaceLock) {
                    if (!view.surfaceReady || view.visibility != View.VISIBLE) return@synchronized
                    // If lockCanvas throws or returns null, the frame is skipped and nothing is
                    // posted.
                    val canvas = runCatching { view.holder.lockCanvas() }.getOrNull() ?: return@synchronized
                    try {
                        // The clear comes first, so an empty label or zero height still posts a
                        // blank frame through the finally block.
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                        val label = view.content
                        // Uses the stored surfaceHeight when it is positive, else the view's own
                        // height.
                        val height = if (view.surfaceHeight > 0) view.surfaceHeight else view.getHeight()
                        if (label.isEmpty() || height <= 0) return@synchronized
                        view.shadowPaint.setColor(view.textColor)
                        view.shadowPaint.setTextSize(view.textSizePx)
                        val metrics = view.shadowPaint.fontMetrics
                        // The baseline is height/2 - (ascent+descent)/2, which centres the glyphs
                        // vertically. For example, height 60, ascent -20 and descent 6 give 30 -
                        // (-7) = 37.
                        canvas.drawText(label, view.textX, (height / 2f) - ((metrics.ascent + metrics.descent) / 2f), view.shadowPaint)
                    } finally {
                        // Runs even after the early returns above, so every locked canvas is
                        // posted. Errors from posting are swallowed.
                        runCatching { view.holder.unlockCanvasAndPost(canvas) }
                    }
                }
            }
            15 -> {
                val dialog = target as ActionMenuDialog
                val displayMetrics = dialog.context.resources.displayMetrics
                // Falls back to display metrics while the decor view has no width or height yet.
                val screenWidth = dialog.window?.decorView?.width?.takeIf { it > 0 } ?: displayMetrics.widthPixels
                val screenHeight = dialog.window?.decorView?.height?.takeIf { it > 0 } ?: displayMetrics.heightPixels
                val panelHeight = dialog.calculateContentHeight()
                val anchor = dialog.anchor
                val location = dialog.anchorLocation
                // Fills the reused anchorLocation array with the anchor's on-screen position.
                anchor.getLocationOnScreen(location)
                // Uses the stored anchor size when the view reports zero, as it does before
                // layout.
                val anchorWidth = if (anchor.width > 0) anchor.width else dialog.anchorWidth
                val anchorHeight = if (anchor.height > 0) anchor.height else dialog.anchorHeight
                // Converts screen pixels through TvScreenScaler; the constants below are applied
                // in that converted space.
                val anchorX = TvScreenScaler.ScaleMath.toDesignX(location[0], screenWidth, screenHeight)
                val anchorY = TvScreenScaler.ScaleMath.toDesignY(location[1], screenWidth, screenHeight)
                // Anchors 200 wide or less get a 44 gap, wider ones 22.
                val gap = if (anchorWidth <= 200) 44f else 22f
                val panelWidth = 256f
                // For example, anchorX 1500, width 180 and gap 44 give panelX 1724. Since
                // 1724+256+24 = 2004 > 1920, the panel moves left to 1500-44-256 = 1200.
                var panelX = anchorWidth + anchorX + gap
                // The panel goes right of the anchor when it fits within the 1920 design width, else left of it
                val onRight = panelX + panelWidth + 24 <= 1920.0f
                if (!onRight) {
                    panelX = anchorX - gap - panelWidth
                }
                val centerY = anchorHeight / 2.0f + anchorY
                // Centres the panel on the anchor's middle and clamps it to 24..1056-panelHeight.
                // For example, centerY 100 and panelHeight 300 give -50, clamped to 24.
                // panelHeight must not exceed 1032, or coerceIn throws because the range is empty.
                val panelY = (centerY - panelHeight / 2.0f).coerceIn(24.0f, (1056 - panelHeight).toFloat())
                dialog.panel.x = panelX
                dialog.panel.y = panelY
                val arrow = dialog.arrowView
                // The arrow is flagged pointsLeft when the panel is on the right, so it faces the
                // anchor. invalidate redraws it with the new direction.
                arrow.pointsLeft = onRight
                arrow.invalidate()
                // The arrow overlaps the panel edge by 2 on the anchor side: at panelX-18 when the
                // panel is on the right, at panelX+254 when it is on the left. Its y is 18.5 above
                // the anchor's centre.
                dialog.arrowView.x = if (onRight) panelX - 20 + 2.0f else panelX + panelWidth - 2.0f
                dialog.arrowView.y = centerY - 18.5f
                dialog.arrowView.visibility = View.VISIBLE
                dialog.panel.visibility = View.VISIBLE
                // Focus goes to the panel's first child, if it has one, after both views are
                // shown.
                dialog.panel.getChildAt(0)?.requestFocus()
            }
            16 -> {
                val dialog = target as ShortcutAppPickerDialog
                (dialog.window?.decorView as? ViewGroup)?.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
                // Descendants may take focus again. With an empty filtered list there is no item
                // 0, so focus goes to the tab instead.
                dialog.grid.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
                if (dialog.filteredApps.isEmpty()) {
                    dialog.focusTab()
                } else {
                    dialog.focusItem(0)
                }
            }
            17 -> (target as DefaultTimeBar).e(false)
            18 -> (target as PlayerControlView).c()
            19 -> {
                val view = target as SphericalGLSurfaceView
                val surface = view.h
                // Acts only when h is set. h and g are both nulled at the end, so a second run
                // does nothing.
                if (surface != null) {
                    val component = view.i
                    if (component != null) {
                        // i is cast to N_2 and U is called on it. J is called only when the view's
                        // h is the very object held in its s.
                        val player = component as N_2
                        player.U()
                        if (surface === player.s) {
                            player.J()
                        }
                    }
                    val surfaceTexture = view.g
                    val currentSurface = view.h
                    // g and h are released through locals before the fields are cleared; a null g
                    // is skipped.
                    surfaceTexture?.release()
                    currentSurface?.release()
                    view.g = null
                    view.h = null
                }
            }
            20 -> {
                // Focuses the row for focusedKeyCode, or the first row in map order when that key
                // has none. An empty map focuses nothing.
                val panel = target as AppDirectPanel
                (panel.rowsByKeyCode[panel.focusedKeyCode] ?: panel.rowsByKeyCode.values.firstOrNull())?.requestFocus()
            }
            // ipv4Row may be null, in which case focus does not move.
            21 -> (target as EthernetDetailPanel).ipv4Row?.requestFocus()
            22 -> (target as NetworkDetectPanel).retryRow.requestFocus()
            23 -> (target as RefreshConfigPanel).refreshRow.requestFocus()
            24 -> (target as ScrollToSelectedLambda).invoke()
            25 -> (target as SmartCleanPanel).headerRow.requestFocus()
            26 -> (target as WifiDetailPanel).ipv4Row?.requestFocus()
            27 -> {
                val overlay = target as WifiPasswordOverlay
                // Focus is requested on the password input before showKeyboard is called.
                overlay.passwordInput.requestFocus()
                overlay.showKeyboard()
            }
            else -> {
                // Every kind above 27 lands here. Nothing happens unless the panel is attached to
                // a window.
                val panel = target as WifiSettingsPanel
                if (panel.isAttachedToWindow) {
                    val controller = panel.connectionController
                    // The listener is pointed at the panel on every run, even when the receiver is
                    // already registered.
                    controller.listener = panel
                    // receiverRegistered keeps the receiver from being registered twice. It is set
                    // only after registration returns.
                    if (!controller.receiverRegistered) {
                        val filter = IntentFilter()
                        filter.addAction("android.net.wifi.SCAN_RESULTS")
                        filter.addAction("android.net.wifi.STATE_CHANGE")
                        filter.addAction("android.net.wifi.supplicant.STATE_CHANGE")
                        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED")
                        filter.addAction("android.net.wifi.RSSI_CHANGED")
                        filter.addAction("android.net.wifi.CONFIGURED_NETWORKS_CHANGE")
                        filter.addAction("android.net.wifi.LINK_CONFIGURATION_CHANGED")
                        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
                        filter.addAction("android.net.ethernet.ETH_STATE_CHANGED")
                        filter.addAction("android.net.ethernet.STATE_CHANGE")
                        filter.addAction("mitv.network.ethernet.action.ETHERNET_STATE_CHANGED")
                        // From API 33 the receiver is registered as exported; older releases
                        // call registerReceiver directly.
                        if (Build.VERSION.SDK_INT >= 33) {
                            controller.appContext.registerReceiver(controller.wifiReceiver, filter, Context.RECEIVER_EXPORTED)
                        } else {
                            controller.appContext.registerReceiver(controller.wifiReceiver, filter)
                        }
                        controller.receiverRegistered = true
                    }
                    // Any pending scan is removed first, so this path never leaves two delayed
                    // scans queued.
                    controller.handler.removeCallbacks(controller.periodicScanTask)
                    // 3 is the enabled Wi-Fi state
                    if (controller.wifiEnabledOverride != false && controller.wifiManager.wifiState == 3) {
                        // wifiEnabledOverride != false accepts true and null. The scan is queued 10 s
                        // later only when the manager also reports the enabled state.
                        controller.handler.postDelayed(controller.periodicScanTask, 10000L)
                    }
                    // The network list is refreshed whatever the Wi-Fi state is.
                    controller.refreshNetworks()
                    val sdk = Build.VERSION.SDK_INT
                    val context = panel.connectionController.appContext
                    // Permissions count as missing only when both checks return non-zero. On API
                    // 33+ those are nearby devices and fine location; from API 23 they are fine
                    // and coarse location. Below API 23 nothing is missing. For example, API 30
                    // with coarse location granted gives false.
                    val permissionsMissing = if (sdk >= 33) {
                        ContextCompat.checkSelfPermission(context, Manifest.permission.NEARBY_WIFI_DEVICES) != 0 && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != 0
                    } else {
                        sdk >= 23 && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != 0 && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != 0
                    }
                    if (permissionsMissing) {
                        panel.onRequestPermission.invoke()
                    }
                }
            }
        }
    }
}
