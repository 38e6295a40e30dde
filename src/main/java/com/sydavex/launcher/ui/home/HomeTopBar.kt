/*
 * Builds the launcher home screen's top bar inside a FrameLayout at fixed pixel coordinates: a
 * brand logo and/or title on the left, an optional clock and weather chip on the right, and a row
 * of focusable tool buttons between them. build is the entry point. It calls addTitle, whose width
 * callback sets the left bound, while the clock and weather placement sets the right bound.
 * layoutTopBarFrames then packs the tool frames between those bounds and widens only the focused
 * one to show its label. Logo images come from a shared placeholder, a local file decoded on one
 * background thread, or a remote URL, and each async result is matched to its view by a tag token
 * before use. updateReady must run before build for the file manager button to reflect removable
 * storage, and findToolKey must keep build's tool order and filtering so the ids it returns match.
 */
package com.sydavex.launcher.ui.home

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.ImageViewCompat
import clock.ClockSource
import com.sydavex.launcher.R
import com.sydavex.launcher.domain.TopTool
import com.sydavex.launcher.platform.download.AppDownloadSurface
import com.sydavex.launcher.ui.TvScreenScaler
import com.sydavex.launcher.ui.common.AppDownloadProgressOverlay
import com.sydavex.launcher.ui.common.LucideIconView
import com.sydavex.launcher.ui.common.NetworkStatusIconView
import com.sydavex.launcher.ui.common.RoundedImageView
import com.sydavex.launcher.ui.common.WeatherLottieView
import com.sydavex.launcher.ui.focus.FocusOutlineFrame
import app.desktop.DesktopBrandConfig
import app.desktop.DesktopState
import app.remoteimage.RemoteImageLoader
import java.io.File
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.ceil
import prefs.LauncherPreferences
import app.filebrowser.StorageVolumes
import app.network.UrlResolver
import util.IconBitmapCache
import androidx.core.view.ViewCompat
import weather.WeatherState
import app.boost.overlay.GradientTextView

/**
 * Besides the storage flag, the placeholder bitmap and the icon executor, which every bar built
 * here shares, the object keeps no state; each build call creates new views and closures.
 */
object HomeTopBar {
    /**
     * Handle returned by build. clearFocus takes an animate flag, removes the focus look from
     * every tool frame and repacks them with none widened.
     */
    data class Controller(val clearFocus: (Boolean) -> Unit)

    /**
     * One tool button. icon is a drawable resource id, 0 for the live network icon. key must equal
     * the upper-cased quick-function type, because visibility filtering looks it up that way.
     * packageName, downloadUrl, versionCode and remoteIconUrl stay empty or zero for built-in
     * tools, and a non-blank packageName is what adds a download progress overlay over the icon.
     */
    data class Tool(
        val icon: Int,
        val title: String,
        val tool: TopTool,
        val key: String,
        val liveNetwork: Boolean = false,
        val customDrawable: Drawable? = null,
        val packageName: String = "",
        val downloadUrl: String = "",
        val versionCode: Long = 0L,
        val remoteIconUrl: String = ""
    )

    /**
     * Snapshot of removable storage presence written by updateReady. It is Volatile so that build
     * sees a value written on another thread.
     */
    @Volatile private var ready = false
    /** A new bar shows every tool collapsed; only the focused tool widens to show its label. */
    const val initialExpanded = false
    /**
     * Placeholder logo decoded from R.drawable.app_title and reused by later addTitle calls until
     * it is recycled. A failed decode stores null here, so the next call tries again.
     */
    private var cachedBitmap: Bitmap? = null

    fun addTopBarView(
        root: FrameLayout,
        view: View,
        startXBeforeCustomApp: Int,
        width: Int
    ) {
        // Every view placed this way is 52 px tall at top margin 40, so all right-side items share
        // one baseline row.
        val lp = FrameLayout.LayoutParams(width, 52)
        // Shift by the screen's horizontal inset.
        var leftMargin = startXBeforeCustomApp
        val inset = TvScreenScaler.extraWidth
        if (inset > 0) {
            // With a symmetric inset, half goes on each side, so an inset of 40 moves the view
            // right by 20. Otherwise the left share is the inset minus the right inset, so an
            // inset of 40 with a right inset of 10 moves it right by 30.
            if (TvScreenScaler.centeredComposition) {
                leftMargin += inset / 2
            } else {
                leftMargin = leftMargin + inset - TvScreenScaler.ScaleMath.getEdgeInset2()
            }
        }
        lp.leftMargin = leftMargin
        lp.topMargin = 40
        root.addView(view, lp)
    }

    /**
     * Turns off every background, border and resting shadow the frame would draw and keeps only a
     * bottom focus shadow. The visible pill comes from the child wrapper's background, set through
     * createFocusBackground.
     */
    private fun resetFrameStyle(frame: FocusOutlineFrame) {
        frame.setLayerType(View.LAYER_TYPE_NONE, null)
        frame.normalBgColor = Color.TRANSPARENT
        frame.normalBgEndColor = Color.TRANSPARENT
        frame.focusBgColor = Color.TRANSPARENT
        frame.focusBgEndColor = Color.TRANSPARENT
        frame.normalBorderColor = Color.TRANSPARENT
        frame.normalBorderWidth = 0f
        frame.focusBorderColor = Color.TRANSPARENT
        frame.focusBorderWidth = 0f
        frame.focusPaddingPx = 0f
        frame.drawFocusBorder = false
        frame.shadowColor = Color.TRANSPARENT
        frame.shadowRadius = 0f
        frame.shadowDx = 0f
        frame.shadowDy = 0f
        frame.shadowBottomOnly = true
        frame.focusShadowColor = shadowColor
        frame.focusShadowRadius = 12f
        frame.focusShadowDx = 0f
        frame.focusShadowDy = 3f
        frame.focusShadowDrawable = null
        frame.background = null
    }

    /**
     * Resting pill color for the tool buttons and the weather chip. On focus the pill switches to
     * colorWhite, and labels and Lucide icons switch to colorDark.
     */
    private const val overlayColor = 0x1AFFFFFF
    private const val colorWhite = Color.WHITE
    internal val colorDark = Color.rgb(18, 18, 18)
    /**
     * Used only as the focus shadow color in resetFrameStyle.
     */
    private val shadowColor = 0x5A000000

