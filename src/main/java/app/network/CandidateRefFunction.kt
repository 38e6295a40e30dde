/*
 * Wraps one of two receivers as a no-argument function that returns Any. The private constructor
 * pairs each kind with its matching receiver type, so the cast in invoke always succeeds, and kind
 * 1 returns Unit after its call.
 */
package app.network

import com.sydavex.launcher.ui.settings.LauncherSettingsScreen

// 两个无参函数引用共用一个类：
//   kind 0 → DomainConfig::verifiedCandidates（返回已校验的候选列表，无配置时为空列表）
//   kind 1 → LauncherSettingsScreen::onThemeAppearanceChanged
class CandidateRefFunction private constructor(
    private val kind: Int,
    private val receiver: Any
) : () -> Any {

    constructor(config: DomainConfig) : this(0, config)

    constructor(settingsScreen: LauncherSettingsScreen) : this(1, settingsScreen)

    override fun invoke(): Any = when (kind) {
        0 -> (receiver as DomainConfig).currentConfig?.candidates ?: emptyList<String>()
        else -> {
            (receiver as LauncherSettingsScreen).onThemeAppearanceChanged()
            Unit
        }
    }
}
