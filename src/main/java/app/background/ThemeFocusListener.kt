/*
 * Restyles a theme item on focus change and animates it over 120 ms on a hardware layer: it scales
 * to 1.05 with translationZ 12 when focused, and returns to 1 and 0 otherwise, with its
 * translation reset.
 */
package app.background

import android.os.Build
import android.view.View
import app.home.recommend.MultiActionLambda
import app.launcher.theme.LauncherThemeSpec
import com.sydavex.launcher.ui.focus.FocusListenerRegistry
import com.sydavex.launcher.ui.tools.ThemeScreen.ThemeAdapter.ThemeViewHolder

class ThemeFocusListener(
    val onFocused: MultiActionLambda,
    val spec: LauncherThemeSpec,
    val holder: ThemeViewHolder,
    val selected: Boolean,
) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        // In touch mode (FocusListenerRegistry.enabled), gained focus is treated as lost, so there
        // is no onFocused call and no enlargement.
        val visible = hasFocus && !FocusListenerRegistry.enabled
        ThemeViewHolder.applySelectionStyle(holder, selected, visible)
        val animator = if (visible) {
            onFocused(spec)
            v.animate().scaleX(1.05f).scaleY(1.05f)
        } else {
            v.animate().scaleX(1f).scaleY(1f)
        }
        if (!visible) {
            v.translationX = 0f
            v.translationY = 0f
        }
        // Animating translationZ is only available from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            animator.translationZ(if (visible) 12f else 0f)
        }
        animator.setDuration(120L).withLayer().start()
    }
}
