/*
 * Long-press on a tile runs the tile's menu action (the same one the MENU key opens) and consumes
 * the press.
 */
package app.home.recommend

import android.view.View

class DetailLongClickListener(private val action: () -> Unit) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        action()
        return true
    }
}
