/*
 * Click listener whose behaviour is chosen by action, with value and target cast to what each
 * branch expects: 0 launches an item, 1 handles a PIN keypad key, 2 resets the wallpaper, 3 runs a
 * menu action, 4 picks an app, and any other number changes player track settings. A cast that
 * does not match its branch throws, so every creator must pair the action number with matching
 * objects.
 */
package app.home.recommend

import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import app.background.PinInputDialog
import app.boost.overlay.ActionMenuDialog
import app.boost.overlay.ShortcutAction
import app.desktop.DesktopSlotItem
import app.wallpaper.WallpaperUtils
import com.google.android.exoplayer2.ui.j_2
import com.google.android.exoplayer2.ui.k_2
import com.google.android.exoplayer2.ui.m0
import com.google.android.exoplayer2.ui.t0
import com.sydavex.launcher.ui.home.ShortcutAdapter
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder
import com.sydavex.launcher.ui.tools.WallpaperScreen
import java.util.HashMap

class ActionClickListener2(val value: Any?, val action: Int, val target: Any?) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        when(action) {
            0 -> {
                val host = target as HomeRecommendationBinder
                // A null item ends the click without launching anything.
                val item = value as DesktopSlotItem? ?: return
                host.launchKey("home_recommend_top", item, null, "", "")
            }
            1 -> {
                val text = value as String
                val dialog = target as PinInputDialog
                val pin = dialog.input
                // The key text is checked before the length, so the delete and confirm labels are
                // never appended. Confirm acts only at exactly four characters, passing the text
                // to the callback before dismissing; digit keys stop appending once four are
                // entered.
                when {
                    text == "删除" -> if (pin.text.isNotEmpty()) pin.setText(pin.text.dropLast(1))
                    text == "确认" -> {
                        if (pin.length() == 4) {
                            val enteredPin = pin.text.toString()
                            (dialog.callback)(enteredPin)
                            dialog.dismiss()
                        }
                    }
                    pin.length() < 4 -> pin.append(text)
                }
            }
            2 -> {
                val screen = value as WallpaperScreen
                WallpaperUtils.reset(screen.preferences, (target as LinearLayout).context)
                screen.showToast("已恢复默认壁纸")
                screen.refreshList(null)
            }
            // dismissOnTouch is set before the action runs, and the dialog is dismissed after the
            // action returns.
            3 -> {
                (value as ActionMenuDialog).dismissOnTouch = true
                (target as ShortcutAction).action.invoke()
                value.dismiss()
            }
            4 -> {
                (value as ShortcutAdapter).let {
                    val position = (target as ShortcutAdapter.ShortcutViewHolder).bindingAdapterPosition
                    // A holder reporting RecyclerView.NO_POSITION ends the click with no
                    // selection; any other value indexes the picker's current apps.
                    val app = (if (position != RecyclerView.NO_POSITION) it.appsSupplier().getOrNull(position) else null) ?: return
                    it.selection.invoke(app, position)
                }
            }
            else -> {
                val adapter = value as k_2
                if (adapter.f == null) return
                else {
                    val playerView = adapter.`this$0`
                    val trackSelector = playerView.t0 ?: return
                    val parametersBuilder = w1.c_2.d_2(trackSelector.b())
                    val overrideInfo = target as j_2
                    // For the entry of d equal to overrideInfo.a, newOverride is stored under that
                    // entry's group in a map created on first use, then d(index, false) is called;
                    // every other entry gets b and d(index, true). Afterwards the builder goes to
                    // t0.g, k receives overrideInfo.d, and m0 is dismissed.
                    for (i in adapter.d.indices) {
                        val rendererIndex = adapter.d[i]
                        if (rendererIndex == overrideInfo.a) {
                            val trackGroups = adapter.f.c[rendererIndex]
                            val newOverride = w1.c_2.e_2(
                                overrideInfo.b,
                                intArrayOf(overrideInfo.c)
                            )
                            val overrides = parametersBuilder.D
                            var existingOverrides = overrides.get(rendererIndex)
                            if (existingOverrides == null) {
                                existingOverrides = HashMap()
                                overrides.put(rendererIndex, existingOverrides)
                            }
                            if (!existingOverrides.containsKey(trackGroups) || !A1.C_2.a(existingOverrides.get(trackGroups), newOverride)) {
                                existingOverrides.put(trackGroups, newOverride)
                            }
                            parametersBuilder.d(rendererIndex, false)
                        } else {
                            parametersBuilder.b(rendererIndex)
                            parametersBuilder.d(rendererIndex, true)
                        }
                    }
                    trackSelector.g(parametersBuilder)
                    adapter.k(overrideInfo.d)
                    playerView.m0.dismiss()
                }
            }
        }
    }
}
