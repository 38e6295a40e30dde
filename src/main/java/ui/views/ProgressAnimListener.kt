/*
 * An animator update listener whose behavior is chosen by kind, with target cast to a different
 * type for each kind. Kind 0 redraws the parent of the owner's container on every frame. Kind 1
 * applies the animated Float as alpha to the optional extra view group and to the holder's
 * fadingView. Any other kind reads an Int progress, updates a SmartCleanPanel's status text and
 * rows, and finishes the scan at 100.
 */
package ui.views

import android.animation.ValueAnimator
import android.view.View
import com.sydavex.launcher.ui.settings.SmartCleanPanel
import widget.ContainerHost.OwnerRef
import anim.AnimatedHolder

class ProgressAnimListener(val target: Any, val kind: Int, val extra: Any?) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        when (kind) {
            0 -> {
                val ref = target as OwnerRef
                (ref.owner.container.parent as View).invalidate()
            }
            1 -> {
                val holder = target as AnimatedHolder
                val alpha = valueAnimator.animatedValue as Float
                val label = extra as android.view.ViewGroup?
                label?.alpha = alpha
                holder.fadingView?.alpha = alpha
            }
            else -> {
                val panel = target as SmartCleanPanel
                val progress = valueAnimator.animatedValue as Int
                val amber = panel.backgroundAppsRow
                val label = panel.statusText
                // The bands are checked in order. For example, progress 50 falls in 31..65, which
                // updates the label, the background apps row and the cache row. Values outside
                // 0..100 change nothing.
                when {
                    progress in 0..30 -> {
                        label.text = "正在扫描系统后台残留应用… ${progress}%"
                        amber.setValue("正在分析进程…", true)
                    }
                    progress in 31..65 -> {
                        label.text = "正在检索临时缓存与系统运行日志… ${progress}%"
                        amber.setValue("发现 6 个后台应用", true)
                        panel.cacheRow.setValue("正在分析缓存…", true)
                    }
                    progress in 66..99 -> {
                        label.text = "正在计算可释放运行内存与无用残留… ${progress}%"
                        panel.cacheRow.setValue("发现约 180MB 缓存", true)
                        panel.memoryRow.setValue("正在校验…", true)
                    }
                    progress == 100 -> {
                        SmartCleanPanel.finishScan(panel)
                    }
                }
            }
        }
    }
}
