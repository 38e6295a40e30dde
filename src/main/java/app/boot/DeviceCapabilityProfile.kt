/*
 * Describes the device and the foreground-resolution strategy to use on it. create picks the
 * resolver mode from the lowercased manufacturer string and fills the rest from defaults, so every
 * instance it returns has background start and preempt enabled.
 */
package app.boot

import android.os.Build
import com.sydavex.launcher.platform.boot.ResolverMode
import java.util.Locale

data class DeviceCapabilityProfile(
    val manufacturer: String = Build.MANUFACTURER,
    val model: String = Build.MODEL,
    val sdkInt: Int = Build.VERSION.SDK_INT,
    val preferredResolverMode: ResolverMode = ResolverMode.AUTO,
    val canStartHomeFromBackground: Boolean = true,
    val requiresUsageAccess: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1,
    val preemptEnabled: Boolean = true
) {
    companion object ProfileFactory {
        fun create(): DeviceCapabilityProfile {
            // Locale.ROOT keeps lowercasing independent of the device locale, so the contains
            // checks always match the same way.
            val manufacturer = Build.MANUFACTURER.lowercase(Locale.ROOT)
            // Checks run top to bottom and the first substring match wins. An unmatched
            // manufacturer falls back to AUTO, which makes resolve sort candidates by confidence.
            val resolverMode = when {
                manufacturer.contains("xiaomi") || manufacturer.contains("redmi") -> ResolverMode.USAGE_STATS
                manufacturer.contains("tcl") -> ResolverMode.RUNNING_TASKS
                manufacturer.contains("hisense") -> ResolverMode.AUTO
                manufacturer.contains("sony") -> ResolverMode.USAGE_STATS
                else -> ResolverMode.AUTO
            }
            val canStartFromBackground = true
            // Usage access counts as required from API 22, the same level at which the
            // usage-events probe starts running.
            val requiresUsage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
            return DeviceCapabilityProfile(
                preferredResolverMode = resolverMode,
                canStartHomeFromBackground = canStartFromBackground,
                requiresUsageAccess = requiresUsage,
                preemptEnabled = true
            )
        }
    }
}
