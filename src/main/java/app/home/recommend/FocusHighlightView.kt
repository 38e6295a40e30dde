/*
 * Draws a white rounded outline around a target frame and follows its scale and translation while
 * it animates. The owner sets progress to fade the outline and calls updateBounds when the target
 * moves. updateBounds only invalidates; onDraw recomputes the outline from the target on every
 * draw.
 */
package app.home.recommend

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.view.View
import android.widget.FrameLayout
import app.platform.ViewApiHelper
import app.range.MathUtils

/**
 * The target's left and top are used directly as this view's drawing coordinates, so the two views
 * must share one coordinate origin.
 */
class FocusHighlightView(context: Context, var target: FrameLayout) : View(context) {
    var progress = 0f
    private val drawBounds = RectF()
    private val dirty = Rect()
    private val bounds = RectF()
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f
        color = Color.WHITE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }

    init {
        isFocusable = false
        isClickable = false
        setWillNotDraw(false)
        if (Build.VERSION.SDK_INT >= 21) ViewApiHelper.setSmallTranslationZ(this)
    }

    fun updateBounds() {
        if (target.width <= 0 || target.height <= 0) { invalidate(); return }
        val sw = strokePaint.strokeWidth
        // Only scaleX is read; it is clamped to 0.5..1.2 and applied to both axes around the
        // centre. Example: width 200 at scaleX 1.1 gives 220, starting 10 left of target.left.
        val scale = MathUtils.clamp(target.scaleX, 0.5f, 1.2f)
        val sW = target.width * scale
        val sH = target.height * scale
        val newL = target.left + target.translationX + (target.width - sW) / 2f
        val newT = target.top + target.translationY + (target.height - sH) / 2f
        val pad = 4f
        // The invalidated box reaches 4 past the half stroke that onDraw uses, plus 2 more for
        // integer rounding, so antialiased edges are repainted.
        val hp = sw / 2f + pad
        val l = newL - hp; val t = newT - hp
        val r = newL + sW + hp; val b = newT + sH + hp
        // Redraw the union of the old and the new outline
        if (bounds.isEmpty) {
            dirty.set(l.toInt() - 2, t.toInt() - 2, r.toInt() + 2, b.toInt() + 2)
        } else {
            dirty.set(
                minOf(bounds.left, l).toInt() - 2,
                minOf(bounds.top, t).toInt() - 2,
                maxOf(bounds.right, r).toInt() + 2,
                maxOf(bounds.bottom, b).toInt() + 2,
            )
        }
        bounds.set(l, t, r, b)
        invalidate(dirty)
    }

    override fun onDraw(canvas: Canvas) {
        // Below progress 0.01 nothing is drawn and bounds is emptied. The next updateBounds then
        // dirties only the new rectangle.
        if (progress <= 0.01f || target.width <= 0 || target.height <= 0) { bounds.setEmpty(); return }
        val paint = strokePaint
        val sw = paint.strokeWidth
        val scale = MathUtils.clamp(target.scaleX, 0.5f, 1.2f)
        val sW = target.width * scale
        val sH = target.height * scale
        val newL = target.left + target.translationX + (target.width - sW) / 2f
        val newT = target.top + target.translationY + (target.height - sH) / 2f
        val hp = sw / 2f
        drawBounds.set(newL - hp, newT - hp, newL + sW + hp, newT + sH + hp)
        // The corner radius grows with scale: at scale 1 with stroke 4 it is 34. A progress of 0.5
        // gives alpha 127.
        val corner = scale * 32f + hp
        paint.alpha = MathUtils.clamp((progress * 255).toInt(), 0, 255)
        canvas.drawRoundRect(drawBounds, corner, corner, paint)
    }
}
