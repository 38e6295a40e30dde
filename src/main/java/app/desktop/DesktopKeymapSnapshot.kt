package app.desktop

/**
 * 桌面键盘映射配置同步到的最新快照。
 */
data class DesktopKeymapSnapshot(
    val version: Long = 0,
    val items: List<KeymapRuleItem> = listOf<KeymapRuleItem>(),
    val notModified: Boolean = false,
)
