/*
 * Loads an icon into a RoundedImageView and always finishes by calling the caller's bind callback,
 * whether or not an image was shown. A remote URL is handed to a background task on the
 * single-thread executor. Without one, the fallback text is treated as an image URL and checked in
 * the remote image cache before it is downloaded. When no image comes back, the item's card icon
 * is loaded instead. A decoded bitmap goes through showCachedBitmap, which reuses a prepared copy
 * from bitmapCache or queues a DispatchTask to make one.
 */
package app.boost.overlay

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import app.cloudpush.NamedThreadFactory
import app.network.UrlResolver
import app.remoteimage.RemoteImageLoader
import app.tasks.DispatchTask
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.ui.common.RoundedImageView
import java.util.WeakHashMap
import java.util.concurrent.Executors

object IconLoader {
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One worker thread, so every ImageLoadTask and DispatchTask submitted here runs one at a
     * time, in submission order.
     */
    val executor = Executors.newSingleThreadExecutor(NamedThreadFactory(16))
    /**
     * Maps a source bitmap to its prepared copy. Keys are weak, so an entry can vanish once its
     * source bitmap is no longer referenced. Reads lock on the map itself.
     */
    val bitmapCache = WeakHashMap<Bitmap, Bitmap>()
    val lruCache = LruCache<String, Bitmap>(12)

    fun loadIcon(
        view: RoundedImageView,
        icons: app.iconloader.IconLoader,
        item: AppItem?,
        url: String?,
        fallbackText: String?,
        defaultRes: Int,
        bind: () -> Unit,
    ) {
        // Zero means no placeholder. Otherwise the default resource shows until a real image
        // replaces it.
        if (defaultRes != 0) {
            view.setImageResource(defaultRes)
        }
        if (url == null) {
            // The fallback text is passed in the URL position, so a blank or null fallback goes
            // straight to the card icon or to bind.
            loadIconOrFallback(fallbackText, view, item, icons, bind)
        } else {
            executor.execute(ImageLoadTask(url, fallbackText, view, item, icons, bind))
        }
    }

    fun showBitmap(view: RoundedImageView, bind: () -> Unit, bitmap: Bitmap?) {
        // A null or recycled bitmap leaves the view as it is, but bind still runs.
        if (bitmap != null && !bitmap.isRecycled) {
            view.cornerRadiusPx = 0f
            view.setImageBitmap(bitmap)
        }
        bind()
    }

    fun loadIconOrFallback(
        url: String?,
        view: RoundedImageView,
        item: AppItem?,
        icons: app.iconloader.IconLoader,
        bind: () -> Unit,
    ) {
        if (url.isNullOrBlank()) {
            if (item == null) {
                bind()
                return
            }
            // Without any URL, only a card icon is possible. With no item there is nothing to
            // show, so only bind is called.
            icons.loadCardAsync(item, true, BindShowFunction(view, bind))
            return
        }
        val resolvedUrl = UrlResolver.toAbsoluteUrl(url)
        // A hit in the remote image cache skips the download and goes straight to preparation.
        val cached = RemoteImageLoader.peekCachedBitmap(resolvedUrl)
        if (cached != null) {
            showCachedBitmap(view, bind, cached)
            return
        }
        // The image is requested at 248 by 148.
        RemoteImageLoader.load(
            view.context,
            resolvedUrl,
            248,
            148,
        ) { bitmap ->
            if (bitmap != null && !bitmap.isRecycled) {
                // A good download is also stored as the item's card, so a later load of that item
                // can reuse it.
                if (item != null) icons.cacheCard(item, bitmap)
                showCachedBitmap(view, bind, bitmap)
                return@load
            }
            // If the download failed or returned a recycled bitmap, fall back to the card icon, or
            // to bind alone when there is no item.
            if (item == null) {
                bind()
            } else {
                icons.loadCardAsync(item, true, BindShowFunction(view, bind))
            }
        }
    }

    fun showCachedBitmap(view: RoundedImageView, bind: () -> Unit, bitmap: Bitmap?) {
        if (bitmap == null || bitmap.isRecycled) {
            bind()
            return
        }
        val cached = synchronized(bitmapCache) { bitmapCache[bitmap] }
        // A prepared copy that has been recycled is ignored, and the bitmap is prepared again.
        val prepared = if (cached != null && !cached.isRecycled) cached else null
        if (prepared != null) {
            showBitmap(view, bind, prepared)
            return
        }
        // No usable prepared copy was found, so preparation is queued behind any earlier tasks on
        // the single worker thread.
        executor.execute(DispatchTask(bitmap, view, bind, 17))
    }
}
