/*
 * Shows a hint toast on click: kind 0 mentions only scanning the QR code with a phone, while every
 * other kind points to WeChat and the QR code at the top left.
 */
package app.background

import android.view.View
import com.sydavex.launcher.ui.tools.WallpaperScreen

/**
 * 上传提示点击监听器，用于显示扫码提示。
 */
internal class UploadHintClickListener(
    val screen: WallpaperScreen,
    val kind: Int
) : View.OnClickListener {

    companion object {
        const val KIND_FILE_PICKER = 0
    }

    override fun onClick(v: View) {
        when (kind) {
            KIND_FILE_PICKER -> screen.showToast("请使用手机扫描二维码上传壁纸")
            else -> screen.showToast("请使用手机微信扫描左上方二维码上传壁纸")
        }
    }
}
