/*
 * Applies the clicked wallpaper. The default tile applies the fixed "default" source, while a
 * remote item is typed, has an image preloaded and is then passed to applyWallpaper.
 */
package app.background

import android.view.View
import android.widget.FrameLayout
import app.remoteimage.RemoteImageLoader
import app.wallpaper.RemoteWallpaper
import app.wallpaper.WallpaperUtils
import com.sydavex.launcher.ui.tools.WallpaperScreen

/**
 * 壁纸应用点击监听器。
 */
internal class WallpaperApplyClickListener(
    val isDefault: Boolean,
    val screen: WallpaperScreen,
    val item: RemoteWallpaper,
    val container: FrameLayout
) : View.OnClickListener {

    override fun onClick(view: View) {
        if (isDefault) {
            screen.applyWallpaper("default", "", "已设为默认壁纸", "")
        } else {
            val fullUrl = item.url
            val rawType = item.mediaType
            // An item counts as video when its mediaType says so or when isVideoUrl accepts its
            // URL. So a video URL tagged with another type is still treated as video.
            val type = if (rawType == "video" || WallpaperUtils.isVideoUrl(fullUrl)) {
                "video"
            } else {
                rawType
            }
            val previewSrc = item.previewUrl
            if (type == "video") {
                // The preview that pickPreview selects is preloaded only when it is a valid
                // source. applyWallpaper still receives the item's own previewUrl.
                val displaySrc = WallpaperUtils.pickPreview(fullUrl, previewSrc, rawType)
                if (WallpaperUtils.isValidImageSource(displaySrc)) {
                    RemoteImageLoader.preload(container.context, displaySrc)
                }
            } else {
                RemoteImageLoader.preload(container.context, fullUrl)
            }
            screen.applyWallpaper(fullUrl, type, "已设为当前壁纸", previewSrc)
        }
    }
}
