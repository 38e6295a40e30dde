/*
 * Lifecycle observer built with a b_2 owner; each event, ON_START and ON_STOP included, reaches a
 * branch that does nothing.
 */
package app.lifecycle

import X.b_2
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * 前后台状态观察者
 */
class ForegroundObserver(
    private val owner: b_2
) : LifecycleEventObserver {
    
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            // 启动与停止事件不触发额外操作
            Lifecycle.Event.ON_START -> Unit
            Lifecycle.Event.ON_STOP -> Unit
            else -> { /* 其他事件忽略 */ }
        }
    }
}
