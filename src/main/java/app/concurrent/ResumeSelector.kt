/*
 * Tracks registration and cancellation in a lock-free state machine held in one volatile field.
 * The field starts at REGISTERING, becomes an immutable list of registered nodes, and can end at
 * CANCELLED or COMPLETED. registerNode and cancel both loop on compare-and-set, re-reading the
 * state after every lost race, so concurrent callers never overwrite each other's changes. invoke
 * forwards to cancel.
 */
package app.concurrent

import a3.d_2
import a3.e_2
import a3.o0_2
import c3.a_2
import c3.i_2
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

class ResumeSelector<R>: d_2(), RegistrationTarget, o0_2 {
    @Volatile
    private var state: Any? = SelectorStates.REGISTERING

    override fun tryRegister(passingNode: a_2, registration: Any?): Boolean {
        val result = registerNode(passingNode)

        if (result == 0) {
            return true
        } else {
            return false
        }
    }

    override fun cancel(cause: Throwable?) {
        while (true) {
            val currentState = STATE_UPDATER.get(this)

            // 已完成的状态不再转为取消态
            if (currentState === SelectorStates.COMPLETED) {
                return
            }
            // A successful swap replaces any registered-node list with CANCELLED, so the nodes
            // already recorded are dropped. A lost race loops to re-check for COMPLETED.
            if (STATE_UPDATER.compareAndSet(this, currentState, SelectorStates.CANCELLED)) {
                return
            }
        }
    }

    override fun onRegistrationDone(registration: i_2, index: Int) {
    }

    override fun invoke(cause: Throwable?) {
        cancel(cause)
    }

    // 返回 1：已加入登记列表；2：已取消；3：已结束
    fun registerNode(passingNode: a_2): Int {
        while (true) {
            val currentState = STATE_UPDATER.get(this)

            when (currentState) {
                is e_2 -> {
                    // An e_2 value is not handled here; the loop keeps re-reading until the state
                    // changes.
                    continue
                }
                SelectorStates.COMPLETED -> {
                    return 3
                }
                is ResumeSelector<*>.CancelledMarker -> {
                    return 3
                }
                SelectorStates.CANCELLED -> {
                    return 2
                }
                SelectorStates.REGISTERING -> {
                    val newState = listOf(passingNode)

                    if (STATE_UPDATER.compareAndSet(this, currentState, newState)) {
                        return 1
                    }
                    //交换失败继续
                }
                is List<*> -> {
                    // Builds a new list rather than mutating the old one, so readers of the
                    // previous state never see it change. For example, [n1] plus n2 gives [n1,
                    // n2].
                    val newState = currentState + passingNode

                    if (STATE_UPDATER.compareAndSet(this, currentState, newState)) {
                        return 1
                    }
                    // 失败继续
                }
                else -> {
                    throw IllegalStateException("Unexpected state: $currentState")
                }
            }
        }
    }

    /**
     * registerNode treats any instance of this as terminal, the same as COMPLETED.
     */
    inner class CancelledMarker
    companion object {
        private val STATE_UPDATER =
        AtomicReferenceFieldUpdater.newUpdater(ResumeSelector::class.java, Any::class.java, "state")
    }

}
