/*
 * Forwards a click to the target frame through performClick. Both variant branches make the same
 * call.
 */
package app.home.recommend

import android.view.View
import com.sydavex.launcher.ui.focus.FocusOutlineFrame

/** Chuyển tap sang frame đích (card hoặc frame) bằng performClick. */
class FocusClickListener(
    val target: FocusOutlineFrame,
    val variant: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (variant) {
            0 -> {
                target.performClick()
            }

            else -> {
                target.performClick()
            }
        }
    }
}
