/*
 * A single result callback whose three untyped fields mean different things depending on kind.
 * Each branch casts p1 and the fields to the types that branch expects, so the constructor
 * arguments must match the kind chosen. Kind 0 applies a blurred bitmap, kind 1 starts an install,
 * kind 2 finishes a wallpaper load, and any other kind sets a top-bar avatar.
 */
package app.home.recommend

import android.graphics.Bitmap
import android.widget.ImageView
import app.boost.overlay.ToolbarLayoutUpdater
import app.device.DeviceAppCommandCoordinator
import app.network.AppInstallCommand
import app.launcher.DesktopConfigStore
import com.sydavex.launcher.platform.wallpaper.LauncherWallpaperHost
import com.sydavex.launcher.ui.common.RoundedImageView
import com.sydavex.launcher.ui.home.HomeTopBar
import com.sydavex.launcher.ui.theme.recommendation.HomeRecommendationBinder
import java.io.File

class LoadCallback(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val kind: Int
) : (Any?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?) {
        when (kind) {
            // A recycled bitmap is skipped rather than drawn, but the completion lambda in first
            // still runs every time.
            0 -> {
                (p1 as Bitmap?)?.let {
                    if (!it.isRecycled) HomeRecommendationBinder.applyBlurBitmap(
                        second as HomeRecommendationBinder,
                        third as RoundedImageView,
                        it
                    )
                }
                (first as CallbackLambda).invoke()
            }
            1 -> {
                // Here p1 is the result callback of the install rather than a result. It is passed
                // to the package helper together with the file's absolute path, with three tries.
                val callback = p1 as (Boolean, String) -> Unit
                (first as DeviceAppCommandCoordinator).packageChecker.installApk(
                    (second as File).absolutePath,
                    3,
                    0L,
                    callback
                )
            }
            2 -> {
                val bitmap = p1 as Bitmap?
                val wallpaper = first as LauncherWallpaperHost
                val loadKey = second as String
                // A load whose key no longer matches the wallpaper's pendingKey is out of date and
                // is ignored, so a late result cannot replace a newer wallpaper.
                if (wallpaper.pendingKey == loadKey) {
                    if (bitmap != null) {
                        wallpaper.showBitmap(bitmap, loadKey)
                    } else {
                        // A failed load, meaning a null bitmap, falls back to settleWallpaper with
                        // the preferences in third.
                        LauncherWallpaperHost.settleWallpaper(wallpaper, third as DesktopConfigStore)
                    }
                }
            }
            else -> {
                val bitmap = p1 as Bitmap?
                val avatar = first as ImageView
                // The identity check drops the result if the ImageView has since been given a
                // different tag.
                if (avatar.tag === second) {
                    val bind = third as ToolbarLayoutUpdater
                    if (bitmap != null && !bitmap.isRecycled) {
                        HomeTopBar.bindCachedBitmap(avatar, second, bind, bitmap)
                    } else {
                        // A null or recycled bitmap leads to bind being called with 72 by 72
                        // instead of a cached image.
                        bind.invoke(72, 72)
                    }
                }
            }
        }
    }
}
