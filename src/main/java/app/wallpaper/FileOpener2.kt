/*
 * Runs one of many small UI actions, selected by kind when the runnable is executed. The target is
 * cast in each branch to the type that branch expects, so a kind paired with a target of another
 * type throws ClassCastException in run. Both values are fixed at construction, and the branches
 * share no state; each works only on its own target and that type's members. Kinds outside 0 to 28
 * fall to the final branch, which treats the target as a SmartCleanPanel.
 */
package app.wallpaper

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.View
import android.view.ViewGroup
import app.boost.overlay.ActionMenuDialog
import app.boost.overlay.BoostToast
import app.boost.overlay.FirstHomeReveal
import app.boost.overlay.OverlayTask
import app.dialog.AnchoredActionDialog
import app.dialog.UiActionRunner
import app.home.recommend.LoadCallback
import app.home.recommend.MultiActionLambda
import app.range.MathUtils
import app.settings.HtmlDocumentDialog
import app.ui.misc.ThemeColors
import app.ui.misc.ToastHelper
import app.ui.misc.WallpaperLoader
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.StyledPlayerControlView
import com.sydavex.launcher.ui.TvScreenScaler
import com.sydavex.launcher.ui.apps.AllAppsScreen
import com.sydavex.launcher.ui.common.AppStatusBadgeView
import com.sydavex.launcher.ui.common.MarqueeTextView
import com.sydavex.launcher.ui.developer.BackdoorActivity
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import com.sydavex.launcher.ui.home.FocusDockBackdropView
import com.sydavex.launcher.ui.home.HomeScreen
import com.sydavex.launcher.ui.home.MarqueeBannerView
import com.sydavex.launcher.ui.home.MarqueeRestartAction
import com.sydavex.launcher.ui.home.MarqueeScrollSurfaceView
import com.sydavex.launcher.ui.home.WeatherCityPickerDialog
import com.sydavex.launcher.ui.screensaver.ScreensaverView
import com.sydavex.launcher.ui.settings.AboutUsScreen
import com.sydavex.launcher.ui.settings.BootStartupPanel
import com.sydavex.launcher.ui.settings.DeviceInfoPanel
import com.sydavex.launcher.ui.settings.LauncherSettingsScreen
import com.sydavex.launcher.ui.settings.NetSpeedPanel
import com.sydavex.launcher.ui.settings.NetworkDetectPanel
import com.sydavex.launcher.ui.settings.SettingsContentPanel
import com.sydavex.launcher.ui.settings.SmartCleanPanel

/**
 * One instance carries one action; run can be called again and repeats the same branch on the same
 * target.
 */
