/*
 * The lock screen's configuration from the server: template style, title and subtitle, PIN and
 * hint, background (colour or image, dimmed by brightness 50..100), up to two QR codes (text, url
 * or image), which device details to show, and the version it was fetched at. The lock templates
 * read the subtitle as message and the QR switches as showQr and showSecondQr.
 */
package app.lockscreen

data class LockConfig(
    @JvmField val title: String = "",
    @JvmField val subtitle: String = "",
    @JvmField val style: String = "classic_shield",
    @JvmField val pinCode: String = "",
    @JvmField val showHint: Boolean = true,
    @JvmField val brightness: Int = 100,
    @JvmField val backgroundType: String = "color",
    @JvmField val backgroundColor: String = "#111827",
    @JvmField val backgroundImage: String = "",
    @JvmField val qrEnabled: Boolean = false,
    @JvmField val qrType: String = "url",
    @JvmField val qrContent: String = "",
    @JvmField val qrTitle: String = "",
    @JvmField val secondQrEnabled: Boolean = false,
    @JvmField val secondQrType: String = "url",
    @JvmField val secondQrContent: String = "",
    @JvmField val secondQrTitle: String = "",
    @JvmField val showChannel: Boolean = true,
    @JvmField val showIp: Boolean = true,
    @JvmField val showMac: Boolean = true,
    @JvmField val version: String = "",
) {
    @JvmField
    val message: String = subtitle

    @JvmField
    val showQr: Boolean = qrEnabled

    @JvmField
    val showSecondQr: Boolean = secondQrEnabled
}
