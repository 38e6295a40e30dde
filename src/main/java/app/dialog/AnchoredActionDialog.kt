/*
 * Shows an undimmed dialog holding a vertical panel of action rows and a small ArrowView, with the
 * anchor's screen position and size read when the dialog is constructed. Each row sends clicks to
 * ClickDispatcher with its ManageAction, and keys to KeyNavigationListener with its row index.
 * Panel and arrow are added with visibility 4, which nothing in onCreate changes. onStart
 * stretches the window and then posts FileOpener2.
 */
package app.dialog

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
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.background.ActionClickListener
import app.filebrowser.DismissHandler
import app.home.recommend.ClickDispatcher
import app.iconloader.IconLoader
import app.range.MathUtils
import app.tasks.KeyNavigationListener
import app.ui.misc.ScreensaverDialog
import app.ui.misc.setElevationCompat
import app.wallpaper.FileOpener2
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.ui.TvScreenScaler
import kotlin.math.hypot

class AnchoredActionDialog(context: Context, val anchor: View, iconLoader: IconLoader, groupApps: List<AppItem> = emptyList(), val actions: List<ManageAction>, val action: Function0<Unit>, themeResId: Int = 2131820933) : ScreensaverDialog(context, themeResId) {
    /**
     * These are captured once at construction, so later moves or resizes of anchor are not seen.
     * If anchor has not been laid out yet, its width and height read as 0.
     */
    val anchorLocation = IntArray(2).apply { anchor.getLocationOnScreen(this) }
    val anchorWidth = anchor.width
    val anchorHeight = anchor.height
    lateinit var panel: LinearLayout
    lateinit var arrow: ArrowView

    // Panel height: padding plus one row per action with spacing between rows
    fun computeHeight(): Int = actions.size * 62 + 40 + maxOf(actions.size - 1, 0) * 12

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(1)
        window?.apply { setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)); setWindowAnimations(0); clearFlags(2); addFlags(256); val h = attributes; h.dimAmount = 0.0f; h.windowAnimations = 0; attributes = h }
        // The frame is clickable, so taps outside the panel reach ActionClickListener. The panel
        // is clickable too, so taps on its padding stop there.
        val frame = FrameLayout(context).apply { setBackgroundColor(Color.TRANSPARENT); clipChildren = false; clipToPadding = false; isClickable = true; setOnClickListener(ActionClickListener(4, this@AnchoredActionDialog)) }
        panel = LinearLayout(context).apply {
            orientation = 1; gravity = 1
            setPadding(20, 20, 20, 20); isClickable = true; visibility = 4
            background = GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = 24.0f }
            setElevationCompat(this, 14.0f * 2.0f)
        }
        actions.forEachIndexed { index, manageAction ->
            val tv = TextView(context).apply {
                text = manageAction.title
                setTextSize(0, 28.0f)
                typeface = Typeface.DEFAULT
                gravity = 17
                setPadding(0, 2, 0, 0)
                isFocusable = true; isFocusableInTouchMode = true; isSingleLine = true
                // Text colors and the background below key on the same state set, so the text
                // turns white exactly when the gradient shows. The empty set must stay last,
                // because a state list takes the first entry that matches.
                setTextColor(ColorStateList(arrayOf(intArrayOf(16842908), intArrayOf()), intArrayOf(Color.WHITE, Color.parseColor("#182436"))))
                background = StateListDrawable().apply {
                    addState(intArrayOf(16842908), GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(Color.rgb(28, 118, 246), Color.rgb(56, 182, 255))).apply { cornerRadius = 16.0f })
                    addState(intArrayOf(), GradientDrawable().apply { setColor(Color.parseColor("#F0F2F7")); cornerRadius = 16.0f })
                }
                setOnClickListener(ClickDispatcher(this@AnchoredActionDialog, 11, manageAction))
                setOnKeyListener(KeyNavigationListener(index, this@AnchoredActionDialog))
            }
            panel.addView(tv, LinearLayout.LayoutParams(-1, 62).apply { if (index > 0) topMargin = 12 })
        }
        // Elevation 29 is one above the panel's 28, so where the two overlap the arrow draws on
        // top. Its 20x37 size below is the box ArrowView draws into.
        arrow = ArrowView(context).apply { setElevationCompat(this, 29.0f); visibility = 4 }
        frame.addView(arrow, FrameLayout.LayoutParams(20, 37))
        // This height matches the rows built above, each 62 high with a 12 top margin after the
        // first. Three actions give 3*62 + 40 padding + 2*12 = 250. With no actions, maxOf keeps
        // the spacing term at 0, leaving 40.
        frame.addView(panel, FrameLayout.LayoutParams(256, computeHeight()))
        val root = TvScreenScaler(context).apply { clipChildren = false; clipToPadding = false; addView(frame, ViewGroup.LayoutParams(1920, TvScreenScaler.designHeight)) }
        setContentView(root)
        setOnKeyListener(DialogBackKeyListener(this, 1))
        setOnDismissListener(DismissHandler(3, this))
    }

    override fun onStart() {
        super.onStart()
        window?.setLayout(-1, -1)
        // Posting to the decor view defers FileOpener2 to a later main-thread pass, after the
        // full-screen layout requested above.
        window?.decorView?.post(FileOpener2(3, this))
    }

    override fun show() {
        // On the first show, onCreate has not run yet. So the transparent background and zero
        // animations are applied here, and animations are cleared again after super.show().
        window?.setWindowAnimations(0)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        super.show()
        window?.setWindowAnimations(0)
    }

    data class ManageAction(val title: String, val action: Function0<Unit>)

    /**
     * Draws a filled triangle whose base spans one full edge and whose tip sits at the vertical
     * middle of the opposite edge, with the tip rounded. When pointsLeft is true, the tip is at x
     * = 0.
     */
    class ArrowView(context: Context) : View(context) {
        val paint = Paint(1).apply { color = Color.WHITE; style = Paint.Style.FILL }
        val path = Path()
        var pointsLeft = true

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            path.reset()
            val w = width.toFloat()
            val h = height.toFloat()
            val midY = h / 2.0f
            // len is the tip-to-corner distance, floored at 1 so a zero-size view never divides by
            // zero. ox and oy step 6.5 along that edge. For the 20x37 arrow: midY 18.5, len ≈
            // 27.24, ox ≈ 4.77, oy ≈ 4.41.
            val len = MathUtils.atLeast(hypot(w, midY), 1.0f)
            val ox = w / len * 6.5f
            val oy = midY / len * 6.5f
            if (pointsLeft) {
                path.moveTo(w, 0.0f)
                path.lineTo(ox, midY - oy)
                // Using the tip as the control point rounds the corner between the two points 6.5
                // back along each edge.
                path.quadTo(0.0f, midY, ox, midY + oy)
                path.lineTo(w, h)
                path.close()
            } else {
                path.moveTo(0.0f, 0.0f)
                path.lineTo(w - ox, midY - oy)
                path.quadTo(w, midY, w - ox, midY + oy)
                path.lineTo(0.0f, h)
                path.close()
            }
            canvas.drawPath(path, paint)
        }
    }
}
