/*
 * Builds rounded-rectangle outlines into a Path. The compat method uses the platform call where
 * available. Otherwise it passes the same radius for every corner to the manual builder, which
 * traces the shape clockwise with lines and quarter-circle arcs.
 */
package app.ui.misc

import android.graphics.Path
import android.graphics.RectF
import android.os.Build
import kotlin.math.max
import kotlin.math.min

object PathShapes {

    /**
     * Adds a rounded rectangle to [path]: from API 21 via [Path.addRoundRect],
     * below that by drawing the shape with [addRoundRectPath].
     */
    @JvmStatic
    fun addRoundRectCompat(path: Path, rect: RectF, rx: Float, ry: Float) {
        if (Build.VERSION.SDK_INT >= 21) {
            path.addRoundRect(rect, rx, ry, Path.Direction.CW)
        } else {
            addRoundRectPath(path, rect, floatArrayOf(rx, ry, rx, ry, rx, ry, rx, ry))
        }
    }

    /**
     * Draws a round rectangle path with per-corner radii read from indices 0, 2, 4 and 6
     * (top-left, top-right, bottom-right, bottom-left). Missing radii fall back to the first;
     * each is clamped to zero and to half the rect's width and height.
     */
    @JvmStatic
    fun addRoundRectPath(path: Path, rect: RectF, radii: FloatArray) {
        // A rect with no area adds nothing to the path.
        if (rect.width() <= 0f || rect.height() <= 0f) return
        // An empty array gives four zero radii and a plain rectangle; a one-element array applies
        // its value to every corner.
        val rawTl = max(radii.getOrElse(0) { 0f }, 0f)
        val rawTr = max(radii.getOrElse(2) { rawTl }, 0f)
        val rawBr = max(radii.getOrElse(4) { rawTl }, 0f)
        val rawBl = max(radii.getOrElse(6) { rawTl }, 0f)
        val maxX = rect.width() / 2f
        val maxY = rect.height() / 2f

        // Example: a 100x40 rect with radius 30 clamps to min(30, 50, 20) = 20 on every corner.
        val tl = min(min(rawTl, maxX), maxY)
        val tr = min(min(rawTr, maxX), maxY)
        val br = min(min(rawBr, maxX), maxY)
        val bl = min(min(rawBl, maxX), maxY)

        // The path starts on the top edge just past the top-left corner and ends with that
        // corner's arc before closing. Each arc sweeps 90 degrees, starting from -90, 0, 90 and
        // 180.
        path.moveTo(rect.left + tl, rect.top)
        path.lineTo(rect.right - tr, rect.top)
        if (tr > 0f) path.arcTo(RectF(rect.right - tr * 2f, rect.top, rect.right, rect.top + tr * 2f), -90f, 90f)
        path.lineTo(rect.right, rect.bottom - br)
        if (br > 0f) path.arcTo(RectF(rect.right - br * 2f, rect.bottom - br * 2f, rect.right, rect.bottom), 0f, 90f)
        path.lineTo(rect.left + bl, rect.bottom)
        if (bl > 0f) path.arcTo(RectF(rect.left, rect.bottom - bl * 2f, rect.left + bl * 2f, rect.bottom), 90f, 90f)
        path.lineTo(rect.left, rect.top + tl)
        if (tl > 0f) path.arcTo(RectF(rect.left, rect.top, rect.left + tl * 2f, rect.top + tl * 2f), 180f, 90f)
        path.close()
    }
}
