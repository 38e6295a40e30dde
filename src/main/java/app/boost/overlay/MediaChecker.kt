/*
 * Reports whether the configured boot popup has a usable file, using the same non-blank path and
 * CdnSignedDownloader.isComplete test as SplashDialog; unknown types give false.
 */
package app.boost.overlay

import app.desktop.DesktopMarqueeSnapshot
import app.network.CdnSignedDownloader
import java.io.File

object MediaChecker {
    fun hasMedia(config: DesktopMarqueeSnapshot): Boolean {
        // 检查开机弹窗媒体是否存在
        return when (config.bootPopupType) {
            "image" -> config.bootImage.localImagePath.isNotBlank() && CdnSignedDownloader.isComplete(File(config.bootImage.localImagePath))
            "video" -> config.bootVideo.localVideoPath.isNotBlank() && CdnSignedDownloader.isComplete(File(config.bootVideo.localVideoPath))
            else -> false
        }
    }
}
