/*
 * Loads, caches and composes bitmaps for launcher entries: small app icons, and 248x148 cards that
 * are either the app's TV banner or the icon centred on a coloured tile. An icon request checks
 * the memory cache first, then a per-package file in the cache directory, then the PackageManager,
 * and for items with an icon URL, RemoteImageLoader's already cached image. Each level fills the
 * levels above it. A card request tries a cached banner, then a cached card, then builds one from
 * the icon. Async variants answer from memory on the caller's thread when they can; otherwise they
 * run the full lookup on one background thread and invoke the callback there.
 */
package app.iconloader

import app.cloudpush.NamedThreadFactory
import app.home.recommend.TaskRunnable2
import app.remoteimage.RemoteImageLoader
import app.ui.misc.PathShapes
import com.sydavex.launcher.domain.AppItem

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.core.graphics.ColorUtils
import org.xmlpull.v1.XmlPullParser

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min

/**
 * A null cacheDir turns off every disk read and write, because getIconFile then returns null and
 * lookups fall back to memory and PackageManager.
 */
class IconLoader(
    private val packageManager: PackageManager,
    private val cacheDir: File?
) {
    /**
     * Icons keyed by both item id and package name. The same bitmap is usually stored under both
     * keys, so either lookup hits.
     */
    private val memoryCache = BitmapCache()
    /**
     * Composed cards and accepted banners, keyed by item id; both buildCard and loadBanner fill
     * it.
     */
    private val cardCache = BitmapCache()

    /**
     * Banners that passed sampling, keyed by item id.
     */
    private val bannerCache = BitmapCache()
    /**
     * Item ids whose banner search found nothing, so loadBanner does not repeat it. It is guarded
     * by its own monitor because the executor thread and callers both touch it, and it is emptied
     * only by clearCache.
     */
    private val missingIds = HashSet<String>()
    /**
     * One worker thread, so async loads, prefetches and queued disk writes run one at a time in
     * submission order.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(5))
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Uses the non-fast path, so peekIcon may read the disk file on the caller's thread before
     * falling back to the executor.
     */
    fun fetchIcon(item: AppItem, callback: (Bitmap?) -> Unit) {
        loadIconAsync(item, false, callback)
    }

    /**
     * Blocking lookup that may hit disk and PackageManager, which is why the executor tasks call
     * it. It checks memory by id, then cacheAppIcon (disk, then PackageManager, storing under id
     * and package), then a remote image already held by RemoteImageLoader, stored under the id
     * only. It returns null when all of these miss.
     */
    fun getIcon(item: AppItem): Bitmap? {
        memoryCache[item.id]?.let { return it }
        cacheAppIcon(item)
        memoryCache[item.id]?.let { return it }
        if (item.iconUrl.isNotBlank()) {
            RemoteImageLoader.peekCachedBitmap(item.iconUrl)?.let {
                memoryCache.put(it, item.id)
                return it
            }
        }
        return null
    }

    /**
     * Memory only; never builds a card.
     */
    fun getCachedCard(item: AppItem): Bitmap? {
        return cardCache[item.id]
    }

    /**
     * Same chain as getIcon but keyed by package name alone, with no remote fallback. A blank name
     * returns null before touching any cache, and any PackageManager failure, such as an unknown
     * package, ends in null.
     */
    fun getIconForPackage(packageName: String): Bitmap? {
        if (packageName.isBlank()) return null
        memoryCache[packageName]?.let { return it }
        readDiskIcon(packageName)?.let {
            memoryCache.put(it, packageName)
            return it
        }
        try {
            val drawable = packageManager.getApplicationIcon(packageName)
            val bitmap = toBitmap(drawable)
            if (bitmap != null) {
                memoryCache.put(bitmap, packageName)
                // Written only when no non-empty file exists yet; see writeDiskIcon.
                writeDiskIcon(bitmap, packageName)
                return bitmap
            }
        } catch (_: Throwable) {
        }
        return null
    }

    /**
     * Clears the memory caches and the missing-banner set, so banners are searched again. Icon
     * files on disk are kept and are reread on the next miss.
     */
    fun clearCache() {
        memoryCache.clear()

        cardCache.clear()

        bannerCache.clear()
        synchronized(missingIds) {
            missingIds.clear()
        }
    }

    /**
     * Replaces every character outside letters, digits, dot, underscore and hyphen, so "com.a b/c"
     * maps to the file "com.a_b_c.png".
     */
    private fun getIconFile(packageName: String): File? {
        val dir = cacheDir ?: return null
        val safeName = packageName.replace(Regex("[^a-zA-Z0-9._-]"), "_")
        return File(dir, "$safeName.png")
    }

    /**
     * With fastOnly, only the memory cache is consulted (by id, then package), so the caller's
     * thread does no I/O; otherwise peekIcon may decode the disk file here. A hit calls back
     * synchronously on the caller's thread. A miss runs getIcon on the executor and calls back
     * from that thread, possibly with null.
     */
    fun loadIconAsync(item: AppItem, fastOnly: Boolean, callback: (Bitmap?) -> Unit) {
        val cached = if (fastOnly) {
            memoryCache[item.id] ?: memoryCache[item.packageName]
        } else {
            peekIcon(item)
        }
        if (cached != null) {
            callback(cached)
            return
        }
        executor.execute { callback(getIcon(item)) }
    }

    /**
     * Tries the app's banner first, then a card cached earlier, then composes a card from the
     * icon. It returns null only when there is neither a banner nor an icon.
     */
    fun buildCard(item: AppItem): Bitmap? {
        loadBanner(item)?.let {
            return it
        }
        getCachedCard(item)?.let {
            return it
        }
        cacheAppIcon(item)
        val icon = getIcon(item) ?: return null
        var backgroundColor = DrawableUtils.DEFAULT_COLOR
        if (icon.width > 0 && icon.height > 0 && !icon.isRecycled) {
            // Prefer a palette swatch, then the extracted colour; skip colours that are too dark or too light.
            try {
                val builder = V.b_2.b_3(icon)
                builder.f.add(LightnessFilter())
                builder.c = 24
                val palette = builder.a()
                val swatches = palette.b
                val swatch = swatches.getOrDefault(V.c_2.e, null) as V.b_2.d_2?
                    ?: swatches.getOrDefault(V.c_2.d, null) as V.b_2.d_2?
                    ?: swatches.getOrDefault(V.c_2.f, null) as V.b_2.d_2?
                    ?: swatches.getOrDefault(V.c_2.h, null) as V.b_2.d_2?
                    ?: swatches.getOrDefault(V.c_2.g, null) as V.b_2.d_2?
                    ?: palette.d
                // With no swatch, falls back to DrawableUtils.extractColor, then to the default
                // card colour.
                val color = swatch?.d ?: DrawableUtils.pickRepresentativeColor(icon) ?: backgroundColor
                val luminance = ColorUtils.calculateLuminance(color)
                // The candidate replaces the default only when its luminance lies from 0.08 to
                // 0.82 inclusive; pure black (luminance 0) and pure white (1) are rejected.
                if (!(luminance < 0.08) && !(luminance > 0.82)) {
                    backgroundColor = color
                }
            } catch (_: Throwable) {
            }
        }
        val width = 248
        val height = 148
        val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        canvas.drawColor(backgroundColor)
        val iconSize = 110f
        // Centres the 110-pixel icon: left = (248 - 110) / 2 = 69 and top = (148 - 110) / 2 = 19.
        val left = (width - iconSize) / 2f
        val top = (height - iconSize) / 2f
        val rect = RectF(left, top, left + iconSize, top + iconSize)
        val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        shadowPaint.color = Color.argb(70, 0, 0, 0)
        // The shadow is the same rounded square shifted 7 pixels down and drawn first, so the icon
        // covers all of it except the lower edge.
        canvas.drawRoundRect(RectF(rect.left, rect.top + 7f, rect.right, rect.bottom + 7f), 24f, 24f, shadowPaint)
        // save and restore confine the rounded clip to the icon draw; without restore, anything
        // drawn afterwards would stay clipped.
        canvas.save()
        val path = Path()
        PathShapes.addRoundRectCompat(path, rect, 24f, 24f)
        canvas.clipPath(path)
        // A null source rect scales the whole icon into the 110x110 square, whatever its own size.
        canvas.drawBitmap(icon, null, rect, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        canvas.restore()
        cardCache.put(output, item.id)
        return output
    }

    /**
     * With fastOnly, an id already marked missing reads the card cache (a composed card); any
     * other id reads the banner cache. Without fastOnly, it reads the card cache, which also holds
     * banners. A miss runs buildCard on the executor and calls back from that thread.
     */
    fun loadCardAsync(item: AppItem, fastOnly: Boolean, callback: (Bitmap?) -> Unit) {
        val cached = if (fastOnly) {
            if (synchronized(missingIds) { missingIds.contains(item.id) }) {
                getCachedCard(item)
            } else {
                bannerCache[item.id]
            }
        } else {
            getCachedCard(item)
        }
        if (cached != null) {
            callback(cached)
            return
        }
        executor.execute { callback(buildCard(item)) }
    }

    /**
     * A blank name calls back null at once. Memory or disk hits also answer synchronously on the
     * caller's thread.
     */
    fun loadPackageIconAsync(packageName: String, callback: (Bitmap?) -> Unit) {
        if (packageName.isBlank()) {
            callback(null)
            return
        }
        peekPackageIcon(packageName)?.let {
            callback(it)
            return
        }
        executor.execute {
            callback(getIconForPackage(packageName))
        }
    }

    /**
     * Fills the memory cache for an item without returning anything, and does no work when the id
     * is already cached. A disk hit is stored under id and package. Otherwise the PackageManager
     * icon goes through cacheDrawable, which also writes the disk file, and lookup failures leave
     * the caches unchanged.
     */
    fun cacheAppIcon(item: AppItem) {
        if (memoryCache[item.id] != null) return
        readDiskIcon(item.packageName)?.let {
            memoryCache.put(it, item.id)
            memoryCache.put(it, item.packageName)
            return
        }
        try {
            val drawable = packageManager.getApplicationIcon(item.packageName)
            cacheDrawable(item, drawable)
        } catch (_: Throwable) {
        }
    }

    /**
     * Returns a cached banner, or searches the package for one, brings it to 248x148 and keeps it
     * only if passesSampling accepts it. Success fills both bannerCache and cardCache; failure
     * marks the id missing, so later calls return null at once.
     */
    fun loadBanner(item: AppItem): Bitmap? {
        bannerCache[item.id]?.let { return it }
        if (synchronized(missingIds) { missingIds.contains(item.id) }) return null
        val sdk = Build.VERSION.SDK_INT
        // Below API 20 the search parses manifests, so it is refused on the main thread. This
        // early return does not mark the id missing, which leaves a later background call free to
        // search.
        if (sdk < 20 && Looper.myLooper() == Looper.getMainLooper()) {
            return null
        }
        val bitmap = findBannerDrawable(packageManager, item.packageName, item.activityName, sdk)?.let { instance ->
            val banner = try {
                bannerBitmap(instance)
            } catch (_: Throwable) {
                null
            }
            // Empty or recycled bitmaps, and ones that fail sampling, count as no banner.
            banner?.takeIf { bitmap ->
                bitmap.width > 0 && bitmap.height > 0 && !bitmap.isRecycled && passesSampling(bitmap)
            }
        }
        if (bitmap != null) {
            bannerCache.put(bitmap, item.id)
            cardCache.put(bitmap, item.id)
            return bitmap
        }
        synchronized(missingIds) {
            missingIds += item.id
        }
        return null
    }

    /**
     * Reads memory and disk only, never PackageManager. A package-keyed hit is stored under the id
     * as well, so the next lookup hits on the first check.
     */
    fun peekIcon(item: AppItem): Bitmap? {
        memoryCache[item.id]?.let { return it }
        memoryCache[item.packageName]?.let {
            memoryCache.put(it, item.id)
            return it
        }
        readDiskIcon(item.packageName)?.let {
            memoryCache.put(it, item.id)
            memoryCache.put(it, item.packageName)
            return it
        }
        return null
    }

    /**
     * Package-keyed counterpart of peekIcon.
     */
    fun peekPackageIcon(packageName: String): Bitmap? {
        if (packageName.isBlank()) return null
        memoryCache[packageName]?.let { return it }
        readDiskIcon(packageName)?.let {
            memoryCache.put(it, packageName)
            return it
        }
        return null
    }

    /**
     * Runs getIcon for each item on the executor in list order; the results only land in the
     * caches.
     */
    fun prefetchIcons(items: List<AppItem>) {
        if (items.isEmpty()) return
        executor.execute {
            items.forEach { getIcon(it) }
        }
    }

    fun prefetchPackages(packages: ArrayList<String>) {
        if (packages.isEmpty()) return
        // Blank names, packages already in memory and duplicates are dropped on the caller's
        // thread. For example, ["a", "a", ""] with nothing cached queues a single lookup for "a".
        val needed = packages.filter { it.isNotBlank() && memoryCache[it] == null }.distinct()
        if (needed.isEmpty()) return
        executor.execute {
            needed.forEach { getIconForPackage(it) }
        }
    }

    /**
     * Stores an externally obtained icon only when the id has none yet, so an existing icon is
     * never replaced; a null bitmap is ignored.
     */
    fun cacheBitmap(item: AppItem, bitmap: Bitmap?) {
        if (bitmap == null) return
        if (memoryCache[item.id] == null) {
            memoryCache.put(bitmap, item.id)
            memoryCache.put(bitmap, item.packageName)
            writeDiskIcon(bitmap, item.packageName)
        }
    }

    /**
     * Converts through toBitmap, so the stored icon is at most 160 pixels on its longer side. It
     * does nothing for a null drawable, an id already cached or a failed conversion.
     */
    fun cacheDrawable(item: AppItem, drawable: Drawable?) {
        if (drawable == null) return
        if (memoryCache[item.id] != null) return
        val bitmap = toBitmap(drawable) ?: return
        memoryCache.put(bitmap, item.id)
        memoryCache.put(bitmap, item.packageName)
        writeDiskIcon(bitmap, item.packageName)
    }

    /**
     * The first card wins; an existing card for the id is kept.
     */
    fun cacheCard(item: AppItem, bitmap: Bitmap?) {
        if (bitmap == null) return
        if (cardCache[item.id] == null) {
            cardCache.put(bitmap, item.id)
        }
    }

    /**
     * Missing or zero-length files count as absent, and decode failures return null instead of
     * throwing.
     */
    private fun readDiskIcon(packageName: String): Bitmap? {
        if (packageName.isBlank()) return null
        val file = getIconFile(packageName) ?: return null
        if (!file.isFile || file.length() <= 0L) return null
        return try {
            BitmapFactory.decodeFile(file.absolutePath)
        } catch (_: Throwable) {
            null
        }
    }

    private fun writeDiskIcon(bitmap: Bitmap, packageName: String) {
        if (packageName.isBlank() || bitmap.isRecycled) return
        val file = getIconFile(packageName) ?: return
        // Never overwrites a non-empty file, so the first icon written for a package stays on disk
        // until the file is removed.
        if (file.isFile && file.length() > 0L) return
        val task = TaskRunnable2(file, 19, bitmap)
        // On the main thread the write is queued on the executor. On any other thread, including
        // the executor itself, it runs inline, so it never waits behind the task that triggered
        // it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            executor.execute(task)
        } else {
            task.run()
        }
    }

    /**
     * Produces a 248x148 bitmap from a banner drawable. A bitmap already that size is returned as
     * is, shared with the drawable. Otherwise the drawable is drawn at no less than 248x148: an
     * intrinsic 320x180 banner is drawn at 320x180 and scaled down, while a 100x50 one is
     * stretched to 248x148 and returned unscaled.
     */
    private fun bannerBitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable && drawable.bitmap != null) {
            val bitmap = drawable.bitmap
            if (bitmap.width == 248 && bitmap.height == 148) {
                return bitmap
            }
            // Before API 20, a bitmap drawable with this gravity and no tiling is drawn straight
            // into the 248x148 output.
            if (Build.VERSION.SDK_INT < 20 && drawable.gravity == 119 && drawable.tileModeX == null && drawable.tileModeY == null) {
                val output = Bitmap.createBitmap(248, 148, Bitmap.Config.ARGB_8888)
                drawable.setBounds(0, 0, 248, 148)
                drawable.draw(Canvas(output))
                return output
            }
        }
        val rawWidth = drawable.intrinsicWidth.takeIf { it > 0 } ?: 248
        val rawHeight = drawable.intrinsicHeight.takeIf { it > 0 } ?: 148
        val width = max(rawWidth, 248)
        val height = max(rawHeight, 148)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)
        if (width == 248 && height == 148) {
            return bitmap
        }
        val scaled = Bitmap.createScaledBitmap(bitmap, 248, 148, true)
        if (scaled != bitmap) {
            // The full-size intermediate is recycled once a separate scaled copy exists.
            bitmap.recycle()
        }
        return scaled
    }

    // Samples roughly a 10x10 grid and rejects banners that are mostly transparent or near-black.
    private fun passesSampling(bitmap: Bitmap): Boolean {
        // For a 248x148 banner the steps are 24 and 14, so x runs 0..240 and y runs 0..140, giving
        // 11 x 11 = 121 samples.
        val sampleX = (bitmap.width / 10).coerceAtLeast(1)
        val sampleY = (bitmap.height / 10).coerceAtLeast(1)
        var sampled = 0
        var rejected = 0
        for (x in 0 until bitmap.width step sampleX) {
            for (y in 0 until bitmap.height step sampleY) {
                sampled++
                val color = bitmap.getPixel(x, y)
                if (Color.alpha(color) < 30) {
                    rejected++
                } else {
                    val red = Color.red(color)
                    val green = Color.green(color)
                    val blue = Color.blue(color)
                    // Weighted brightness: (10, 10, 10) scores 10 and is rejected, while (20, 20,
                    // 20) scores 20 and passes.
                    val brightness = 0.299 * red + 0.587 * green + 0.114 * blue
                    if (brightness < 18) {
                        rejected++
                    }
                }
            }
        }
        // Passes while fewer than 88 percent of samples are rejected: with 121 samples, up to 106
        // rejections still pass. No samples means failure.
        return sampled != 0 && rejected / sampled.toFloat() < 0.88f
    }

    /**
     * Tries banner sources in a fixed order and returns the first drawable that
     * DrawableUtils.rejectNarrowDrawable lets through. Each step catches its own exceptions, so a
     * failure moves on to the next source. Below API 20 only the manifest parse is used, and
     * exactly API 20 skips the leanback launch intent and starts with the leanback activity query.
     */
    private fun findBannerDrawable(
        pm: PackageManager,
        packageName: String,
        activityName: String,
        sdk: Int
    ): Drawable? {
        if (packageName.isBlank()) return null
        if (sdk < 20) {
            return findLegacyBanner(pm, packageName, activityName)
        }
        if (sdk >= 21) {
            try {
                val intent = pm.getLeanbackLaunchIntentForPackage(packageName)
                val component = intent?.component
                if (component != null) {
                    DrawableUtils.rejectNarrowDrawable(DrawableUtils.loadIconViaMethod(pm, "getActivityBanner", component))
                        ?.let { return@findBannerDrawable it }
                }
            } catch (_: Throwable) {
            }
        }
        // Every activity in the package with the leanback launcher category, trying loadBanner
        // first and then getActivityBanner.
        try {
            val intent = Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setPackage(packageName)
            for (resolveInfo in pm.queryIntentActivities(intent, 0)) {
                val info = resolveInfo.activityInfo ?: continue
                DrawableUtils.rejectNarrowDrawable(info.loadBanner(pm))?.let { return@findBannerDrawable it }
                DrawableUtils.rejectNarrowDrawable(
                    DrawableUtils.loadIconViaMethod(
                        pm,
                        "getActivityBanner",
                        ComponentName(info.packageName, info.name)
                    )
                )?.let { return@findBannerDrawable it }
            }
        } catch (_: Throwable) {
        }
        // The activity named on the item, if there is one.
        if (activityName.isNotBlank()) {
            DrawableUtils.rejectNarrowDrawable(
                DrawableUtils.loadIconViaMethod(pm, "getActivityBanner", ComponentName(packageName, activityName))
            )?.let { return@findBannerDrawable it }
        }
        // After that come the regular launcher activity, the application-level banner and finally
        // any activity that declares a banner resource.
        try {
            val intent = pm.getLaunchIntentForPackage(packageName)
            val component = intent?.component
            if (component != null) {
                DrawableUtils.rejectNarrowDrawable(DrawableUtils.loadIconViaMethod(pm, "getActivityBanner", component))
                    ?.let { return@findBannerDrawable it }
            }
        } catch (_: Throwable) {
        }
        try {
            val applicationInfo = pm.getApplicationInfo(packageName, 0)
            DrawableUtils.rejectNarrowDrawable(DrawableUtils.loadIconViaMethod(pm, "getApplicationBanner", applicationInfo))
                ?.let { return@findBannerDrawable it }
            DrawableUtils.rejectNarrowDrawable(applicationInfo.loadBanner(pm))?.let { return@findBannerDrawable it }
        } catch (_: Throwable) {
        }
        try {
            val activities = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).activities
            for (activity in activities ?: emptyArray()) {
                // A banner id of 0 means the activity declares none.
                if (activity.banner == 0) continue
                DrawableUtils.rejectNarrowDrawable(activity.loadBanner(pm))?.let { return@findBannerDrawable it }
            }
        } catch (_: Throwable) {
        }
        return null
    }

    // Before API 20 the banner resources are read straight from the package's manifest.
    private fun findLegacyBanner(pm: PackageManager, packageName: String, activityName: String): Drawable? {
        // Tries asset cookies 1 to 8, looking for an AndroidManifest.xml whose package attribute
        // matches. Cookies that cannot be opened or belong to another package are skipped, and an
        // unknown package returns null.
        val resources = try {
            pm.getResourcesForApplication(packageName)
        } catch (_: Throwable) {
            return null
        }
        // Collects the activities of the matching manifest along with their banner ids and
        // category flags.
        val checkedActivities = mutableListOf<DrawableUtils.Item>()
        for (cookie in 1..8) {
            var targetPackage = false
            var applicationBanner = 0
            val parser = try {
                resources.assets.openXmlResourceParser(cookie, "AndroidManifest.xml")
            } catch (_: Throwable) {
                continue
            }
            var current: DrawableUtils.Item? = null
            try {
                var eventType = parser.eventType
                parsing@ while (eventType != XmlPullParser.END_DOCUMENT) {
                    when (eventType) {
                        XmlPullParser.START_TAG -> when (parser.name) {
                            "manifest" -> {
                                // A manifest for another package stops parsing at its root tag, so
                                // none of its activities are collected.
                                targetPackage = parser.getAttributeValue(null, "package") == packageName
                                if (!targetPackage) break@parsing
                            }
                            "application" -> {
                                val index = DrawableUtils.findAttributeIndex(parser, android.R.attr.banner, "banner")
                                applicationBanner = if (index >= 0) parser.getAttributeResourceValue(index, 0) else 0
                            }
                            "activity", "activity-alias" -> {
                                val nameIndex = DrawableUtils.findAttributeIndex(parser, android.R.attr.name, "name")
                                val name = if (nameIndex >= 0) parser.getAttributeValue(nameIndex) ?: "" else ""
                                val fullName = when {
                                    // With package "com.a", both ".Main" and "Main" become
                                    // "com.a.Main", while "x.Main" is kept as is.
                                    name.startsWith(".") -> packageName + name
                                    name.contains('.') -> name
                                    else -> "$packageName.$name"
                                }
                                val bannerIndex = DrawableUtils.findAttributeIndex(parser, android.R.attr.banner, "banner")
                                current = DrawableUtils.Item(
                                    fullName,
                                    if (bannerIndex >= 0) parser.getAttributeResourceValue(bannerIndex, 0) else 0
                                )
                            }
                            "category" -> {
                                val categoryIndex = DrawableUtils.findAttributeIndex(parser, android.R.attr.name, "name")
                                val category = if (categoryIndex >= 0) parser.getAttributeValue(categoryIndex) ?: "" else ""
                                if (category == "android.intent.category.LEANBACK_LAUNCHER") {
                                    // cached marks a leanback activity and dirty a launcher one;
                                    // both flags decide the candidate order below.
                                    current?.cached = true
                                }
                                if (category == "android.intent.category.LAUNCHER") {
                                    current?.dirty = true
                                }
                            }
                        }
                        // The item is added only when its element closes, so the categories inside
                        // its intent filters have already been seen.
                        XmlPullParser.END_TAG -> if (parser.name == "activity" || parser.name == "activity-alias") {
                            current?.let(checkedActivities::add)
                            current = null
                        }
                    }
                    eventType = parser.next()
                }
                parser.close()
            } catch (_: Throwable) {
                try {
                    parser.close()
                } catch (_: Throwable) {
                }
                // A parse error abandons the whole search, not just this cookie.
                return null
            }
            if (!targetPackage) continue
            // Candidates: leanback activities, the requested activity, launcher activities, the application banner, then all others.
            val order = ArrayList<Int>()
            // Banner ids can repeat across these groups, so the same resource may be tried more
            // than once; ids of 0 are skipped.
            checkedActivities.filter { it.cached }.forEach { order += it.index }
            checkedActivities.filter { it.name == activityName }.forEach { order += it.index }
            checkedActivities.filter { it.dirty }.forEach { order += it.index }
            order += applicationBanner
            checkedActivities.forEach { order += it.index }
            for (banner in order) {
                if (banner == 0) continue
                DrawableUtils.rejectNarrowDrawable(
                    try {
                        DrawableUtils.loadBitmapDrawable(resources, banner)
                            ?: resources.getDrawable(banner)
                    } catch (_: Throwable) {
                        null
                    }
                )?.let { return it }
            }
            // Only the first matching manifest is searched; if none of its banners load, later
            // cookies are not tried.
            return null
        }
        return null
    }

    companion object {
        /**
         * Returns the drawable's own bitmap when it is already ARGB_8888 and at most 160x160.
         * Otherwise it draws a copy scaled so the longer side is at most 160, keeping the aspect
         * ratio: an intrinsic 320x160 drawable gives ratio 0.5 and a 160x80 bitmap. A drawable
         * with no intrinsic size is drawn at 160x160, and drawing failures yield null.
         */
        @JvmStatic
        fun toBitmap(drawable: Drawable): Bitmap? {
            if (drawable is BitmapDrawable) {
                val original = drawable.bitmap
                if (original != null && original.width <= 160 && original.height <= 160 && original.config == Bitmap.Config.ARGB_8888) {
                    return original
                }
            }
            return try {
                val rawWidth = drawable.intrinsicWidth.takeIf { it > 0 } ?: 160
                val rawHeight = drawable.intrinsicHeight.takeIf { it > 0 } ?: 160
                val ratio = min(160f / maxOf(rawWidth, rawHeight), 1f)
                val width = (rawWidth * ratio).toInt().coerceAtLeast(1)
                val height = (rawHeight * ratio).toInt().coerceAtLeast(1)
                val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(output)
                drawable.setBounds(0, 0, width, height)
                drawable.draw(canvas)
                output
            } catch (_: Throwable) {
                null
            }
        }
    }
}
