/*
 * Handles key-down events for one tile in a wallpaper row. Delete-style keys remove the tile's
 * file, Up and Down jump to neighbouring containers, and Left and Right step through items by
 * index. Left and Right are first mapped to a ToolAction and then applied; a key that ends in
 * Commit or Cancel is returned unhandled.
 */
package app.background

import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import app.boost.overlay.FocusAnimator
import app.wallpaper.WallpaperUtils
import com.sydavex.launcher.ui.tools.ToolAction
import com.sydavex.launcher.ui.tools.WallpaperScreen
import java.io.File

/**
 * 壁纸网格视图的键盘监听器，支持方向键导航和删除操作。
 */
internal class WallpaperGridKeyListener(
    val view: View,
    val screen: WallpaperScreen,
    val index: Int,
    val leftContainer: LinearLayout?,
    val leftProvider: (() -> View?)?,
    val rightContainer: LinearLayout?,
    val items: ArrayList<View>,
    val rightProvider: (() -> View?)?
) : View.OnKeyListener {

    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return false
        val file = view.tag as? File
        // Any of these six keys deletes a tile tagged with a File; untagged tiles fall through to
        // navigation.
        if (file != null &&
            (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_INFO || keyCode == KeyEvent.KEYCODE_SETTINGS ||
                keyCode == KeyEvent.KEYCODE_TV_CONTENTS_MENU || keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_FORWARD_DEL)
        ) {
            WallpaperUtils.deleteWallpaperFile(screen.context, file, screen.preferences)
            screen.showToast("已删除壁纸")
            screen.refreshList(index)
            return true
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (leftContainer != null) {
                val target = WallpaperScreen.findNearestFocusable(view, leftContainer)
                if (target != null) {
                    target.requestFocus()
                    return true
                }
            }
            // With a provider, the key is consumed even if the provider returns no view. Without
            // either container or provider, Up falls through and ends unhandled.
            if (leftProvider != null) {
                leftProvider.invoke()?.requestFocus()
                return true
            }
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // Without a right container, Down moves focus by throttled search. If the container
            // has no focusable match, Down also ends unhandled.
            if (rightContainer == null) {
                // 长按时每 4 次重复才移动一次焦点
                if (event.repeatCount == 0 || event.repeatCount % 4 == 0) {
                    FocusAnimator.shiftFocus(view, View.FOCUS_DOWN)
                }
                return true
            }
            val target = WallpaperScreen.findNearestFocusable(view, rightContainer)
            if (target != null) {
                target.requestFocus()
                return true
            }
        }
        val total = items.size
        val hasGrid = rightProvider != null
        // For example, with three items: index 1 on Right moves to 2, and index 2 on Right yields
        // Idle. Index 0 on Left yields Commit when rightProvider is set, since only its presence
        // is checked, and Idle otherwise.
        val effect: ToolAction = if (total > 0 && index in 0 until total) {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> when {
                    index > 0 -> ToolAction.MoveTo(index - 1)
                    hasGrid -> ToolAction.Commit.INSTANCE
                    else -> ToolAction.Idle.INSTANCE
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> if (index < total - 1) ToolAction.MoveTo(index + 1) else ToolAction.Idle.INSTANCE
                else -> ToolAction.Cancel.INSTANCE
            }
        } else ToolAction.Cancel.INSTANCE

        when (effect) {
            is ToolAction.MoveTo -> items[effect.targetIndex].requestFocus()
            // Idle shifts focus past the row's end, throttled so that repeats 1 to 3 do nothing
            // and repeat 4 moves again.
            ToolAction.Idle.INSTANCE -> {
                val strongTap = event.repeatCount == 0 || event.repeatCount % 4 == 0
                if (strongTap) {
                    val direction = if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) View.FOCUS_LEFT else View.FOCUS_RIGHT
                    FocusAnimator.shiftFocus(view, direction)
                }
            }
            else -> return false
        }
        return true
    }
}
