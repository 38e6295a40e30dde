/*
 * Immutable result of PreemptEvaluator.evaluate, holding the decision and the evidence behind it.
 * isHome and bootStartupPackage stay false and null unless a branch sets them.
 */
package app.boot

import com.sydavex.launcher.platform.boot.Confidence
import com.sydavex.launcher.platform.boot.ForegroundSource
import com.sydavex.launcher.platform.boot.ForegroundType
import com.sydavex.launcher.platform.boot.PreemptDecision

data class PreemptEvaluation(
    val decision: PreemptDecision,
    val reason: String,
    val topPackage: String?,
    val foregroundType: ForegroundType,
    val confidence: Confidence,
    val source: ForegroundSource,
    val isHome: Boolean = false,
    val bootStartupPackage: String? = null
)
