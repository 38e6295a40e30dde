/*
 * Shows a popup menu of shortcut actions beside an anchor view, as a full-screen, transparent,
 * undimmed dialog with no title and no window animation. The anchor's screen position and size are
 * read once, when the dialog is constructed. onCreate builds a white rounded panel with one
 * focusable row per action, plus a separate ArrowView, inside a fixed 1920x1080 root hosted by a
 * TvScreenScaler, and all pixel sizes here are in that space. onStart then stretches the window
 * and posts a UiActionRunner on the decor view.
 */
package app.boost.overlay

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.dialog.DialogBackKeyListener
import app.dialog.UiActionRunner
import app.filebrowser.DismissHandler
import app.home.recommend.ActionClickListener2
import app.home.recommend.ClickRouter
import app.ui.misc.ScreensaverDialog
import app.ui.misc.setElevationCompat
import com.sydavex.launcher.ui.TvScreenScaler

class ActionMenuDialog(
    context: Context,
    val anchor: View,
    val actions: List<ShortcutAction>,
    val callback: () -> Unit
) : ScreensaverDialog(context, 2131820933) {

    lateinit var panel: LinearLayout
    lateinit var arrowView: ArrowView
    var positioned = false
    /** Set when an action was chosen, so closing the menu leaves focus where the action put it. */
    var dismissOnTouch = false

    /**
     * These are captured in the constructor, not at show time, so the anchor must already be laid
     * out; otherwise they hold zeros or stale values.
     */
    val anchorLocation = IntArray(2).also { anchor.getLocationOnScreen(it) }
    val anchorWidth = anchor.width
    val anchorHeight = anchor.height

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setWindowAnimations(0)
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
            attributes = attributes.apply { dimAmount = 0f; windowAnimations = 0 }
        }

        val root = FrameLayout(context).apply {
            setBackgroundColor(Color.TRANSPARENT)
            clipChildren = false; clipToPadding = false
            isClickable = true
            // The full-screen root takes clicks outside the panel and hands them to ClickRouter;
            // the panel is also clickable, so taps on its padding stop there and don't reach the
            // root.
            setOnClickListener(ClickRouter(6, this@ActionMenuDialog))
        }

        panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(20, 20, 20, 20); isClickable = true; visibility = View.INVISIBLE
            background = GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = 24f }
            setElevationCompat(this, 28f)
        }

        // Rows are added in list order, each MATCH_PARENT wide and 62 px tall, with a 12 px gap
        // above every row but the first; calculateContentHeight repeats these numbers.
        actions.forEachIndexed { index, action ->
            panel.addView(TextView(context).apply {
                text = action.label
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 28f)
                typeface = Typeface.DEFAULT
                gravity = Gravity.CENTER
                setPadding(0, 2, 0, 0)
                isFocusable = true; isFocusableInTouchMode = true; setSingleLine(true)
                // State lists match entries in order, so the focused entry must stay before the
                // empty catch-all; if the two were swapped, the focused colors would never apply.
                setTextColor(ColorStateList(
                    arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf()),
                    intArrayOf(Color.WHITE, Color.parseColor("#182436"))
                ))
                background = StateListDrawable().apply {
                    addState(intArrayOf(android.R.attr.state_focused),
                        GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                            intArrayOf(Color.rgb(28, 118, 246), Color.rgb(56, 182, 255))
                        ).apply { cornerRadius = 16f })
                    addState(intArrayOf(), GradientDrawable().apply {
                        setColor(Color.parseColor("#F0F2F7")); cornerRadius = 16f
                    })
                }
                setOnClickListener(ActionClickListener2(this@ActionMenuDialog, 3, action))
            }, LinearLayout.LayoutParams(-1, 62).apply { if (index > 0) topMargin = 12 })
        }

        arrowView = ArrowView(context).apply { setElevationCompat(this, 29f); visibility = View.INVISIBLE }

        root.addView(arrowView, FrameLayout.LayoutParams(20, 37))
        // The panel height comes from calculateContentHeight, not wrap_content, so any change to
        // row height, gap or padding must be made there too.
        root.addView(panel, FrameLayout.LayoutParams(256, calculateContentHeight()))

        val scaler = TvScreenScaler(context).apply {
            clipChildren = false; clipToPadding = false
            addView(root, ViewGroup.LayoutParams(1920, 1080))
        }
        setContentView(scaler)

        setOnKeyListener(DialogBackKeyListener(this, 3))
        setOnDismissListener(DismissHandler(5, this))
    }

    /**
     * Rows of 62, plus 20 px padding top and bottom, plus 12 between rows: 3 actions give 3*62 +
     * 40 + 2*12 = 250, and an empty list gives 40.
     */
    fun calculateContentHeight(): Int =
        actions.size * 62 + 40 + (actions.size - 1).coerceAtLeast(0) * 12

    /**
     * MATCH_PARENT in both directions makes the window cover the screen for the root; post defers
     * UiActionRunner until after onStart returns, on the UI thread.
     */
    override fun onStart() { super.onStart(); window?.setLayout(-1, -1); window?.decorView?.post(UiActionRunner(15, this)) }
    /**
     * Window animations are forced to 0 both before and after super.show(), and the transparent
     * background is reapplied.
     */
    override fun show() { window?.setWindowAnimations(0); window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)); super.show(); window?.setWindowAnimations(0) }

    class ArrowView(context: Context) : View(context) {
        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.FILL }
        val path = Path()
        /** When true the arrow tip is at the left edge, otherwise at the right edge. */
        var pointsLeft: Boolean = true

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            path.reset()
            val w = width.toFloat(); val h = height.toFloat(); val midY = h / 2f
            // This is the length of each slanted side, from a base corner to the tip; it is kept
            // at least 1 so a 0x0 view doesn't divide by zero.
            val len = Math.hypot(w.toDouble(), (h / 2f).toDouble()).toFloat().coerceAtLeast(1f)
            // The slant direction is scaled to 6.5 px, so the straight edges stop 6.5 px short of
            // the tip and quadTo curves through the tip to round it; at 20x37, len is about 27.2,
            // offX about 4.8 and offY about 4.4.
            val offX = (w / len * 6.5f); val offY = (h / 2f / len * 6.5f)
            if (pointsLeft) {
                // Base on the right edge, rounded tip at the left edge
                path.moveTo(w, 0f); path.lineTo(offX, midY - offY)
                path.quadTo(0f, midY, offX, midY + offY)
                path.lineTo(w, h); path.close()
            } else {
                // Base on the left edge, rounded tip at the right edge
                path.moveTo(0f, 0f); path.lineTo(w - offX, midY - offY)
                path.quadTo(w, midY, w - offX, midY + offY)
                path.lineTo(0f, h); path.close()
            }
            canvas.drawPath(path, fillPaint)
        }
    }
}
