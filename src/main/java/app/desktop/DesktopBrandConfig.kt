package app.desktop

/** Brand / title configuration received from backend. */
data class DesktopBrandConfig(
    val desktopName: String = "喜乐桌面",
    val showTitle: Boolean = true,
    val colorMode: String = "gradient",
    val solidColor: String = "#FFFFFF",
    val activeGradientId: String = "grad_gold",
    val customGradFrom: String = "#FFE259",
    val customGradTo: String = "#FFA751",
    val showLogo: Boolean = true,
    /** Backend logo URL */
    val logoUrl: String = "",
    /** Local logo path */
    val localLogoPath: String = "",
    /** Brand name color */
    val brandColor: String = ""
)