class FileOpener2(val kind: Int, val target: Any) : Runnable {
    override fun run() {
        when (kind) {
            0 -> (target as () -> Unit).invoke()
            1 -> (target as LoadCallback).invoke(null)
            2 -> {
                val screen = target as AllAppsScreen
                val companion = AllAppsScreen.Companion
                // A pending scroll is applied only while the screen is not suppressed; otherwise
                // the index is kept for a later run.
                if (!screen.suppressFocus) {
                    val pending = screen.pendingPosition
                    if (pending != -1) {
                        // The index is reset to -1 before scrolling, so a repeated run does not
                        // scroll again to the same position.
                        screen.pendingPosition = -1
                        screen.focusBannerSlot(pending)
                    }
                }
            }
            // Places the dialog's panel and arrow beside the anchor in design coordinates,
            // choosing the right side when it fits and the left side otherwise.
            3 -> {
                val dialog = target as AnchoredActionDialog
                val metrics = dialog.context.resources.displayMetrics
                // Before the window is laid out its decor view reports 0, so the screen size from
                // display metrics is used instead.
                val parentWidth = dialog.window?.decorView?.width?.takeIf { it > 0 } ?: metrics.widthPixels
                val parentHeight = dialog.window?.decorView?.height?.takeIf { it > 0 } ?: metrics.heightPixels
                val contentHeight = dialog.computeHeight()
                val anchor = dialog.anchor
                val anchorLoc = dialog.anchorLocation
                anchor.getLocationOnScreen(anchorLoc)
                val selfMeasuredWidth = anchor.width
                // An anchor with no measured size yet, shown as 0, falls back to the width and
                // height stored on the dialog.
                val anchorW = if (selfMeasuredWidth > 0) selfMeasuredWidth else dialog.anchorWidth
                val selfMeasuredHeight = anchor.height
                val anchorH = if (selfMeasuredHeight > 0) selfMeasuredHeight else dialog.anchorHeight
                val designWidth = TvScreenScaler.designWidth
                val anchorLeft = TvScreenScaler.ScaleMath.toDesignX(anchorLoc[0], parentWidth, parentHeight)
                val anchorTop = TvScreenScaler.ScaleMath.toDesignY(anchorLoc[1], parentWidth, parentHeight)
                // Narrow anchors, 200 or less, get a 44-unit gap and wider ones 22.
                val gap = if (anchorW <= 200) 44f else 22f
                val rightX = anchorLeft + anchorW + gap
                val panelWidth = 256f
                // Checked against a fixed 1920 width with a 24-unit margin: anchorLeft 1500, width
                // 180 gives gap 44, rightX 1724, and 1724+256+24 = 2004 > 1920, so the panel goes
                // left at 1500-44-256 = 1200.
                val wouldFitRight = rightX + panelWidth + 24f <= 1920f
                val pointsLeft = wouldFitRight
                val panelX = if (pointsLeft) rightX else anchorLeft - gap - panelWidth
                // The panel is centered on the anchor's vertical middle, then kept 24 units from
                // the top and bottom: arrowTop 100 with contentHeight 400 gives -100, clamped to
                // 24.
                val arrowTop = anchorTop + anchorH / 2f
                val panelY = MathUtils.clamp(arrowTop - contentHeight / 2f, 24f, (TvScreenScaler.designHeight - contentHeight - 24).toFloat())
                dialog.panel.x = panelX
                dialog.panel.y = panelY
                dialog.arrow.pointsLeft = pointsLeft
                dialog.arrow.invalidate()
                // With the panel on the right the arrow sits 18 units left of it; on the left it
                // overlaps the panel's right edge by 2, e.g. 1200+256-2 = 1454.
                dialog.arrow.x = if (pointsLeft) panelX - 20f + 2f else panelX + panelWidth - 2f
                dialog.arrow.y = arrowTop - 18.5f
                dialog.arrow.visibility = View.VISIBLE
                dialog.panel.visibility = View.VISIBLE
                // Focus goes to the first child of the panel, and nothing is focused when the
                // panel is empty.
                dialog.panel.getChildAt(0)?.requestFocus()
            }
            4 -> (target as AnchoredActionDialog.ManageAction).action.invoke()
            5 -> {
                val view = target as AppStatusBadgeView
                val binding = AppStatusBadgeView.activeBadges
                view.refresh()
            }
            6 -> (target as MarqueeTextView).prepareMarquee()
            7 -> {
                val activity = target as BackdoorActivity
                val pkg = activity.packageName
                val pm = activity.packageManager
                val default = pm.getLaunchIntentForPackage(pkg)
                // CLEAR_TASK with NEW_TASK starts the launch activity in a fresh task, and the
                // launch is skipped when the package has no launch intent.
                default?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                val captured = default
                if (captured != null) {
                    activity.startActivity(captured)
                }
                // The activity is finished and the process is then killed, so no code after this
                // branch runs in this process.
                activity.finish()
                android.os.Process.killProcess(android.os.Process.myPid())
            }
            // 此目标无需执行任何操作
            8 -> {}
            9 -> (target as FirstHomeReveal).reveal("timeout")
            10 -> {
                val view = target as FocusDockBackdropView
                val context = view.context
                WallpaperLoader.loadWallpaperAsync(
                    context, true,
                    MultiActionLambda(5, view)
                )
            }
            11 -> {
                // The background priority stays on the thread that calls run, so it also applies
                // to anything that thread runs afterwards.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
                (target as Runnable).run()
            }
            12 -> {
                val screen = target as HomeScreen
                // The pending task is cleared before the layout refresh.
                screen.pendingTask = null
                screen.refresh()
            }
            13 -> {
                val toast = target as BoostToast
                // The fade-out starts only for a visible toast that is not already dismissing, so
                // repeated runs do not stack animations; OverlayTask kind 1 runs after the 220 ms.
                if (toast.visible && !toast.dismissing) {
                    toast.toast.animate()
                        .alpha(0f)
                        .scaleX(0.95f)
                        .scaleY(0.95f)
                        .translationY(16f)
                        .setDuration(220)
                        .withEndAction(OverlayTask(toast, 1))
                        .start()
                }
            }
            14 -> {
                val view = target as MarqueeBannerView
                val defaultGap = MarqueeBannerView.FRAME_ZERO
                // Scrolling is started only when it is not already running, so a repeated post
                // does not restart it.
                if (!view.isScrollRunning()) {
                    view.startOrResume()
                }
            }
            15 -> {
                val default = MarqueeBannerView.FRAME_ZERO
                val lambda = target as MarqueeRestartAction
                lambda.invoke()
            }
            16 -> {
                val imageView = target as MarqueeBannerView.BackgroundImageView
                val defaultOffset = MarqueeBannerView.BackgroundImageView.DEFAULT_OFFSET
                imageView.loadBitmap()
            }
            17 -> {
                val surface = target as MarqueeScrollSurfaceView
                // 清空跑马灯画布
                val gap = MarqueeScrollSurfaceView.Companion
                // Drawing happens under surfaceLock and only while surfaceReady is set, so the
                // surface is not locked after it has gone.
                synchronized(surface.surfaceLock) {
                    if (surface.surfaceReady) {
                        // lockCanvas failing or returning null skips the clear without throwing.
                        runCatching { surface.holder.lockCanvas() }.getOrNull()?.also { canvas ->
                            try {
                                // CLEAR mode sets every pixel to fully transparent instead of
                                // blending over the previous frame.
                                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                            } finally {
                                // Posting in finally releases the canvas even if the draw throws,
                                // and any error from the unlock itself is discarded.
                                runCatching { surface.holder.unlockCanvasAndPost(canvas) }
                            }
                        }
                    }
                    Unit
                }
            }
            18 -> {
                val dialog = target as ActionMenuDialog
                val anchor = dialog.anchor
                // 确保祖先 ViewGroup 的 descendantFocusability 不会拦截焦点
                var parent: android.view.ViewParent? = anchor.parent
                // Every ancestor that blocks descendant focus is switched to
                // FOCUS_AFTER_DESCENDANTS; without this the anchor's requestFocus would fail.
                while (parent is ViewGroup) {
                    val group = parent as ViewGroup
                    if (group.descendantFocusability ==
                        android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS
                    ) {
                        group.descendantFocusability =
                            android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS
                    }
                    parent = group.parent
                }
                anchor.requestFocus()
                // The focus outline animation runs only when the anchor is a FocusOutlineFrame.
                val anchor2 = anchor as? FocusOutlineFrame
                anchor2?.let {
                    val flag = FocusOutlineFrame.focusInInterpolator
                    it.animateFocus(true, true)
                }
            }
            19 -> {
                val dialog = target as WeatherCityPickerDialog
                // cityIndex selects the entry in both provinceItems and provinces; an index out of
                // range ends the branch without scrolling or focusing.
                val province = dialog.provinceItems.getOrNull(dialog.cityIndex)
                if (province != null) {
                    // The city position is the first city whose locationId equals
                    // selectedCityCode, or 0 when there is none or the list is missing.
                    val cityPosition = dialog.provinces.getOrNull(dialog.cityIndex)
                        ?.cities
                        ?.indexOfFirst { it.locationId == dialog.selectedCityCode }
                        ?.takeIf { it >= 0 } ?: 0
                    val city = dialog.cityItems.getOrNull(cityPosition)
                    val viewTop = province.container.top
                    // Each list is scrolled so its row sits 160 px below the top, but never past
                    // 0: top 500 scrolls to 340, top 100 to 0.
                    dialog.provinceScroll.scrollTo(0, (viewTop - 160).coerceAtLeast(0))
                    city?.container?.let { c ->
                        val cityTop = c.top
                        dialog.cityScroll.scrollTo(0, (cityTop - 160).coerceAtLeast(0))
                    }
                    dialog.updateProvinceHighlights()
                    dialog.updateCityHighlights()
                    province.container.requestFocus()
                }
            }
            20 -> {
                (target as PlayerControlView).hide()
            }
            21 -> {
                (target as StyledPlayerControlView).hide()
            }
            22 -> {
                val view = target as ScreensaverView
                // Clock settings are applied only while the view is attached, so a run arriving
                // after detach does nothing.
                if (view.isAttachedToWindow) {
                    view.applyClockSettings()
                }
            }
            23 -> {
                val screen = target as AboutUsScreen
                // The placeholder is replaced with a dash only if it is still showing, so a
                // version text that was already filled in is left untouched.
                val isVersionPending = screen.serialNumberView?.text == "获取中…"
                if (isVersionPending) {
                    screen.serialNumberView?.text = "—"
                }
            }
            24 -> (target as HtmlDocumentDialog).showTextDialog()
            25 -> {
                val panel = target as BootStartupPanel
                // Focuses the first row; an empty list leaves focus unchanged.
                val row = panel.rows.firstOrNull()
                row?.requestFocus()
            }
            26 -> {
                val panel = target as DeviceInfoPanel
                val row = panel.deviceNumberRow
                // As with the version text, only the loading placeholder is replaced, and a real
                // device number is kept.
                val isLoading = row.currentValue == "获取中…"
                if (isLoading) {
                    row.setValue("—", true)
                }
            }
            27 -> {
                val panel = target as SettingsContentPanel
                // The two panel types get their work posted as UiActionRunner kinds 22 and 25, so
                // it runs on a later message; any other panel is focused at once.
                when (panel) {
                    is NetworkDetectPanel -> panel.post(UiActionRunner(22, panel))
                    is SmartCleanPanel -> panel.post(UiActionRunner(25, panel))
                    else -> panel.requestFocus()
                }
            }
            28 -> {
            }
            else -> {
                // Ends a cleaning pass: stops the spin, marks the three rows as done, shows a
                // summary with freedMb, sets the state to FINISHED and re-enables rescanning.
                val panel = target as SmartCleanPanel

                // 停止旋转动画
                panel.spinAnimator.cancel()
                // Scale and rotation are reset because the cancelled animator leaves the icon at
                // whatever frame it had reached.
                panel.iconView.scaleX = 1f
                panel.iconView.scaleY = 1f
                panel.iconView.rotation = 0f
                panel.iconView.setColorFilter(ThemeColors.colorSuccess)

                // 更新各行状态
                panel.cacheRow.setValue("已优化", true)
                panel.cacheRow.setStatusIcon(true)
                panel.backgroundAppsRow.setValue("已清除", true)
                panel.backgroundAppsRow.setStatusIcon(true)
                panel.memoryRow.setValue("已释放", true)
                panel.memoryRow.setStatusIcon(true)

                // 显示完成汇总
                panel.statusText.text = "清理完成！已为您释放 ${panel.freedMb}MB 内存，系统更流畅"
                panel.statusText.setTextColor(Color.rgb(82, 196, 26))

                // 更新状态
                panel.state = SmartCleanPanel.CleanState.FINISHED

                // 恢复重扫行
                panel.rescanRow.setEnabled(true)
                panel.rescanRow.setTitle("重新扫描")
                // Clearing the rescan row's value removes any text it showed while the pass was
                // running.
                panel.rescanRow.setValue(null)

                // Toast 提示
                ToastHelper.showError(panel.context, "已为您释放 ${panel.freedMb}MB 内存，系统运行更流畅！")

                // UiActionRunner kind 25 is posted, so it runs after the current message has
                // finished.
                panel.post(UiActionRunner(25, panel))
            }
        }
    }
}
