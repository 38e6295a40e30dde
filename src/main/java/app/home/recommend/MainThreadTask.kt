/*
 * A Runnable that picks one of several small UI jobs by tag. index is the job's integer argument,
 * and payload is the object it acts on, cast to the type that tag expects. A payload of the wrong
 * type throws ClassCastException at that cast. The jobs scroll the recommendation strip, restore
 * focus in lists, pickers and the settings sidebar, react to audio focus changes, refresh launcher
 * state, log shortcut clicks and draw download progress. The secondary constructors fix tag 5 for
 * an AppItem and tag 4 for a LauncherActivity.
 */
package app.home.recommend

import android.animation.ValueAnimator
import android.media.AudioManager
import android.os.SystemClock
import android.view.View
import app.analytics.AnalyticsManager
import app.audio.AudioFocusController
import app.numeric.isActivityAlive
import com.sydavex.launcher.app.LauncherActivity
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import com.sydavex.launcher.ui.home.ShortcutAdapter
import com.sydavex.launcher.ui.home.ShortcutAppPickerDialog
import com.sydavex.launcher.ui.home.ShortcutPickerTile
import com.sydavex.launcher.ui.settings.SettingsSidebar
import com.sydavex.launcher.ui.theme.recommendation.KtvRecommendationLayout
import com.sydavex.launcher.ui.tools.FileManagerScreen
import com.sydavex.launcher.ui.tools.ThemeScreen
import app.settings.SidebarRowRunnable
import app.upgrade2.UpgradeDialog

class MainThreadTask(private val index: Int, private val tag: Int, private val payload: Any?) : Runnable {

    constructor(index: Int, app: AppItem) : this(index, 5, app)

    // The array argument is not used.
    constructor(activity: LauncherActivity, index: Int, extra: LongArray) : this(index, 4, activity)

