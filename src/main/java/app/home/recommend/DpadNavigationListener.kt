/*
 * Routes left and right D-pad presses on a slot frame to navigateSlotFocus with a direction of -1
 * or 1. The Ref holders are passed through unchanged, so navigateSlotFocus reads and updates the
 * same view, cursor and time state that the caller holds.
 */
package app.home.recommend

import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder
import kotlin.jvm.internal.Ref

/** D-pad trái/phải trên mỗi slot frame: chuyển focus sang slot kế bên. */
class DpadNavigationListener(
    val index: Int,
    val frame: FocusOutlineFrame,
    val firstRef: Ref.ObjectRef<DiagonalCutImageView?>,
    val secondRef: Ref.ObjectRef<TextView?>,
    val timeRef: Ref.LongRef,
    val thirdRef: Ref.ObjectRef<MarqueeTextView?>,
    val fourthRef: Ref.ObjectRef<TextView?>,
    val fifthRef: Ref.ObjectRef<FocusCheckSwitchButton?>,
    val sixthRef: Ref.ObjectRef<FocusCheckSwitchButton?>,
    val navigator: BatchLoadTask,
    val cursor: Ref.IntRef,
    val cards: ArrayList<HomeRecommendationSlot>,
    val host: HomeRecommendationBinder,
) : View.OnKeyListener {
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        // Only key-down is handled, and key-up for any key returns false so it passes on.
        if (event.action != KeyEvent.ACTION_DOWN) return false
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                navigateSlotFocus(
                    index, frame, firstRef, secondRef, timeRef, thirdRef, fourthRef, fifthRef,
                    sixthRef, navigator, cursor, cards, host, dir = -1
                )
                // Left and right are consumed, so the default focus search does not also move
                // focus.
                return true
            }

            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                // Right makes the same call as left, but with dir = 1.
                navigateSlotFocus(
                    index, frame, firstRef, secondRef, timeRef, thirdRef, fourthRef, fifthRef,
                    sixthRef, navigator, cursor, cards, host, dir = 1
                )
                return true
            }

            else -> return false
        }
    }
}