    /**
     * Places the brand row at the top left and reports through onWidthResolved how far right the
     * brand reaches, including the 98 px start offset. The callback can fire more than once:
     * synchronously for text-only or empty brands, and again after each logo size change from a
     * posted or loader callback.
     */
    fun addTitle(
        root: FrameLayout,
        brand: DesktopBrandConfig,
        onWidthResolved: (Int) -> Unit
    ) {
        val hasLogoIcon = brand.showLogo
        val rawLabel = brand.desktopName.trim()
        // The trimmed text must be non-blank, so a title made only of spaces is treated as hidden.
        val showTitle = brand.showTitle && brand.desktopName.trim().isNotBlank()

        // With nothing to show, the brand takes only the 98 px start offset.
        if (!hasLogoIcon && !showTitle) {
            onWidthResolved(98)
            return
        }

        val context = root.context

        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            isBaselineAligned = false
            clipChildren = false
            clipToPadding = false
        }

        var logoRenderedDrawable: ImageView? = null
        if (hasLogoIcon) {
            val logoView = ImageView(root.context).apply {
                adjustViewBounds = true
                scaleType = ImageView.ScaleType.FIT_CENTER
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                // These caps match fitSize, which never returns more than 106 high or 480 wide.
                val targetHeight = 106
                val logoWidth = 480
                maxHeight = targetHeight
                maxWidth = logoWidth
            }
            logoRenderedDrawable = logoView
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_VERTICAL
                marginEnd = if (showTitle) 20 else 0
            }
            row.addView(logoView, lp)
        }

        var titleView: GradientTextView? = null
        if (showTitle) {
            // The title gets more room when no logo sits beside it.
            val maxTextWidthPx = if (hasLogoIcon) 512 else 638

            // Longer labels get smaller text. With a logo, an 8-character label falls in the
            // 10-or-fewer band and gets 42 px. Without a logo, anything over 10 characters drops
            // from 52 to 42 px.
            val textSizePx = if (!hasLogoIcon) {
                if (rawLabel.length > 10) 42f else 52f
            } else {
                when {
                    rawLabel.length <= 6  -> 52f
                    rawLabel.length <= 10 -> 42f
                    else                  -> 36f
                }
            }
            val tv = GradientTextView(root.context).apply {
                text = rawLabel
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER_VERTICAL
                includeFontPadding = false
                setLineSpacing(0f, 1f)
                setPadding(0, 0, 0, 0)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                maxWidth = maxTextWidthPx
            }

            var textColorResolved = false
            // brandColor overrides the color mode. A value without commas is read as one
            // color. Otherwise it is comma-separated "color position" segments, so "#FF0000 0,
            // #0000FF 1" gives two colors at positions 0 and 1.
            val gcRaw = brand.brandColor.trim()
            if (gcRaw.isNotEmpty() && !gcRaw.contains(',')) {
                // If this single color does not parse, textColorResolved stays false and the mode
                // and preset below decide.
                val single = runCatching { Color.parseColor(gcRaw) }.getOrNull()
                if (single != null) {
                    tv.setTextColor(single)
                    tv.gradientColors     = null
                    tv.gradientPositions  = null
                    textColorResolved     = true
                }
            } else if (gcRaw.isNotEmpty()) {
                val colors  = mutableListOf<Int>()
                val stops   = mutableListOf<Float>()
                // Segments with no position, a bad color or a bad number are dropped. Colors and
                // stops are appended together, so both arrays always have the same length.
                gcRaw.split(',').forEach { seg ->
                    val parts = seg.trim().split(Regex("\\s+"))
                    if (parts.size >= 2) {
                        val c = runCatching { Color.parseColor(parts[0]) }.getOrNull()
                        val p = parts[1].toFloatOrNull()
                        if (c != null && p != null) { colors += c; stops += p }
                    }
                }
                if (colors.isNotEmpty()) {
                    // The first surviving color is also the plain text color, and it is the only
                    // color used when just one segment survived.
                    tv.setTextColor(colors[0])
                    if (colors.size == 1) {
                        tv.gradientColors    = null
                        tv.gradientPositions = null
                    } else {
                        tv.gradientColors    = colors.toIntArray()
                        tv.gradientPositions = stops.toFloatArray()
                    }
                    textColorResolved = true
                }
            }

            // Fallback used when no stops were given or none parsed. The "solid" mode uses
            // titleSolidColor, or white if it does not parse. Any other mode takes a two-color
            // gradient from the named preset.
            if (!textColorResolved) {
                val fStyle  = brand.colorMode
                val fPreset = brand.activeGradientId
                val fColor1 = brand.solidColor
                val fGrad1  = brand.customGradFrom
                val fGrad2  = brand.customGradTo

                val flatColor: Int
                val secondColor: Int?
                if (fStyle == "solid") {
                    flatColor = runCatching { Color.parseColor(fColor1) }.getOrNull() ?: Color.WHITE
                    secondColor = null
                } else {
                    // Unknown preset names fall back to the grad_gold pair, and unparseable custom
                    // colors fall back to the matching color of that pair.
                    val pair = when (fPreset) {
                        "grad_gold"    -> Pair(Color.parseColor("#FFE259"), Color.parseColor("#FFA751"))
                        "grad_ocean"   -> Pair(Color.parseColor("#00C6FF"), Color.parseColor("#0072FF"))
                        "grad_violet"  -> Pair(Color.parseColor("#FF9A9E"), Color.parseColor("#A1C4FD"))
                        "grad_emerald" -> Pair(Color.parseColor("#0BA360"), Color.parseColor("#3CBA92"))
                        "grad_flame"   -> Pair(Color.parseColor("#FF416C"), Color.parseColor("#FF4B2B"))
                        "grad_silver"  -> Pair(Color.parseColor("#FFFFFF"), Color.parseColor("#BAC8E0"))
                        "grad_aurora"  -> Pair(Color.parseColor("#4E65FF"), Color.parseColor("#92EFFD"))
                        "grad_sunrise" -> Pair(Color.parseColor("#FA709A"), Color.parseColor("#FEE140"))
                        "custom" -> Pair(
                            runCatching { Color.parseColor(fGrad1) }.getOrNull() ?: Color.parseColor("#FFE259"),
                            runCatching { Color.parseColor(fGrad2) }.getOrNull() ?: Color.parseColor("#FFA751")
                        )
                        else -> Pair(Color.parseColor("#FFE259"), Color.parseColor("#FFA751"))
                    }
                    flatColor   = pair.first
                    secondColor = pair.second
                }

                tv.setTextColor(flatColor)
                if (secondColor != null) {
                    tv.gradientColors    = intArrayOf(flatColor, secondColor)
                    tv.gradientPositions = null
                } else {
                    tv.gradientColors    = null
                    tv.gradientPositions = null
                }
            }

            titleView = tv
            row.addView(tv, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_VERTICAL
            })
        }

        val rowLp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // The brand row is positioned through TvScreenScaler directly, not through
            // addTopBarView, so the inset shift there does not apply to it.
            leftMargin = TvScreenScaler.ScaleMath.mapLeftEdge(98, 0)
            topMargin  = 28
        }
        root.addView(row, rowLp)

        // A text-only brand is 52 high at top 40, matching the tool row. Its width is estimated at
        // 42 px per character, clamped to 100..638, plus the 98 offset. Five characters give 210 +
        // 98 = 308; twenty characters clamp to 638 and give 736.
        if (!hasLogoIcon && showTitle) {
            rowLp.height    = 52
            rowLp.topMargin = 40
            row.layoutParams = rowLp
            val charWidthEstimate = rawLabel.length * 42
            onWidthResolved(charWidthEstimate.coerceIn(100, 638) + 98)
        }

        // Runs only when a logo is shown. The updater sizes the logo view, measures the title
        // unconstrained plus its 20 px margin, and reports 98 + logo width + title width. A 200 px
        // logo beside a 150 px title reports 98 + 200 + 170 = 468.
        logoRenderedDrawable?.let { logoView ->
            val toolbarLayoutUpdater: (Int, Int) -> Unit = { width, height ->
                val logoLp = logoView.layoutParams
                logoLp.width = width
                logoLp.height = height
                logoView.layoutParams = logoLp
                val titleWidth = titleView?.let { title ->
                    title.measure(
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                    )
                    title.measuredWidth + 20
                } ?: 0
                row.layoutParams = rowLp
                onWidthResolved(98 + width + titleWidth)
            }
            val ctx = logoView.context
            // The cached placeholder is used while it is live. Otherwise a bounds-only decode
            // picks the largest power-of-two sample size that keeps both dimensions at or above
            // 212 px: a 1000x500 image stops at 2, because a factor of 4 would make its height
            // 125, so the result is a 500x250 bitmap. Only this fresh decode result, including
            // null, is stored back into cachedBitmap.
            val placeholder = cachedBitmap
                ?.takeIf { !it.isRecycled }
                ?: runCatching {
                    val res = ctx.applicationContext.resources
                    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeResource(res, R.drawable.app_title, opts)
                    var ss = 1
                    val maxDim = 212
                    while (opts.outHeight / (ss * 2) >= maxDim && opts.outWidth / (ss * 2) >= maxDim) {
                        ss *= 2
                    }
                    BitmapFactory.decodeResource(res, R.drawable.app_title, BitmapFactory.Options().apply {
                        inScaled = false
                        inSampleSize = ss
                    })
                }.getOrNull().also { cachedBitmap = it }
            if (placeholder != null) {
                logoView.setImageBitmap(placeholder)
            } else {
                logoView.setImageDrawable(null)
            }
            // A fresh token is set as the view's tag. bindCachedBitmap and loadIcon ignore any
            // result once the view's tag no longer holds this exact object.
            val imgTag = Any().also { logoView.tag = it }
            val imagePath = brand.localLogoPath.takeIf { it.isNotBlank() }

            val localLogoFile = imagePath?.let { File(it) }
            if (localLogoFile != null && localLogoFile.isFile && localLogoFile.length() > 0L) {
                // The key includes modification time and size, so a replaced file misses the
                // memory cache instead of showing the old image.
                val cacheKey = if (localLogoFile.isFile) "${localLogoFile.absolutePath}|${localLogoFile.lastModified()}|${localLogoFile.length()}" else null
                val bmp = cacheKey?.let { IconBitmapCache.memory.get(it)?.takeIf { b -> !b.isRecycled } }
                if (bmp != null) {
                    bindCachedBitmap(logoView, imgTag, toolbarLayoutUpdater, bmp)
                } else {
                    // On a cache miss, reading only the bounds lets the layout reserve the final
                    // size before the full decode finishes on iconExecutor.
                    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeFile(localLogoFile.absolutePath, opts)
                    if (opts.outWidth > 0 && opts.outHeight > 0) {
                        val (w, h) = fitSize(opts.outWidth, opts.outHeight)
                        toolbarLayoutUpdater.invoke(w, h)
                    }
                    iconExecutor.execute {
                        val decoded = runCatching { IconBitmapCache.load(localLogoFile.absolutePath) }.getOrNull()
                        // The decode runs off the main thread and its result is applied through
                        // post. If the local decode fails, the remote logoUrl is tried instead.
                        logoView.post {
                            if (decoded != null) {
                                bindCachedBitmap(logoView, imgTag, toolbarLayoutUpdater, decoded)
                            } else {
                                loadIcon(logoView, imgTag, brand, toolbarLayoutUpdater)
                            }
                        }
                    }
                }
            } else {
                // Reached when there is no logo path, or the file is missing or empty.
                loadIcon(logoView, imgTag, brand, toolbarLayoutUpdater)
            }
        }
    }

    /**
     * Applies a decoded logo only if the token still matches, then resizes the view through
     * fitSize and the updater.
     */
    internal fun bindCachedBitmap(
        view: ImageView,
        token: Any,
        layoutUpdater: (Int, Int) -> Unit,
        bitmap: Bitmap
    ) {
        if (view.tag !== token) return
        view.setImageBitmap(bitmap)
        val bw = bitmap.width
        val bh = bitmap.height
        if (bw > 0 && bh > 0) {
            val (w, h) = fitSize(bw, bh)
            layoutUpdater.invoke(w, h)
        }
    }

    /**
     * Picks a display size for a bw by bh logo. The target height is 80 for near-square images
     * (ratio up to 1.3), 88 below ratio 2.5 and 106 for wider ones, never taller than the source.
     * Width follows from the ratio and is capped at 480. A 100x100 image gives 80x80 and 300x100
     * stays 300x100; 2000x200 reaches 1060 wide and is cut to 480x48. Non-positive sizes give
     * 72x72.
     */
    private fun fitSize(bw: Int, bh: Int): Pair<Int, Int> {
        if (bw <= 0 || bh <= 0) return Pair(72, 72)
        val ratio = bw.toFloat() / bh
        var h = minOf(
            bh,
            when {
                ratio <= 1.3f -> 80
                ratio < 2.5f -> 88
                else -> 106
            }
        )
        var w = (h * ratio).toInt().coerceAtLeast(1)
        if (w > 480) {
            h = (480f / ratio).toInt().coerceAtLeast(1)
            w = 480
        }
        return Pair(w, h)
    }

    /**
     * Resting icons draw at alpha 0x99, focused ones fully opaque. Only LucideIconView icons are
     * recolored, white at rest and dark when focused; other image views, such as remote or custom
     * app icons, keep their own colors and change only alpha.
     */
    private fun applyIconTint(view: ImageView, normal: Boolean) {
        if (view.layerType != View.LAYER_TYPE_SOFTWARE) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        val alpha = if (normal) 0x99 else 0xFF
        view.alpha = 1f
        if (view is LucideIconView) {
            val labelColor = if (normal) colorWhite else colorDark
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view.clearColorFilter()
                ImageViewCompat.setImageTintList(view, ColorStateList.valueOf(labelColor))
                view.imageAlpha = alpha
            } else {
                ImageViewCompat.setImageTintList(view, null)
                val tintArgb = Color.argb(alpha, Color.red(labelColor), Color.green(labelColor), Color.blue(labelColor))
                view.colorFilter = PorterDuffColorFilter(tintArgb, PorterDuff.Mode.SRC_IN)
                view.imageAlpha = 0xFF
            }
        } else {
            view.imageAlpha = alpha
        }
    }

    /**
     * Builds the whole bar and returns its Controller. When focusOnTopBar is true, the clock and
     * weather chip are left out and the tool row may reach x 1840. initialFocusedFocusId restores
     * the focus look on a tool whose id has the form home_top_<index>.
     */
    fun build(
        root: FrameLayout,
        desktopState: DesktopState,
        preferences: LauncherPreferences,
        clock: ClockSource,
        registerFocusable: (String, String, View) -> Unit,
        onToolClick: (TopTool) -> Unit,
        focusOnTopBar: Boolean,
        initialFocusedFocusId: String?
    ): Controller {
        val brand = desktopState.brandConfig
        val topBar = desktopState.topbarConfig

        // Starting guess for the brand's right edge. The addTitle callback replaces it with the
        // reported width. onWidthFinalized is still null during a synchronous callback, so only
        // later reports repack the tools through it; the relayout at the end of build picks up any
        // earlier value.
        var logoRight = 0
        if (brand.showLogo) logoRight += 240
        logoRight += 98
        if (brand.showTitle && brand.desktopName.trim().isNotBlank()) logoRight += 160
        var onWidthFinalized: (() -> Unit)? = null
        addTitle(root, brand) { resolvedTitleWidth ->
            logoRight = resolvedTitleWidth
            onWidthFinalized?.invoke()
        }

        val clockFormat = topBar.timeFormat.ifBlank { "HH:mm" }
        val clockView = HomeClockView(root.context, clock, clockFormat)
        // The clock is measured before it is attached, so its width is known before anything is
        // placed.
        clockView.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val paint = clockView.paint
        // In proportional fonts digit glyphs differ in width, so sizing uses the widest digit; the
        // '8' fallback applies only if no digit could be measured.
        val widestDigit = ('0'..'9').maxByOrNull { paint.measureText(it.toString()) } ?: '8'

        // Reserve the widest width the clock can reach by rendering a week of dates with the widest digit.
        val dateFormat = HomeClockView.createFormat(clockFormat)
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"), Locale.CHINA)
        // A fixed starting instant makes the seven samples, including their weekday text, and so
        // the reserved width, independent of the current date.
        calendar.set(2026, 11, 21, 23, 59, 59)
        calendar.set(Calendar.MILLISECOND, 0)
        val digitRegex = Regex("\\d")
        val samples = ArrayList<String>(7)
        for (day in 0 until 7) {
            val formatted = dateFormat.format(calendar.time)
            samples.add(digitRegex.replace(formatted, widestDigit.toString()))
            calendar.add(Calendar.DAY_OF_MONTH, 1)
        }
        // The current clock text is included as well, in case the format renders something the
        // samples miss.
        val currentText = Regex("\\d").replace(clockView.text.toString(), widestDigit.toString())
        val widestText = (listOf(currentText) + samples).maxOfOrNull { ceil(paint.measureText(it)).toInt() } ?: 0
        // If the widest sample measures 180 px and the clock has 10 px padding on each side, the
        // clock is 200 wide. Its left edge then sits at 1840 - 200 = 1640, so its right edge stays
        // at 1840.
        val clockWidth = maxOf(clockView.measuredWidth, clockView.paddingLeft + widestText + clockView.paddingRight)
        val clockX = 1840 - clockWidth

        // Right bound for the tool row. Each right-side element that is placed moves this bound
        // left to that element's left edge.
        var startXBeforeCustomApp = 1840
        if (!focusOnTopBar) {
            if (topBar.showTime) {
                addTopBarView(root, clockView, clockX, clockWidth)
                startXBeforeCustomApp = clockX
            }
            // The chip appears only when the stored weather text and its update time pass
            // WeatherState.isValid.
            if (topBar.showWeather && WeatherState.isValid(preferences.weatherText(), preferences.weatherUpdatedAt())) {
                val context = root.context
                val weatherIcon = WeatherLottieView(context)
                weatherIcon.applyCondition(preferences.weatherCode(), preferences.weatherText())
                val weatherText = preferences.weatherText()
                val weatherLabel = TextView(context).apply {
                    text = weatherText
                    setTextColor(Color.WHITE)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, 30f)
                    gravity = Gravity.CENTER_VERTICAL
                    includeFontPadding = false
                    maxLines = 1
                    setPadding(6, 0, 2, 0)
                    includeFontPadding = false
                }
                val weatherRow = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER
                    addView(weatherIcon, LinearLayout.LayoutParams(44, 44))
                    addView(weatherLabel, LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ))
                }
                val weatherWrap = FrameLayout(context).apply {
                    clipChildren = false
                    clipToPadding = false
                    background = null
                    setPadding(14, 0, 14, 0)
                    addView(weatherRow, FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER
                    ))
                }
                val weatherFrame = FocusOutlineFrame(context).apply {
                    clipChildren = false
                    clipToPadding = false
                    setLayerType(View.LAYER_TYPE_NONE, null)
                    cornerRadiusPx = 26f
                    animateScale = 1f
                    focusInDuration = 120L
                    focusOutDuration = 100L
                    focusedTranslationZ = 0f
                    focusedElevation = 0f
                    resetFrameStyle(this)
                    contentDescription = "天气"
                    setPadding(0, 0, 0, 0)
                    addView(weatherWrap, FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    ))
                    onFocusVisual = { focused: Boolean ->
                        weatherWrap.background = createFocusBackground(focused)
                        weatherLabel.setTextColor(if (focused) colorDark else colorWhite)
                    }
                    // Clicking the chip uses the same onToolClick route as the tools, with
                    // TopTool.WEATHER.
                    setOnClickListener { onToolClick(TopTool.WEATHER) }
                }
                weatherLabel.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                )
                // The chip width is the label plus 72 (the 44 px icon and 28 px of wrapper
                // padding), at least 52. With the clock at 1640 and a 100 px label, the chip is
                // 172 wide and starts at 1640 - 22 - 172 = 1446.
                val weatherWidth = (weatherLabel.measuredWidth + 72).coerceAtLeast(52)
                val clockGap = if (topBar.showTime) 22 else 0
                val weatherX = startXBeforeCustomApp - clockGap - weatherWidth
                addTopBarView(root, weatherFrame, weatherX, weatherWidth)
                // Fixed focus id, which findToolKey returns for TopTool.WEATHER.
                registerFocusable("home_top_weather", "TOP_BAR", weatherFrame)
                startXBeforeCustomApp = weatherX
            }
        }

        // The flag is read once, so the file manager's icon and title show the storage state at
        // build time. A later updateReady has no effect until the bar is built again.
        val removableReady = ready
        val fileManagerIcon = if (removableReady) R.drawable.ic_remove_disc else R.drawable.ic_files_mode
        val fileManagerTitle = if (removableReady) "U盘" else "文件管理"

        // Only the first quick function of each type configures its tool, and its title is cut to
        // 6 characters.
        val customAppFunction = topBar.tools.firstOrNull { it.topToolKey.equals("CUSTOM_APP", ignoreCase = true) }
        val customPackageName = customAppFunction?.packageName.orEmpty().trim()
        val customTitle = (customAppFunction?.label?.takeIf { it.isNotBlank() } ?: "快捷应用").take(6)
        // A local localIconPath takes precedence over the cached copy of appIcon. The file is decoded
        // synchronously here, and any failure leaves the tool on its built-in icon.
        val customIconPath = customAppFunction?.localIconPath?.takeIf { it.isNotBlank() }
            ?: RemoteImageLoader.getLocalPath(root.context, customAppFunction?.appIcon.orEmpty())
        val customIconFile = customIconPath?.let { File(it) }
        val customDrawable = if (customIconFile != null && customIconFile.exists() && customIconFile.length() > 0L) {
            runCatching {
                IconBitmapCache.load(customIconFile.absolutePath)?.let { BitmapDrawable(root.resources, it) }
            }.getOrNull()
        } else {
            null
        }

        val castFunction = topBar.tools.firstOrNull { it.topToolKey.equals("CAST", ignoreCase = true) }
        val castTitle = (castFunction?.label?.takeIf { it.isNotBlank() } ?: "投屏").take(6)
        val castPackageName = castFunction?.packageName.orEmpty().trim()
        val castIconPath = castFunction?.localIconPath?.takeIf { it.isNotBlank() }
            ?: RemoteImageLoader.getLocalPath(root.context, castFunction?.appIcon.orEmpty())
        val castIconFile = castIconPath?.let { File(it) }
        // The cast tool ignores its remote icon when the URL contains "top_device" or points to an
        // SVG, and then uses the built-in phone cast icon.
        val castHasRemoteIcon = castFunction != null &&
            castFunction.appIcon.isNotBlank() &&
            !castFunction.appIcon.contains("top_device") &&
            !castFunction.appIcon.isSvgUrl()
        val castDrawable = if (castHasRemoteIcon && castIconFile != null && castIconFile.exists() && castIconFile.length() > 0L) {
            runCatching {
                IconBitmapCache.load(castIconFile.absolutePath)?.let { BitmapDrawable(root.resources, it) }
            }.getOrNull()
        } else {
            null
        }

        val settingsFunction = topBar.tools.firstOrNull { it.topToolKey.equals("SETTINGS", ignoreCase = true) }
        val settingsTitle = (settingsFunction?.label?.takeIf { it.isNotBlank() } ?: "设置").take(6)

        // This order is the on-screen order from left to right and the source of the
        // home_top_<index> ids. findToolKey repeats the same list.
        val allToolItems = listOf(
            Tool(R.drawable.ic_boost, "加速", TopTool.BOOST, "BOOST"),
            Tool(fileManagerIcon, fileManagerTitle, TopTool.FILE_MANAGER, "FILE_MANAGER"),
            Tool(
                R.drawable.ic_phone_cast,
                castTitle,
                TopTool.CAST,
                "CAST",
                customDrawable = castDrawable,
                packageName = castPackageName,
                downloadUrl = castFunction?.downloadUrl.orEmpty(),
                versionCode = castFunction?.versionCode ?: 0L,
                remoteIconUrl = if (castHasRemoteIcon) castFunction?.appIcon.orEmpty() else ""
            ),
            Tool(R.drawable.ic_wallpaper, "壁纸", TopTool.WALLPAPER, "WALLPAPER"),
            Tool(R.drawable.ic_theme, "主题", TopTool.THEME, "THEME"),
            Tool(0, "网络", TopTool.NETWORK, "NETWORK", liveNetwork = true),
            Tool(
                R.drawable.ic_custom_apps,
                customTitle,
                TopTool.CUSTOM_APP,
                "CUSTOM_APP",
                customDrawable = customDrawable,
                packageName = customPackageName,
                downloadUrl = customAppFunction?.downloadUrl.orEmpty(),
                versionCode = customAppFunction?.versionCode ?: 0L,
                remoteIconUrl = if (customAppFunction != null && !customAppFunction.appIcon.isSvgUrl()) customAppFunction.appIcon else ""
            ),
            Tool(R.drawable.ic_setting, settingsTitle, TopTool.SETTINGS, "SETTINGS")
        )
        // With no quick functions configured, every tool except CUSTOM_APP and THEME shows. Once
        // any are configured, a tool shows only if an entry with its key exists and is enabled, so
        // tools left out of the list are hidden.
        val toolItems = if (topBar.tools.isEmpty()) {
            allToolItems.filter { it.tool != TopTool.CUSTOM_APP && it.tool != TopTool.THEME }
        } else {
            val visibilityByKey = topBar.tools.associateBy { it.topToolKey.uppercase() }
            allToolItems.filter { item -> visibilityByKey[item.key]?.visible ?: false }
        }
        val toolFrames = ArrayList<FocusOutlineFrame>(toolItems.size)
        val toolLabels = ArrayList<TextView>(toolItems.size)
        val toolIcons = ArrayList<ImageView>(toolItems.size)
        // Expanded width for each visible tool, filled while its label is built and used only
        // while that tool is focused.
        val normalWidths = IntArray(toolItems.size)

        // Removes the focus look from every frame that shows or holds focus, sets all icon tints
        // back to resting, and repacks the row with no frame widened.
        fun clearFocus(animate: Boolean) {
            toolFrames.forEach { f ->
                f.snapIncomingFocus = false
                if (f.isFocusAnimating() || f.isFocused || f.hasFocus()) {
                    f.animateFocus(false, animate)
                }
            }
            toolIcons.forEach { applyIconTint(it, true) }
            layoutTopBarFrames(toolFrames, toolLabels, logoRight, normalWidths, startXBeforeCustomApp, null, animate)
        }

        // Reads logoRight and startXBeforeCustomApp at call time, so a brand width reported late
        // is used by the next relayout.
        fun relayout(focused: FocusOutlineFrame?, animate: Boolean) {
            layoutTopBarFrames(toolFrames, toolLabels, logoRight, normalWidths, startXBeforeCustomApp, focused, animate)
        }

        // Runs whenever addTitle reports a width after this point, and keeps whichever frame holds
        // focus widened.
        onWidthFinalized = {
            relayout(toolFrames.firstOrNull { it.hasFocus() }, false)
        }

        var index = 0
        for (item in toolItems) {
            val toolIndex = index

            val tool = TextView(root.context).apply {
                text = item.title.take(6)
                setTextColor(colorDark)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, 24f)
                gravity = Gravity.CENTER_VERTICAL
                includeFontPadding = false
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                // Labels start hidden because layoutTopBarFrames shows only the focused one. The
                // label is measured while still unattached so its width can be recorded.
                visibility = View.GONE
                setPadding(8, 0, 4, 0)
                maxLines = 1
                maxWidth = 160
                ellipsize = TextUtils.TruncateAt.END
                includeFontPadding = false
                measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                )
                // The focused width adds 66 px to the measured label, so a 60 px label gives a 126
                // px frame. Very short labels never go below the 52 px resting width.
                val neededLabelWidth = measuredWidth + 66
                normalWidths[toolIndex] = neededLabelWidth.coerceAtLeast(52)
            }

            // The icon source is chosen in this order: live network status, a pre-decoded custom
            // drawable, a remote non-SVG image loaded at 36x36 over the default resource, and
            // otherwise the resource drawn by LucideIconView.
            val iconView: ImageView = when {
                item.liveNetwork -> NetworkStatusIconView(root.context).apply {
                    updateIcon()
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                    applyIconTint(this, normal = true)
                    applyIconResource(root.context, this, 0)
                }
                item.customDrawable != null -> RoundedImageView(root.context).apply {
                    cornerRadiusPx = 8f
                    setImageDrawable(item.customDrawable)
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    applyIconTint(this, normal = true)
                }
                item.remoteIconUrl.isNotBlank() && !item.remoteIconUrl.isSvgUrl() ->
                    RoundedImageView(root.context).apply {
                        cornerRadiusPx = 8f
                        setImageResource(item.icon)
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        applyIconTint(this, normal = true)
                        // The callback replaces the placeholder only with a live bitmap, so a
                        // failed load keeps the resource icon.
                        RemoteImageLoader.load(
                            context, UrlResolver.resolveDisplayUrl(item.remoteIconUrl),
                            36, 36
                        ) { bmp ->
                            if (bmp != null && !bmp.isRecycled) this.setImageBitmap(bmp)
                        }
                    }
                else -> LucideIconView(root.context).apply {
                    setImageResource(item.icon)
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                    applyIconTint(this, normal = true)
                    applyIconResource(root.context, this, item.icon)
                }
            }

            val wrap = FrameLayout(root.context).apply {
                clipChildren = false
                clipToPadding = false
            }
            wrap.addView(iconView, FrameLayout.LayoutParams(36, 36, Gravity.CENTER))

            // The download progress overlay sits over the icon at the same 36x36 size and is bound
            // to the tool's package for the top-bar surface.
            if (item.packageName.isNotBlank()) {
                val ov = AppDownloadProgressOverlay(root.context, true, 8f, true)
                ov.bind(item.packageName, AppDownloadSurface.TOP_BAR)
                wrap.addView(ov, FrameLayout.LayoutParams(36, 36, Gravity.CENTER))
            }

            val row = LinearLayout(root.context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                addView(wrap, LinearLayout.LayoutParams(36, 36))
                addView(tool, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ))
            }

            val wrap2 = FrameLayout(root.context).apply {
                clipChildren = false
                clipToPadding = false
                // The resting pill is drawn here because resetFrameStyle cleared the frame's own
                // drawing.
                background = createFocusBackground(false)
                addView(row, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER
                ))
            }
            val frame = FocusOutlineFrame(root.context).apply {
                setLayerType(View.LAYER_TYPE_NONE, null)
                cornerRadiusPx = 26f
                animateScale = 1f
                focusInDuration = 120L
                focusOutDuration = 100L
                focusedTranslationZ = 0f
                focusedElevation = 0f
                resetFrameStyle(this)
                contentDescription = item.title
                setPadding(0, 0, 0, 0)
                clipChildren = false
                clipToPadding = false
                addView(wrap2, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                ))
                // On focus gain the icon turns dark and the row is repacked with this frame
                // widened, animating as the frame's focusVisualAnimate says. On focus loss the
                // tint is restored and the collapse with no frame widened is posted rather than
                // run immediately.
                onFocusVisual = { focused: Boolean ->
                    wrap2.background = createFocusBackground(focused)
                    if (focused) {
                        applyIconTint(iconView, normal = false)
                        relayout(this, focusVisualAnimate)
                    } else {
                        applyIconTint(iconView, normal = true)
                        post { if (toolFrames.none { it.hasFocus() }) relayout(null, false) }
                    }
                }
                setOnClickListener { onToolClick(item.tool) }
            }
            toolFrames.add(frame)
            toolLabels.add(tool)
            toolIcons.add(iconView)
            // This is only a starting position; layoutTopBarFrames sets the real left margin and
            // width.
            addTopBarView(root, frame, 0, 52)
            // The id uses the index in the filtered list, so the same tool can get a different id
            // when visibility settings change.
            registerFocusable("home_top_$toolIndex", "TOP_BAR", frame)
            index += 1
        }

        // Ids not of the form home_top_<number>, such as home_top_weather, and indices past the
        // current list restore nothing.
        val restoredIndex = if (initialFocusedFocusId != null && initialFocusedFocusId.startsWith("home_top_")) {
            initialFocusedFocusId.removePrefix("home_top_").toIntOrNull()
        } else {
            null
        }
        if (restoredIndex != null && restoredIndex in toolFrames.indices) {
            applyIconTint(toolIcons[restoredIndex], normal = false)
            // The restored frame shows focus without animation, and the relayout then widens it
            // and shows its label.
            toolFrames[restoredIndex].snapIncomingFocus = true
            toolFrames[restoredIndex].animateFocus(true, false)
            relayout(toolFrames[restoredIndex], animate = false)
        } else {
            relayout(focused = null, animate = false)
        }
        val controller = Controller(::clearFocus)
        return controller
    }

    /**
     * Packs the tool frames between the brand and the right-side items and shows only the focused
     * tool's label. The left bound is logoRight + 64 but never below 600, and the right bound is
     * startXBeforeCustomApp - 22. The row is right-aligned when it fits; otherwise it starts at
     * the left bound and can run past the right bound.
     */
    internal fun layoutTopBarFrames(
        toolFrames: ArrayList<FocusOutlineFrame>,
        toolLabels: ArrayList<TextView>,
        logoRight: Int,
        normalWidths: IntArray,
        startXBeforeCustomApp: Int,
        focused: FocusOutlineFrame?,
        animate: Boolean
    ) {
        // A null or unknown frame gives -1, so no label shows and every frame stays 52 wide.
        val focusedIndex = if (focused != null) toolFrames.indexOf(focused) else -1

        toolLabels.forEachIndexed { index, label ->
            val shouldShow = index == focusedIndex
            val wasVisible = label.visibility == View.VISIBLE
            val wasAlphaHidden = label.alpha < 0.99f
            val wasXOffset = abs(label.translationX) >= 0.5f
            // A label that is already fully visible and in place is not restarted, so repeated
            // relayouts for the same focused frame do not replay the fade.
            val shouldAnimate = animate && !(wasVisible && shouldShow && !wasAlphaHidden && !wasXOffset)

            if (shouldShow) {
                label.visibility = View.VISIBLE
                if (shouldAnimate) {
                    // The label fades in from 6 px to the right over 140 ms.
                    label.alpha = 0f
                    label.translationX = 6f
                    label.animate()
                        .alpha(1f)
                        .translationX(0f)
                        .setDuration(140)
                        .setInterpolator(DecelerateInterpolator())
                        .start()
                } else {
                    label.animate().cancel()
                    label.alpha = 1f
                    label.translationX = 0f
                }
            } else {
                label.animate().cancel()
                label.visibility = View.GONE
            }
        }

        val maxRight = logoRight + 64
        // For example, logoRight 468 gives 532, which is raised to the 600 minimum.
        var startX = if (maxRight < 600) 600 else maxRight
        val gap = 22
        val endX = startXBeforeCustomApp - gap

        if (toolFrames.isEmpty()) return

        val widths = IntArray(toolFrames.size) { i ->
            if (i == focusedIndex) {
                normalWidths.getOrElse(i) { 52 }.coerceAtLeast(52)
            } else {
                52
            }
        }
        // With seven tools and one focused at 130 px: 6 x 52 + 130 + 6 x 22 = 574. With the right
        // bound at 1446 - 22 = 1424, the row would start at 850, which is above 600, so the row is
        // right-aligned there.
        val totalWidth = widths.sum() + gap * (toolFrames.size - 1).coerceAtLeast(0)
        val maxStartX = endX - totalWidth
        if (maxStartX >= startX) startX = maxStartX

        toolFrames.forEachIndexed { index, frame ->
            val lp = frame.layoutParams as FrameLayout.LayoutParams
            val width = widths[index]
            val height = 52
            // Shift by the screen's horizontal inset, as addTopBarView does.
            val inset = TvScreenScaler.extraWidth
            val leftMargin = when {
                inset <= 0 -> startX
                TvScreenScaler.centeredComposition -> inset / 2 + startX
                else -> inset + startX - TvScreenScaler.ScaleMath.getEdgeInset2()
            }
            val topMargin = 40
            val sizeOrMarginChanged =
                lp.leftMargin != leftMargin || lp.topMargin != topMargin || lp.width != width || lp.height != height

            if (sizeOrMarginChanged) {
                lp.leftMargin = leftMargin
                lp.topMargin = topMargin
                lp.width = width
                lp.height = height
                // Frames that are already laid out are moved with layout() directly, without
                // requesting a new layout pass on every focus move. The params object is changed
                // in place, so the next full pass keeps the same position.
                if (frame.isLaidOut && frame.parent != null) {
                    frame.layout(leftMargin, topMargin, leftMargin + width, topMargin + height)
                } else {
                    frame.layoutParams = lp
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The focused frame is raised so its wider pill and shadow draw over its
                // neighbours.
                ViewCompat.setZ(frame, if (index == focusedIndex) 1f else 0f)
            }
            // The next frame starts after this one plus the 22 px gap.
            startX += width + gap
        }
    }

    // Inspects the icon's resource and drawable state; the values read here are not used.
    private fun applyIconResource(context: Context, view: LucideIconView, resId: Int) {
        if (resId != 0) {
            runCatching { context.resources.getResourceEntryName(resId) }.getOrDefault("res$resId")
        }
        val tv = TypedValue()
        if (resId != 0) {
            runCatching { context.resources.getValue(resId, tv, true) }
        }
        val valueStr = tv.string?.toString()
        (valueStr ?: "").isBlank()
        val drawable = view.drawable
        val bmp = (drawable as? BitmapDrawable)?.bitmap
        if (bmp != null) {
            bmp.width
            bmp.height
        } else if (drawable != null) {
            drawable.intrinsicWidth
            drawable.intrinsicHeight
        }
        view.alpha
        view.imageAlpha
        view.layerType
        view.colorFilter
        ImageViewCompat.getImageTintList(view)
    }

    /**
     * Returns the value stored by the last updateReady call, or false before the first call.
     */
    fun isReady(): Boolean = ready

    /**
     * Any exception while querying storage counts as no removable storage. The stored result
     * affects only bars built afterwards.
     */
    fun updateReady(context: Context): Boolean {
        val value = runCatching { StorageVolumes.hasRemovableStorage(context) }.getOrDefault(false)
        ready = value
        return value
    }

    /**
     * Maps a tool to its focus id by repeating build's order and visibility filter without
     * creating views. WEATHER always gets its fixed id, and a hidden tool gives null. With no
     * quick functions configured, SETTINGS is the sixth visible tool and gets home_top_5.
     */
    fun findToolKey(desktopState: DesktopState, tool: TopTool): String? {
        if (tool == TopTool.WEATHER) return "home_top_weather"
        val allTools = listOf(
            TopTool.BOOST to "BOOST",
            TopTool.FILE_MANAGER to "FILE_MANAGER",
            TopTool.CAST to "CAST",
            TopTool.WALLPAPER to "WALLPAPER",
            TopTool.THEME to "THEME",
            TopTool.NETWORK to "NETWORK",
            TopTool.CUSTOM_APP to "CUSTOM_APP",
            TopTool.SETTINGS to "SETTINGS"
        )
        val topBar = desktopState.topbarConfig
        val visibilityByKey = topBar.tools.associateBy { it.topToolKey.uppercase() }
        val visibleTools = if (topBar.tools.isEmpty()) {
            allTools.filter { it.first != TopTool.CUSTOM_APP && it.first != TopTool.THEME }
        } else {
            allTools.filter { visibilityByKey[it.second]?.visible ?: false }
        }
        val index = visibleTools.indexOfFirst { it.first == tool }
        return if (index >= 0) "home_top_$index" else null
    }

    /**
     * Case, query and fragment are ignored, so "icons/a.SVG?v=2" counts as an SVG.
     */
    private fun String.isSvgUrl(): Boolean =
        substringBefore('?').substringBefore('#').trim().lowercase().endsWith(".svg")

    /**
     * A single daemon thread, so local logo decodes run one at a time and never keep the process
     * alive.
     */
    private val iconExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "home-top-bar-icon").also { it.isDaemon = true }
    }

    /**
     * Remote fallback for the logo. With no logo URL, or one that resolves to blank, it reserves
     * 72x72 and keeps the placeholder. Otherwise it requests the image at the 480x106 logo caps
     * and binds only a live bitmap, through the token check. A failed download changes nothing.
     */
    internal fun loadIcon(
        view: ImageView,
        token: Any,
        brand: DesktopBrandConfig,
        layoutUpdater: (Int, Int) -> Unit
    ) {
        if (view.tag !== token) return

        val remoteIcon = brand.logoUrl.trim()
        if (remoteIcon.isBlank()) {
            layoutUpdater.invoke(72, 72)
            return
        }
        val displayUrl = UrlResolver.resolveDisplayUrl(remoteIcon)
        if (displayUrl.isBlank()) {
            layoutUpdater.invoke(72, 72)
            return
        }
        val ctx = view.context
        RemoteImageLoader.load(ctx, displayUrl, 480, 106) { bitmap ->
            if (bitmap != null && !bitmap.isRecycled) {
                bindCachedBitmap(view, token, layoutUpdater, bitmap)
            }
        }
    }

    /**
     * Returns a new drawable on every call, so no two frames share a background. The 26 px radius
     * matches the frames' setCornerRadiusPx(26f).
     */
    internal fun createFocusBackground(focused: Boolean): GradientDrawable {
        return GradientDrawable().apply {
            setColor(if (focused) colorWhite else overlayColor)
            cornerRadius = 26f
        }
    }

}
