/*
 * Holds the suspended state of NetworkDetectPanel.runCheck between resumptions. The public
 * fields keep its locals across suspension points. Each resume stores the result and runs
 * runCheck again for this object's completion.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.settings

import app.wifi.connection.GatewayProbeDetail
import com.sydavex.launcher.ui.settings.NetworkDetectPanel
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.ContinuationImpl

// Continuation state of NetworkDetectPanel.runCheck.
internal class RunCheckStepsContinuation(
    private val panel: NetworkDetectPanel,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {

    public var network: GatewayProbeDetail? = null
    public var ready: Boolean = false
    public var timeMillis: Long = 0
    public var owner: NetworkDetectPanel? = null
    public var result: Any? = null
    public var labelBits: Int = 0

    override fun invokeSuspend(r: Result<Any?>): Any? {
        result = r
        // The sign bit is set while the lower bits are kept, before re-entry.
        labelBits = labelBits or Int.MIN_VALUE
        return panel::runCheck.startCoroutineUninterceptedOrReturn(completion!!)
    }
}
