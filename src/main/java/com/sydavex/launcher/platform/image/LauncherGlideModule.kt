/*
 * Glide calls applyOptions while building its instance and registerComponents afterwards. Each
 * method wraps its whole body in a catch of Throwable. On a failure the step only logs at debug
 * level, and Glide keeps its defaults for any setting not yet applied. applyOptions sets the tag
 * id, memory cache, bitmap pool and disk cache, and the decode format for low-memory devices.
 * registerComponents replaces the URL loader with an OkHttpUrlLoader factory, built on an OkHttp client
 * from ClientBuilders.
 */
package com.sydavex.launcher.platform.image

import android.app.ActivityManager
import android.content.Context
import android.util.Log
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool
import com.bumptech.glide.load.engine.cache.LruResourceCache
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator
import com.bumptech.glide.module.GlideModule
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.ViewTarget
import com.sydavex.launcher.core.log.Logger
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory
import com.bumptech.glide.load.model.GlideUrl
import java.io.InputStream
import app.network.ClientBuilders

/**
 * App-wide Glide configuration.
 *
 * Sizes the memory caches and switches to PREFER_RGB_565 decoding on low-memory devices.
 */
class LauncherGlideModule : GlideModule {
    override fun applyOptions(
        context: Context,
        builder: GlideBuilder,
    ) {
        try {
            // Glide only accepts a tag id before any ViewTarget has set a tag, so this runs first.
            ViewTarget.setTagId(2131361935)

            // Both caches get 1.5 screens of bitmaps, within the calculator's overall limit. For
            // example, a 1920x1080 ARGB_8888 screen is 8,294,400 bytes, so each cache gets about
            // 12.4 MB.
            val sizeMultiplier = 1.5f
            val memoryBudget =
                MemorySizeCalculator
                    .Builder(context)
                    .setMemoryCacheScreens(sizeMultiplier)
                    .setBitmapPoolScreens(sizeMultiplier)
                    .build()
            builder.setMemoryCache(LruResourceCache(memoryBudget.memoryCacheSize.toLong()))
            builder.setBitmapPool(LruBitmapPool(memoryBudget.bitmapPoolSize.toLong()))

            // The internal disk cache gets the directory name and a size of 104,857,600 bytes
            // (100 MiB).
            builder.setDiskCache(InternalCacheDiskCacheFactory(context, "image_cache", 100L * 1024 * 1024))

            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            if (activityManager != null) {
                // This is 1536 MiB. A device with 1 GiB of total RAM counts as low-memory even
                // when the system lowMemory flag is false.
                val lowMemoryThreshold = 1536L * 1024L * 1024L
                val memoryInfo = ActivityManager.MemoryInfo()
                activityManager.getMemoryInfo(memoryInfo)
                val isLowMemory = memoryInfo.lowMemory || memoryInfo.totalMem < lowMemoryThreshold
                if (isLowMemory) {
                    if (Logger.isLoggable(Log.VERBOSE)) {
                        Logger.v("LauncherGlideModule") { "Low memory device detected (${memoryInfo.totalMem / 1024 / 1024}MB RAM), using PREFER_RGB_565" }
                    }
                    builder.setDefaultRequestOptions(
                        RequestOptions()
                            .format(
                                DecodeFormat.PREFER_RGB_565,
                            ),
                    )
                }
            }
        } catch (throwable: Throwable) {
            if (Logger.isLoggable(Log.DEBUG)) {
                Logger.d("LauncherGlideModule") { "Failed to apply custom Glide options" }
            }
        }
    }

    override fun registerComponents(
        context: Context,
        glide: Glide,
        registry: Registry,
    ) {
        try {
            registry.replace(
                GlideUrl::class.java,
                InputStream::class.java,
                OkHttpUrlLoader.Factory(ClientBuilders.createClientBuilder(context, null, null).build()),
            )
        } catch (throwable: Throwable) {
            if (Logger.isLoggable(Log.DEBUG)) {
                Logger.d("LauncherGlideModule") { "Failed to bind Glide to shared OkHttp client" }
            }
        }
    }
}
