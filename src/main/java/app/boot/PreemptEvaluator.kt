/*
 * Decides whether the launcher should take over from the app now in the foreground, and returns a
 * PreemptEvaluation with a decision, a reason code and the evidence behind it. evaluate runs fixed
 * checks in order and returns at the first match. The checks are the launcher's own lifecycle
 * flag, then the package reported by the ForegroundPackageResolver, the boot-startup exemptions,
 * the confidence gate and finally the HomeRegistry classification. Only a high-confidence top
 * package classified as OTHER_HOME gives PREEMPT.
 */
package app.boot

import android.content.Context
import com.sydavex.launcher.platform.boot.Confidence
import com.sydavex.launcher.platform.boot.ForegroundSource
import com.sydavex.launcher.platform.boot.ForegroundType
import com.sydavex.launcher.platform.boot.PreemptDecision

/**
 * Both lambdas are called fresh on each evaluate call, so they must reflect current state.
 * isAppStarting is consulted only when a non-blank boot-startup package is given.
 */
class PreemptEvaluator(
    val homeRegistry: HomeRegistry,
    val foregroundResolver: PackageInfoProvider,
    val isLauncherForeground: () -> Boolean,
    val isAppStarting: () -> Boolean
) {

    /**
     * bootStartupPackage may be null or blank, and either one skips the boot-app exemptions
     * entirely. It is trimmed before comparison, so " com.a " matches a top package of com.a.
     */
    fun evaluate(
        context: Context,
        bootStartupPackage: String?
    ): PreemptEvaluation {
        // Falls back to an empty string. The top package is already known to be non-blank by Step
        // 4, so an empty value here can never match it.
        val myPackage = context.packageName ?: ""

        // Step 1: Launcher already in foreground (process lifecycle)
        if (isLauncherForeground()) {
            // Returns before the resolver is called, so no foreground lookup happens when the
            // lifecycle flag already says the launcher is visible.
            return PreemptEvaluation(
                decision = PreemptDecision.KEEP_CURRENT,
                reason = "SELF_ALREADY_FOREGROUND",
                topPackage = myPackage,
                foregroundType = ForegroundType.SELF_HOME,
                confidence = Confidence.HIGH,
                source = ForegroundSource.PROCESS_LIFECYCLE
            )
        }

        // Step 2: Resolve top package
        val topInfo = foregroundResolver.resolve(context)
        // May be null or blank. The resolver's confidence and source are carried into the later
        // results, except where a branch sets a fixed HIGH.
        val top = topInfo.packageName

        // Step 3: UNKNOWN - no package info
        if (top.isNullOrBlank()) {
            return PreemptEvaluation(
                decision = PreemptDecision.UNKNOWN,
                reason = "TOP_PACKAGE_UNAVAILABLE",
                topPackage = null,
                foregroundType = ForegroundType.UNKNOWN,
                confidence = topInfo.confidence,
                source = topInfo.source,
                isHome = false
            )
        }

        // Step 4: Launcher itself on top
        if (top == myPackage) {
            // Reports HIGH confidence whatever the resolver said, so a self match wins even when
            // the reading was uncertain.
            return PreemptEvaluation(
                decision = PreemptDecision.KEEP_CURRENT,
                reason = "SELF_ON_TOP",
                topPackage = top,
                foregroundType = ForegroundType.SELF_HOME,
                confidence = Confidence.HIGH,
                source = topInfo.source
            )
        }

        // Step 5: Classify foreground type
        val ftype = homeRegistry.resolveType(top)

        // Step 6: Boot-startup app handling
        val bootPkg = bootStartupPackage?.trim() ?: ""
        if (bootPkg.isNotBlank()) {
            // The boot app is kept and labelled NORMAL_APP even if the registry classified it
            // otherwise. This check comes before the confidence gate, so a low-confidence match
            // still keeps it.
            if (top == bootPkg) {
                return PreemptEvaluation(
                    decision = PreemptDecision.KEEP_CURRENT,
                    reason = "BOOT_APP_ON_TOP",
                    topPackage = top,
                    foregroundType = ForegroundType.NORMAL_APP,
                    confidence = topInfo.confidence,
                    source = topInfo.source,
                    bootStartupPackage = bootPkg
                )
            }
            // If boot app is busy starting and top is not a known home, don't interfere
            if (isAppStarting() && ftype != ForegroundType.OTHER_HOME) {
                // A known other home skips this branch and falls through to the confidence gate,
                // so it can still be preempted while the boot app is starting. Any other type,
                // UNKNOWN included, is left alone.
                return PreemptEvaluation(
                    decision = PreemptDecision.KEEP_CURRENT,
                    reason = "BOOT_APP_STARTING",
                    topPackage = top,
                    foregroundType = ftype,
                    confidence = topInfo.confidence,
                    source = topInfo.source,
                    bootStartupPackage = bootPkg
                )
            }
        }

        // Step 7: Low confidence -> UNKNOWN
        if (topInfo.confidence != Confidence.HIGH) {
            // Any confidence other than HIGH ends here, so PREEMPT is never returned from an
            // uncertain reading. The reason ends with the confidence value's string form, and
            // isHome still flags an OTHER_HOME classification.
            return PreemptEvaluation(
                decision = PreemptDecision.UNKNOWN,
                reason = "CONFIDENCE_NOT_HIGH_${topInfo.confidence}",
                topPackage = top,
                foregroundType = ftype,
                confidence = topInfo.confidence,
                source = topInfo.source,
                isHome = ftype == ForegroundType.OTHER_HOME
            )
        }

        // Step 8: Final decision based on foreground type
        return when (ftype) {
            // The only path to PREEMPT is a different home app seen with HIGH confidence and with
            // no boot-app exemption applying.
            ForegroundType.OTHER_HOME -> PreemptEvaluation(
                decision = PreemptDecision.PREEMPT,
                reason = "OTHER_HOME_CONFIRMED",
                topPackage = top,
                foregroundType = ForegroundType.OTHER_HOME,
                confidence = Confidence.HIGH,
                source = topInfo.source,
                isHome = true
            )
            ForegroundType.NORMAL_APP -> PreemptEvaluation(
                decision = PreemptDecision.KEEP_CURRENT,
                reason = "NORMAL_APP_ACTIVE",
                topPackage = top,
                foregroundType = ForegroundType.NORMAL_APP,
                confidence = Confidence.HIGH,
                source = topInfo.source
            )
            // Reached when the registry classifies a package other than this app's own as
            // SELF_HOME. The current app is kept.
            ForegroundType.SELF_HOME -> PreemptEvaluation(
                decision = PreemptDecision.KEEP_CURRENT,
                reason = "SELF_HOME_ACTIVE",
                topPackage = top,
                foregroundType = ForegroundType.SELF_HOME,
                confidence = Confidence.HIGH,
                source = topInfo.source
            )
            // Confidence is HIGH but the registry could not classify the package, so the caller
            // gets UNKNOWN rather than a preempt.
            ForegroundType.UNKNOWN -> PreemptEvaluation(
                decision = PreemptDecision.UNKNOWN,
                reason = "TYPE_UNKNOWN",
                topPackage = top,
                foregroundType = ForegroundType.UNKNOWN,
                confidence = Confidence.HIGH,
                source = topInfo.source
            )
        }
    }
}
