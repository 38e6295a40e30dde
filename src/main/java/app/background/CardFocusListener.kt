/*
 * Handles focus changes for two kinds of card, chosen by the kind argument and not by the
 * constructor. Kind 0 is a file card on the screensaver screen: it strokes and scales, scrolls
 * into view and schedules selection of its file. Any other kind is a remote push card: its
 * backgrounds are rebuilt, it scales and lifts, and its status colour changes. Kind 0 must come
 * from the first constructor, because that branch dereferences scr and file with !!.
 */
package app.background

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.View.OnFocusChangeListener
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.misc.setTranslationZCompat
import com.sydavex.launcher.ui.tools.ScreensaverScreen
import com.sydavex.launcher.ui.tools.filemanager.push.RemotePushCardView
import java.io.File

class CardFocusListener : OnFocusChangeListener {
    private val kind: Int
    private val card: View?
    private val frame: FrameLayout?
    private val scr: ScreensaverScreen?
    private val file: File?
    private val tag: TextView?
    private val status: TextView?
    private val view: LinearLayout?

    constructor(card: View, frame: FrameLayout, scr: ScreensaverScreen, file: File, kind: Int) {
        this.kind = kind
        this.card = card
        this.frame = frame
        this.scr = scr
        this.file = file
        this.tag = null
        status = null
        this.view = null
    }

    /**
     * frame is a RemotePushCardView kept as a FrameLayout. This kind reads only view, tag, status
     * and the view v itself.
     */
    constructor(view: LinearLayout, frame: RemotePushCardView, tag: TextView, status: TextView, kind: Int) {
        this.kind = kind
        this.view = view
        this.card = null
        this.frame = frame
        this.tag = tag
        this.status = status
        scr = null
        file = null
    }

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        when (kind) {
            0 -> {
                val selected = hasFocus
                val cardBackground = card?.background
                val cardBg = cardBackground as? GradientDrawable
                if (cardBg != null) {
                    if (selected) {
                        cardBg.setStroke(3, Color.WHITE)
                    } else {
                        cardBg.setStroke(0, Color.TRANSPARENT)
                    }
                }

                // The scale is set on both gain and loss, so an unfocused frame always returns to
                // 1.
                frame?.scaleX = (if (selected) 1.05f else 1f)
                frame?.scaleY = (if (selected) 1.05f else 1f)
                if (selected) {
                    if (v.width > 0) {
                        scr?.scrollToView(v)
                    } else {
                        v.post(Runnable { scr?.scrollToView(v) })
                    }

                    // Runs only on gain, and passes the file's absolute path as the item to
                    // select.
                    ScreensaverScreen.scheduleSelection(
                        scr!!,
                        file!!.absolutePath
                    )
                }
            }

            else -> {
                val selected = hasFocus
                // A new background is made for each change, chosen by the focus state.
                view?.background = RemotePushCardView.Companion.createCardBackground(selected)
                tag?.background = RemotePushCardView.Companion.createTagBackground()
                v.scaleX = (if (selected) 1.03f else 1f)
                v.scaleY = (if (selected) 1.03f else 1f)
                // On focus the card is lifted to translationZ 12 and scaled by 1.03. Both are
                // reset on blur.
                setTranslationZCompat(v, if (selected) 12f else 0f)
                // Focused status text is white; unfocused status text is rgb(180,198,222).
                status?.setTextColor(if (selected) Color.WHITE else Color.rgb(180, 198, 222))
            }
        }
    }
}
