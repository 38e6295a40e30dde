package app.desktop

/** 桌面跑马灯配置同步到的最新快照。 */
data class DesktopMarqueeSnapshot(
    val version: Long = 1,
    val textMarquee: TextMarqueeConfig = TextMarqueeConfig(),
    val bootPopupType: String = "none",
    val bootImage: BootImageConfig = BootImageConfig(),
    val bootVideo: BootVideoConfig = BootVideoConfig(),
)
