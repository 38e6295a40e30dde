/*
 * Adjusts and paints a TextView. onLayout measures the tight bounds of the current text and sets
 * translationY so the glyphs' visual center meets the parent's vertical center, capped at 35% of
 * the text size. onDraw rebuilds a horizontal LinearGradient shader over the measured text width
 * before each draw, or clears the shader so plain color is used.
 */
package app.boost.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Rect
import android.graphics.Shader
import android.view.View
import android.widget.TextView
import app.range.MathUtils
import kotlin.math.abs

/**
 * TextView that paints its text with an optional horizontal gradient and shifts itself
 * vertically so the visible glyphs sit centered in the parent.
 */
class GradientTextView(context: Context) : TextView(context) {

    /**
     * Used together with gradientPositions only when both arrays have the same length; otherwise
     * the first two colors form a two-stop gradient.
     */
    var gradientColors: IntArray? = null
    var gradientPositions: FloatArray? = null
    val textBounds = Rect()

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val textLayout = layout
        // The U+FEFF character and surrounding whitespace are removed so they do not affect the
        // measured bounds.
        val lineText = (textLayout?.text ?: text)
            ?.toString()
            ?.replace("\uFEFF", "")
            ?.trim()
            ?: ""

        // When there is no laid-out text, any earlier shift is reset to 0.
        val skipVerticalCompensation = textLayout == null || textLayout.lineCount == 0 || baseline < 0 || lineText.isEmpty()
        if (skipVerticalCompensation) {
            if (translationY != 0f) {
                translationY = 0f
            }
            return
        }

        val paint = paint
        val textLength = lineText.length
        paint.getTextBounds(lineText, 0, textLength, textBounds)

        val parentHeight = (parent as? View)?.height ?: getHeight()
        val viewTop = getTop()
        val selfHeight = getHeight()
        val ascent = textBounds.top
        val descent = textBounds.bottom
        val textSize = getTextSize()
        val canComputeMetrics = selfHeight > 0 && baseline >= 0 && descent > ascent
        // Converts the parent's center into this view's coordinates. For example, parent height
        // 100 and top 20 give 30. Bounds -30..10 with baseline 35 give a text center of 25, so the
        // shift is +5, within the 14 px cap for 40 px text.
        val containerCenterY = if (parentHeight > 0) parentHeight / 2f - viewTop else selfHeight / 2f
        val textCenterInBaselineCoordinate = (ascent + descent) / 2f + baseline
        val visualCenterDelta = containerCenterY - textCenterInBaselineCoordinate
        val maxCompensation = MathUtils.atLeast(textSize, 1f) * 0.35f
        val translationYDelta = if (canComputeMetrics) {
            MathUtils.clamp(
                visualCenterDelta,
                -maxCompensation,
                maxCompensation
            )
        } else {
            0f
        }
        // Changes under 0.05 px are ignored, so the same translation is not set again on every
        // layout pass.
        if (abs(getTranslationY() - translationYDelta) > 0.05f) {
            setTranslationY(translationYDelta)
        }
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        val colors = gradientColors
        val paint = paint
        // The width is at least 1, so the gradient endpoints never coincide; CLAMP extends the end
        // colors past that width.
        val textWidth = MathUtils.atLeast(paint.measureText(text?.toString() ?: ""), 1f)

        val positions = gradientPositions
        val shader = if (colors != null && positions != null && colors.size == positions.size) {
            // 多色带位置渐变
            LinearGradient(
                0f,
                0f,
                textWidth,
                0f,
                colors,
                positions,
                Shader.TileMode.CLAMP
            )
        } else if (colors != null && colors.size >= 2) {
            // 简单两色渐变
            LinearGradient(
                0f,
                0f,
                textWidth,
                0f,
                colors[0],
                colors[1],
                Shader.TileMode.CLAMP
            )
        } else {
            null
        }
        // Setting null removes any gradient left from an earlier draw.
        paint.shader = shader

        // 调用父类绘制
        super.onDraw(canvas)
    }
}
