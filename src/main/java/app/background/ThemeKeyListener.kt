/*
 * Handles key presses on a theme item: confirm keys select the theme, and every other event goes
 * to handleGridEdgeKey, whose result becomes the return value.
 */
package app.background

import android.view.KeyEvent
import android.view.View
import app.dialog.handleGridEdgeKey
import app.launcher.theme.LauncherThemeSpec
import com.sydavex.launcher.ui.tools.ThemeScreen.ThemeAdapter.ThemeViewHolder

class ThemeKeyListener(
    val onSelected: ThemeDispatchLambda,
    val spec: LauncherThemeSpec,
    val holder: ThemeViewHolder,
    val firstIndex: Int,
    val lastIndex: Int,
    val onNavigateTo: ThemeScrollLambda,
) : View.OnKeyListener {
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        // 23 and 66 are KEYCODE_DPAD_CENTER and KEYCODE_ENTER; only their ACTION_DOWN selects, so
        // the matching ACTION_UP also goes to handleGridEdgeKey.
        val handled = if (event.action == KeyEvent.ACTION_DOWN && (keyCode == 23 || keyCode == 66)) {
            onSelected(spec)
            true
        } else {
            handleGridEdgeKey(holder.root, event, firstIndex, 4, lastIndex, onNavigateTo)
        }
        return handled
    }
}
