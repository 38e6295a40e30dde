/*
 * Restyles a push card when it gains or loses focus: the container background, tag background,
 * scale, elevation and subtitle and action text colours all follow the focus state.
 */
package app.cloudpush

import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.misc.setTranslationZCompat
import com.sydavex.launcher.ui.tools.filemanager.push.RemotePushCardView

class PushCardFocusListener(
    private val container: LinearLayout,
    private val card: RemotePushCardView,
    private val titleView: TextView,
    private val subtitleView: TextView,
    private val actionView: TextView,
) : View.OnFocusChangeListener {
    /**
     * The parameter card shadows the field of the same name, so scale and elevation apply to the
     * view whose focus changed.
     */
    override fun onFocusChange(card: View, hasFocus: Boolean) {
        container.background = RemotePushCardView.createCardBackground(hasFocus)
        titleView.background = RemotePushCardView.createTagBackground()
        card.scaleX = if (hasFocus) 1.03f else 1f
        card.scaleY = if (hasFocus) 1.03f else 1f
        card.setTranslationZCompat(if (hasFocus) 12f else 0f)
        subtitleView.setTextColor(if (hasFocus) Color.WHITE else Color.rgb(180, 198, 222))
        actionView.setTextColor(if (hasFocus) Color.WHITE else Color.rgb(150, 170, 195))
    }
}
