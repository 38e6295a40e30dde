/*
 * Covers an app icon or card while its download runs: a dark rounded mask, a progress ring and the
 * percentage (only the ring when compact). It follows AppDownloadCoordinator's state for the bound
 * package, surface and slot, and hides itself when no download of that binding is running.
 */
package com.sydavex.launcher.ui.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import app.install.AppDownloadCoordinator
import com.sydavex.launcher.platform.download.AppDownloadSurface

class AppDownloadProgressOverlay(
    context: Context,
    /** Blurred-looking (lighter, softer) mask instead of the plain dark one. */
    val enableBlur: Boolean = true,
    val cornerRadiusDp: Float = 0f,
    /** Ring only, for small icons. */
    val compact: Boolean = false,
) : View(context) {

    private var packageName = ""
    private var surface: AppDownloadSurface? = null
    private var slotId = ""
    private var progress = -1
    private var installing = false

    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = if (enableBlur) 0x99202020.toInt() else 0xB3000000.toInt() }
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = 0x55FFFFFF }
    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Color.WHITE; strokeCap = Paint.Cap.ROUND }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textAlign = Paint.Align.CENTER }
    private val rect = RectF()

    private val listener: (String, AppDownloadCoordinator.DownloadState?) -> Unit = { pkg, _ ->
        if (pkg == packageName) refresh()
    }

    init {
        visibility = GONE
        isFocusable = false
        isClickable = false
    }

    /** Follows the download of packageName started from surface (and slotId, when given). */
    fun bind(packageName: String, surface: AppDownloadSurface, slotId: String = "") {
        this.packageName = packageName.trim()
        this.surface = surface
        this.slotId = slotId
        refresh()
    }

    /** Drops the binding, as for a recycled tile; a non-blank package is bound again at once. */
    fun resetState(packageName: String) {
        this.packageName = packageName.trim()
        progress = -1
        installing = false
        refresh()
    }

    /** Shows the given download state at once when it is the bound package's. */
    fun update(state: AppDownloadCoordinator.DownloadState) {
        if (state.packageName != packageName) return
        progress = state.progress
        installing = state.isInstalling
        visibility = VISIBLE
        invalidate()
    }

    private fun refresh() {
        val boundSurface = surface
        val state = if (packageName.isBlank() || boundSurface == null) null
            else AppDownloadCoordinator.getDownloadState(packageName, boundSurface)
                ?.takeIf { slotId.isBlank() || it.slotId.isBlank() || it.slotId == slotId }
        progress = state?.progress ?: -1
        installing = state?.isInstalling == true
        visibility = if (state != null) VISIBLE else GONE
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        AppDownloadCoordinator.listeners.add(listener)
        refresh()
    }

    override fun onDetachedFromWindow() {
        AppDownloadCoordinator.listeners.remove(listener)
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        if (progress < 0 && !installing) return
        val w = width.toFloat()
        val h = height.toFloat()
        val radius = cornerRadiusDp * resources.displayMetrics.density
        rect.set(0f, 0f, w, h)
        canvas.drawRoundRect(rect, radius, radius, maskPaint)
        val size = minOf(w, h)
        val stroke = maxOf(2f, size / 16f)
        trackPaint.strokeWidth = stroke
        ringPaint.strokeWidth = stroke
        val ring = if (compact) size * 0.42f else size * 0.28f
        rect.set(w / 2 - ring, h / 2 - ring, w / 2 + ring, h / 2 + ring)
        canvas.drawArc(rect, 0f, 360f, false, trackPaint)
        val sweep = if (installing) 360f else 360f * progress.coerceIn(0, 100) / 100f
        canvas.drawArc(rect, -90f, sweep, false, ringPaint)
        if (!compact) {
            textPaint.textSize = ring * 0.6f
            val label = if (installing) "安装中" else "${progress.coerceIn(0, 100)}%"
            canvas.drawText(label, w / 2, h / 2 + ring + textPaint.textSize * 1.3f, textPaint)
        }
    }
}
