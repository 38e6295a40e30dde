/*
 * Launcher helpers kept under this name by the code that calls them: e gives the text for a
 * weather condition (the stored text, else the label of its QWeather code), and f moves focus in
 * a grid when DOWN is pressed above a shorter last row.
 */
package kotlin.collections

import android.view.KeyEvent
import android.view.View

object C_2 {
    @JvmStatic
    fun e(code: String, text: String): String {
        if (text.isNotBlank()) return text.trim()
        val value = code.trim().toIntOrNull() ?: return "天气待更新"
        return when (value) {
            100, 150 -> "晴"
            in 101..103, in 151..153 -> "多云"
            104 -> "阴"
            in 300..304 -> "雷阵雨"
            305, 309 -> "小雨"
            306, 314, 399 -> "中雨"
            in 307..318 -> "大雨"
            in 350..351 -> "阵雨"
            in 400..401, 408 -> "小雪"
            in 402..410 -> "大雪"
            in 456..457 -> "阵雪"
            499 -> "雪"
            500, 501, 509, 510, 514, 515 -> "雾"
            in 503..508 -> "沙尘"
            in 502..512 -> "霾"
            900 -> "热"
            901 -> "冷"
            else -> "天气待更新"
        }
    }

    /**
     * When DOWN is pressed on a row whose cell below is past the end but a shorter last row
     * exists, focus moves to the last item and true is returned; every other key is left to the
     * caller (false).
     */
    @JvmStatic
    fun f(view: View, event: KeyEvent, index: Int, columns: Int, count: Int, onMove: (Int) -> Any?): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN || event.keyCode != KeyEvent.KEYCODE_DPAD_DOWN) return false
        if (columns <= 0 || count <= 0 || index < 0) return false
        val below = index + columns
        val lastRow = (count - 1) / columns
        if (below < count || index / columns >= lastRow) return false
        onMove(count - 1)
        return true
    }
}
