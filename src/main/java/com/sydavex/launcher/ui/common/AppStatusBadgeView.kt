/*
 * Shows a small colored badge on an app card when the app has an update, or when it is recommended
 * and not yet installed, and hides itself otherwise. bind() stores the app's identifiers and calls
 * refresh(). refresh() asks PackageInfoCache and SlotBinder for the installed version and open
 * state, writes that state into a SlotAppBinding tag on the anchor view, then picks a Status.
 * applyStatus() sets the label and visibility and rebuilds the shape through updateOutline(),
 * which onDraw() then fills. Attached badges are kept in a shared weak set and among the download
 * coordinator's listeners, so coordinator events and RefreshScheduler both re-run refresh() on the
 * main thread.
 */
package com.sydavex.launcher.ui.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import app.install.AppDownloadCoordinator
import app.install.SlotAppBinding
import app.install.SlotBinder
import app.packages.PackageInfoCache
import app.ui.misc.PathShapes

import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.platform.download.AppDownloadSurface
import com.sydavex.launcher.platform.download.SlotAppOpenState

import java.util.Collections
import java.util.WeakHashMap

/**
 * Size, text size and corner radii are raw pixel values picked by compact; none of them is scaled
 * by screen density.
 */
class AppStatusBadgeView @JvmOverloads constructor(
    context: Context,
    private val compact: Boolean = false
) : FrameLayout(context) {

    enum class Status { NONE, DOWNLOAD, UPDATE, RECOMMEND }

    /**
     * Empty means unbound, and refresh() keeps the badge hidden while this is blank.
     */
    private var packageName: String = ""
    private var surface: AppDownloadSurface = AppDownloadSurface.BACKGROUND
    private var slotId: String = ""
    private var appVersion: Long = 0L
    private var remoteVersionName: String = ""
    private var downloadUrl: String = ""
    private var title: String = ""
    private var forceRecommend: Boolean = false
    private var anchorView: View? = null

    private var status: Status = Status.NONE

    /**
     * updateOutline() tests this value bitwise: only BOTTOM or TOP combined with END or RIGHT
     * gives an asymmetric corner shape, and any other value gives a pill.
     */
    var cornerGravity: Int = Gravity.BOTTOM or Gravity.END
        set(value) {
            field = value
            updateOutline()
        }

    /**
     * Used as the radius of the badge corner that meets the card's own corner.
     */
    var cardCornerRadius: Float = if (compact) 24f else 28f
        set(value) {
            field = value
            updateOutline()
        }

    /**
     * While this is true the badge stays hidden whatever the app state is; setting the same value
     * again skips the refresh.
     */
    var awaitContent: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            refresh()
        }

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        isDither = true
        isFilterBitmap = true
    }

    /**
     * updateOutline() rebuilds this path. onDraw() draws nothing while it is empty, which is the
     * case before the view first has a non-zero size.
     */
    private val clipPath = Path()
    private val bounds = RectF()
    private val label = TextView(context).apply {
        typeface = Typeface.DEFAULT_BOLD
        includeFontPadding = false
        gravity = Gravity.CENTER
    }

    init {
        // FrameLayout skips onDraw() by default, so without this the filled shape would never be
        // painted.
        setWillNotDraw(false)
        // Outline clipping stays off here and in setClipToOutline(), so the drawn path alone gives
        // the badge its shape.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) super.setClipToOutline(false)
        label.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            if (compact) 22f
            else 26f
        )
        addView(
            label,
            LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
        )
        // The badge stays hidden until refresh() picks UPDATE or RECOMMEND.
        visibility = GONE
    }

    /**
     * The coordinator's state argument is ignored, and any event for this package triggers a full
     * refresh. The refresh is posted to the view, so it runs on the UI thread whichever thread
     * called the listener.
     */
    private val listener: (String, AppDownloadCoordinator.DownloadState?) -> Unit = { pkg, _ ->
        if (pkg == packageName) {
            post { refresh() }
        }
    }

    /**
     * Refreshes on attach because install or download state may have changed while the badge was
     * detached and not listening.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        synchronized(activeBadges) { activeBadges.add(this) }
        AppDownloadCoordinator.listeners.add(listener)
        refresh()
    }

    /**
     * Unregistering here stops both the coordinator and the scheduler from refreshing a badge that
     * is no longer attached.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        synchronized(activeBadges) { activeBadges.remove(this) }
        AppDownloadCoordinator.listeners.remove(listener)
    }

    /**
     * Parent constraints are ignored, so the badge is always exactly 96x48 px, or 78x42 px when
     * compact.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(
                if (compact) 78 else 96,
                MeasureSpec.EXACTLY
            ),
            MeasureSpec.makeMeasureSpec(
                if (compact) 42 else 48,
                MeasureSpec.EXACTLY
            )
        )
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateOutline()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (changed) updateOutline()
    }

    /**
     * Strings are trimmed before they are stored. A blank title falls back to item's title, or to
     * empty when item is null. Every call ends with refresh(), so rebinding a reused view updates
     * the badge at once.
     */
    fun bind(
        packageName: String,
        appVersion: Long,
        downloadUrl: String,
        item: AppItem?,
        forceRecommend: Boolean = false,
        surface: AppDownloadSurface = AppDownloadSurface.BACKGROUND,
        slotId: String = "",
        remoteVersionName: String = "",
        anchorView: View? = null,
        title: String = ""
    ) {
        this.packageName = packageName.trim()
        this.surface = surface
        this.slotId = slotId.trim()
        this.appVersion = appVersion
        this.remoteVersionName = remoteVersionName.trim()
        this.downloadUrl = downloadUrl.trim()
        this.title = title.trim().ifBlank { item?.title.orEmpty() }
        this.forceRecommend = forceRecommend
        this.anchorView = anchorView
        refresh()
    }

    /**
     * radii holds four x/y pairs in the order top-left, top-right, bottom-right, bottom-left. This
     * method also rebuilds the gradient, because the gradient's end point depends on the height
     * and its colors depend on status.
     */
    private fun updateOutline() {
        val widthF = width.toFloat()
        val heightF = height.toFloat()
        // Before the first layout the size is zero; onSizeChanged() calls this again once real
        // dimensions exist.
        if (widthF <= 0f || heightF <= 0f) return
        bounds.set(0f, 0f, widthF, heightF)
        clipPath.reset()

        val attachBottom = (cornerGravity and Gravity.BOTTOM) == Gravity.BOTTOM
        val attachTop = (cornerGravity and Gravity.TOP) == Gravity.TOP
        val attachRight = (cornerGravity and Gravity.END) == Gravity.END ||
            (cornerGravity and Gravity.RIGHT) == Gravity.RIGHT

        val radii: FloatArray = when {
            // For a card's bottom-right corner, top-left gets 24 px (22 px when compact) and
            // bottom-right takes the card radius, 28 px by default; the other two corners stay
            // square.
            attachBottom && attachRight -> {
                val largeRadius =
                    if (compact) 22f else 24f
                val smallRadius =
                    cardCornerRadius
                floatArrayOf(largeRadius, largeRadius, 0f, 0f, smallRadius, smallRadius, 0f, 0f)
            }
            // This is the mirror case for a top-right corner: top-right takes the card radius,
            // bottom-left gets the larger fixed radius, and the rest stay square.
            attachTop && attachRight -> {
                val smallRadius =
                    cardCornerRadius
                val largeRadius =
                    if (compact) 22f else 24f
                floatArrayOf(0f, 0f, smallRadius, smallRadius, 0f, 0f, largeRadius, largeRadius)
            }
            else -> {
                // Half the height turns both ends into semicircles; for example, a height of 48 px
                // gives a radius of 24 px on every corner.
                val pill = heightF / 2f
                floatArrayOf(pill, pill, pill, pill, pill, pill, pill, pill)
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            clipPath.addRoundRect(bounds, radii, Path.Direction.CW)
        } else {
            PathShapes.addRoundRectPath(clipPath, bounds, radii)
        }

        // The gradient runs top to bottom over the badge height. Other statuses clear the shader,
        // since nothing is drawn for them.
        val colors = when (status) {
            Status.UPDATE -> android.graphics.Color.parseColor("#34C759") to
                android.graphics.Color.parseColor("#28A745")
            Status.RECOMMEND -> android.graphics.Color.parseColor("#FFE770") to
                android.graphics.Color.parseColor("#F5A623")
            else -> null
        }
        if (colors != null) {
            fillPaint.shader = LinearGradient(
                0f,
                0f,
                0f,
                heightF,
                colors.first,
                colors.second,
                Shader.TileMode.CLAMP
            )
        } else {
            fillPaint.shader = null
        }
        invalidate()
    }

    fun refresh() {
        // The checks run in a fixed order and the first one that matches wins: waiting for
        // content, no package, not installed, a matching download, then an available update.
        if (awaitContent) {
            applyStatus(Status.NONE)
            return
        }
        if (packageName.isBlank()) {
            applyStatus(Status.NONE)
            return
        }

        // A null version is treated below as not installed.
        val installedVersion = PackageInfoCache.getVersionCode(context, packageName)
        val openState = SlotBinder.resolveOpenState(
            context = context,
            packageName = packageName,
            versionCode = appVersion,
            remoteVersionName = remoteVersionName,
            downloadUrl = downloadUrl,
            surface = surface,
            slotId = slotId,
            installedVersionCode = installedVersion
        )

        // 2131362016 is the view tag key under which the slot binding is stored.
        anchorView?.let { view ->
            val existing = view.getTag(2131362016) as? SlotAppBinding
            // A binding for the same package keeps all its other fields and takes only the new
            // open state. Otherwise a full binding replaces it, using the package name as the
            // title when no title is known.
            if (existing != null && existing.packageName == packageName) {
                view.setTag(2131362016, existing.copy(state = openState))
            } else {
                view.setTag(
                    2131362016,
                    SlotAppBinding(
                        state = openState,
                        packageName = packageName,
                        title = title.ifBlank { packageName },
                        downloadUrl = downloadUrl,
                        versionCode = appVersion,
                        surface = surface,
                        slotId = slotId,
                        remoteVersionName = remoteVersionName
                    )
                )
            }
        }

        // The anchor tag has already been written at this point, so it is updated even when no
        // badge ends up showing.
        if (installedVersion == null) {
            // RECOMMEND needs both a recommendation, either forced through bind() or from the
            // coordinator's remote info, and the ALL_APPS surface. On any other surface an
            // uninstalled app shows nothing.
            val remoteRecommended = forceRecommend || AppDownloadCoordinator.getRemoteInfo(packageName)?.recommended == true
            if (remoteRecommended && surface == AppDownloadSurface.ALL_APPS) {
                applyStatus(Status.RECOMMEND)
            } else {
                applyStatus(Status.NONE)
            }
            return
        }

        val downloadState = AppDownloadCoordinator.getDownloadState(packageName, null)
        // While a download state matching this package, surface and slot exists, the badge stays
        // hidden and UPDATE is not shown.
        if (downloadState != null && downloadState.matches(packageName, surface, slotId)) {
            applyStatus(Status.NONE)
            return
        }

        if (openState == SlotAppOpenState.Update) {
            applyStatus(Status.UPDATE)
            return
        }

    applyStatus(Status.NONE)
    }

    /**
     * status is set first because updateOutline() picks its colors from it and onDraw() decides
     * from it whether to paint.
     */
    private fun applyStatus(newStatus: Status) {
        status = newStatus
        when (newStatus) {
            Status.NONE, Status.DOWNLOAD -> visibility = GONE
            Status.UPDATE, Status.RECOMMEND -> {
                val text = when (newStatus) {
                    Status.UPDATE -> "更新"
                    Status.RECOMMEND -> "精选"
                    else -> ""
                }
                label.text = text
                label.setTextColor(
                    if (newStatus == Status.RECOMMEND) android.graphics.Color.parseColor("#6B3F0A")
                    else Color.WHITE
                )
                label.visibility = VISIBLE
                // Rebuilds the shader so the gradient matches the new status before the badge
                // becomes visible.
                updateOutline()
                visibility = VISIBLE
            }
        }
    }

    /**
     * Children are drawn after onDraw(), so the label appears on top of the filled path.
     */
    override fun onDraw(canvas: Canvas) {
        if (status != Status.NONE && status != Status.DOWNLOAD && !clipPath.isEmpty) {
            canvas.drawPath(clipPath, fillPaint)
        }
        super.onDraw(canvas)
    }

    /**
     * Any request to clip to the outline is turned into false on Lollipop and above.
     */
    override fun setClipToOutline(clipToOutline: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.setClipToOutline(false)
        }
    }

    /**
     * Collapses bursts of calls: each call cancels the pending task and schedules it again 50 ms
     * later, so a quick series of calls leads to a single pass over all attached badges.
     */
    object RefreshScheduler {
        fun scheduleRefresh() {
            mainHandler.removeCallbacks(refreshTask)
            mainHandler.postDelayed(refreshTask, 50L)
        }
    }

    companion object {
        /**
         * Weak keys let a badge be garbage-collected even if it is never detached. All access
         * synchronizes on the set itself.
         */
        val activeBadges = Collections.newSetFromMap(WeakHashMap<AppStatusBadgeView, Boolean>())
        private val mainHandler = Handler(Looper.getMainLooper())
        /**
         * Copies the set while holding the lock and refreshes outside it, so attach and detach can
         * change the set without disturbing the iteration.
         */
        private val refreshTask = Runnable {
            synchronized(activeBadges) { activeBadges.toList() }
                .forEach { it.refresh() }
        }
    }
}
