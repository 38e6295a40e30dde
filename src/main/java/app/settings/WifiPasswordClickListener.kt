/*
 * Click listener for the password overlay: kind 0 calls submit and any other kind calls
 * showKeyboard.
 */
package app.settings

import android.view.View
import com.sydavex.launcher.ui.settings.WifiPasswordOverlay

/** 密码浮层按钮的点击监听器 */
class WifiPasswordClickListener(
    private val overlay: WifiPasswordOverlay,
    kind: Int,
) : View.OnClickListener {
    private val type: Int = kind

    override fun onClick(v: View) {
        when (type) {
            0 -> overlay.submit()
            else -> overlay.showKeyboard()
        }
    }
}