    override fun run() {
        when (tag) {
            0 -> {
                // 滚动到目标卡片居中处；先取消上一个动画，不要叠加
                val scrollView = payload as View
                // Before layout the width is 0, so 1920 stands in for it.
                val dm = scrollView.width.takeIf { it > 0 } ?: 1920

                val totalItems = KtvRecommendationLayout.items.size
                // The index is clamped to the item range, then centred. With index 2, width 1920
                // and 10 items, offset = 2*516 + 306 - 960 = 378. maxX = 9*96 + (10*420 + 192) -
                // 1920 = 3336. The target is therefore 378. An empty list scrolls to 0.
                val targetScrollX = if (totalItems > 0 && dm > 0) {
                    val lastIndex = totalItems - 1
                    val offset = index.coerceIn(0, lastIndex) * 516 + 306 - dm / 2
                    val maxX = (if (lastIndex < 0) 0 else lastIndex) * 96 + (totalItems * 420 + 192) - dm
                    offset.coerceIn(0, if (maxX < 0) 0 else maxX)
                } else 0

                val now = SystemClock.uptimeMillis()
                // Navigation counts as hot while the previous scroll animation is still running,
                // or when the previous run was under 280 ms ago.
                val isHot =
                    (KtvRecommendationLayout.pendingAnimator?.isRunning == true) || (now - KtvRecommendationLayout.lastRefreshTime) < 280

                KtvRecommendationLayout.lastRefreshTime = now
                // Every run takes a fresh sequence number, which is handed to the reset listener
                // of the animator started below.
                val curIndex = ++KtvRecommendationLayout.selectedIndex
                // Cancelling first keeps two animators from writing scrollX at the same time.
                KtvRecommendationLayout.pendingAnimator?.cancel()

                val currentScrollX = scrollView.scrollX
                val deltaX = currentScrollX - targetScrollX
                // Moves of 2 px or less are skipped. During hot navigation, a jump farther than
                // 1032 px (two 516 px card steps) snaps into place instead of animating.
                if (kotlin.math.abs(deltaX) > 2) {
                    if (isHot && kotlin.math.abs(deltaX) > 1032) {
                        // 快速连续导航且距离过远时直接定位
                        scrollView.scrollTo(targetScrollX, 0)
                    } else {
                        val animator = ValueAnimator.ofInt(currentScrollX, targetScrollX).apply {
                            // Hot navigation uses a shorter animation, 180 ms instead of 280 ms,
                            // so the strip keeps pace with repeated key presses.
                            duration = if (isHot) 180L else 280L
                            interpolator = FocusOutlineFrame.focusInInterpolator
                            addUpdateListener(TargetedAnimatorListener(0, scrollView))
                            addListener(KtvLayoutResetListener(curIndex))
                        }
                        // The animator is stored so the next run can see that it is still running
                        // and cancel it.
                        KtvRecommendationLayout.pendingAnimator = animator
                        animator.start()
                    }
                }
            }
            1 -> {
                val uiState = payload as FileManagerScreen
                // Once the screen is destroyed, the focus request is dropped.
                if (!uiState.destroyed) {
                    uiState.listController.focusPosition(index)
                }
            }
            2 -> {
                val uiState = payload as ThemeScreen
                // The holder lookup can yield null, and then nothing takes focus.
                val holder = uiState.recyclerView.findViewHolderForAdapterPosition(index)
                holder?.itemView?.requestFocus()
            }
            3 -> {
                val focus = (payload as AudioFocusController.Listener).owner
                // index carries the AudioManager focus-change code. Ducking sets state 3, and a
                // transient loss sends command 0 and sets state 2. A full loss sends -1 and
                // abandons focus, while a gain sets state 1 before sending 1. Any other code is
                // ignored.
                when (index) {
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> focus.setFocusState(3)
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                        focus.executeCommand(0)
                        focus.setFocusState(2)
                    }
                    AudioManager.AUDIOFOCUS_LOSS -> {
                        focus.executeCommand(-1)
                        focus.abandonFocus()
                    }
                    AudioManager.AUDIOFOCUS_GAIN -> {
                        focus.setFocusState(1)
                        focus.executeCommand(1)
                    }
                }
            }
            4 -> {
                val ctx = payload as LauncherActivity
                if (ctx.isActivityAlive()) { // 界面仍存活时才刷新状态
                    val ctrl = ctx.controller
                    if (ctrl != null) {
                        ctx.render(ctrl.state)
                        // Only index 2 runs the extra boot step, and only while boot is not done
                        // and the dialog is not hidden.
                        if (index == 2) {
                            if (!ctx.bootDone && !ctx.dialogHidden) {
                                ctx.dismissBootCover()
                                ctx.refreshBanner()
                            }
                        }
                    }
                }
            }
            5 -> {
                // 上报快捷方式点击
                val itemPayload = payload as AppItem
                val idx = index
                val slot = "shortcut_$idx"
                AnalyticsManager.tracker.logEvent("shortcut_click", mapOf(
                    "slot_index" to idx,
                    "shortcut_key" to slot,
                    "package_name" to (itemPayload.packageName ?: "none")
                ))
            }
            6 -> {
                val sk = payload as UpgradeDialog
                val pValue = index

                // 按下载进度拉伸进度条
                val w = sk.updateButton.width.takeIf { it > 0 } ?: 600
                val widthPixel = (pValue / 100f * w).toInt()

                val params = sk.progressFillView.layoutParams
                // Assigning layoutParams requests a new layout, so it happens only when the width
                // actually changes.
                if (params.width != widthPixel) {
                    params.width = widthPixel
                    sk.progressFillView.layoutParams = params
                }

                // 已知总大小时附加“已下载 / 总大小”
                val info = sk.upgrade
                val sizeStr = if (info.apkSize > 0) {
                    // The downloaded bytes are truncated to a whole number before conversion. For
                    // example, 50% of 209715200 bytes gives " (100.0MB / 200.0MB)". Locale.US
                    // keeps the decimal point as "." whatever the device locale is.
                    val mbDl = (pValue / 100.0 * info.apkSize).toLong() / (1024 * 1024.0)
                    val allMb = info.apkSize / (1024 * 1024.0)
                    " (${String.format(java.util.Locale.US, "%.1fMB", mbDl)} / ${String.format(java.util.Locale.US, "%.1fMB", allMb)})"
                } else ""

                sk.upgradeBtnLabel.text = "正在下载 $pValue%$sizeStr"
            }
            7 -> {
                val adp = payload as ShortcutAppPickerDialog
                val targetX = index

                // If the picker's focus has moved since this task was posted, the task does
                // nothing.
                if (adp.focusIndex == targetX) {
                    val uiHost = adp.grid
                    // The layout-manager lookup is tried first, then the holder lookup. If neither
                    // yields a tile, nothing is focused.
                    val tile = uiHost.layoutManager?.findViewByPosition(targetX) as? ShortcutPickerTile
                        ?: (uiHost.findViewHolderForAdapterPosition(targetX) as? ShortcutAdapter.ShortcutViewHolder)?.tile

                    // 让目标格子获得焦点
                    if (tile != null) {
                        if (!tile.frame.isFocused) tile.frame.requestFocus()
                        tile.ensureVisibleOnScreen()
                    }
                }
            }
            else -> {
                val sidbar = payload as SettingsSidebar
                // An index outside the sidebar's rows returns without doing anything.
                val v = sidbar.itemViews.getOrNull(index) ?: return
                v.requestFocus()
                sidbar.refreshItemStates()
                // The row follow-up is posted, so it runs after the item states have been
                // refreshed.
                sidbar.post(SidebarRowRunnable(sidbar, v, 0))
            }
        }
    }
}
