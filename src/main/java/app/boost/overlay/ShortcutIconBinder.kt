/*
 * Chooses and applies the icon and label for a launcher shortcut cell from an app item, a home
 * shortcut and/or a desktop slot. createIconView decides between a plus-sign placeholder tile and
 * a RoundedImageView. For the image view, bindIcon walks a fallback chain: local file, in-memory
 * remote cache, disk remote cache, then the app or package icon, then a network download that can
 * replace that icon later. Every successful path ends in setRoundedBitmap. resolveLabel,
 * hasIconSource and isPlaceholderSlot share one rule: a package name with the all-apps prefix
 * never counts as a real package.
 */
package app.boost.overlay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import app.desktop.DesktopSlotItem
import app.iconloader.IconLoader
import app.network.UrlResolver
import app.platform.MediaCodecFilter
import app.remoteimage.RemoteImageLoader
import app.ui.misc.BitmapShapes
import app.ui.misc.DrawableCache
import app.ui.misc.ThemeColors
import com.sydavex.launcher.R
import com.sydavex.launcher.domain.AppItem
import com.sydavex.launcher.domain.HomeShortcut
import com.sydavex.launcher.domain.SubScreenModes
import com.sydavex.launcher.ui.common.LucideIconView
import com.sydavex.launcher.ui.common.RoundedImageView

object ShortcutIconBinder {

    fun bindIcon(
        context: Context,
        target: RoundedImageView,
        iconLoader: IconLoader,
        kind: String,
        item: AppItem?,
        shortcut: HomeShortcut?,
        slot: DesktopSlotItem?,
        roundedCornerRadiusPx: Float,
        onIconApplied: (() -> Unit)?,
    ) {
        // Custom cells show only the app's own icon, and any local files or URLs on the shortcut
        // or slot are ignored.
        if (kind == "custom") {
            bindAppIcon(target, iconLoader, item, shortcut, slot, roundedCornerRadiusPx, onIconApplied)
            return
        }
        // The first candidate that is non-blank and exists on disk wins, in the order shortcut
        // image, slot icon, slot image. orEmpty turns no match into an empty path, so the branch
        // below is skipped.
        val localIconPath = listOf(
            shortcut?.localImagePath,
            slot?.localIconPath,
            slot?.localImagePath,
        ).firstOrNull { !it.isNullOrBlank() && MediaCodecFilter.fileExists(it) }.orEmpty()
        if (localIconPath.isNotEmpty()) {
            val local = DrawableCache.loadBitmapFile(localIconPath)
            // An unreadable file falls through to the remote-URL steps instead of ending the bind.
            if (local != null) {
                setRoundedBitmap(target, local, roundedCornerRadiusPx)
                onIconApplied?.invoke()
                return
            }
        }
        // A shortcut URL beats the slot fields. For a slot, icon is used and image only when icon
        // is blank. Relative paths are made absolute, and a result that resolves to blank becomes
        // null.
        val urlFromShortcut = shortcut?.iconUrl?.trim().orEmpty().ifBlank { null }
        val remoteIcon = when {
            urlFromShortcut != null -> UrlResolver.toAbsoluteUrl(urlFromShortcut).ifBlank { null }
            else -> slot?.let { s ->
                val v = s.icon.trim().ifBlank { s.image.trim() }.ifBlank { null }
                v?.let { UrlResolver.toAbsoluteUrl(it).ifBlank { null } }
            }
        }
        if (!remoteIcon.isNullOrBlank()) {
            // A memory-cache hit is applied synchronously, so the callback fires before bindIcon
            // returns.
            val cached = RemoteImageLoader.getCachedBitmap(0, remoteIcon)
            if (cached != null) {
                setRoundedBitmap(target, cached, roundedCornerRadiusPx)
                onIconApplied?.invoke()
                return
            }
        }
        // This is the disk file left by an earlier download for the same URL. cacheBitmap re-seeds
        // the memory cache, so the next bind of this URL stops at the step above.
        val cacheFile = remoteIcon?.let { RemoteImageLoader.getLocalPath(context, it) }
        val disk = cacheFile?.let { DrawableCache.loadBitmapFile(it) }
        if (disk != null) {
            if (!remoteIcon.isNullOrBlank()) {
                RemoteImageLoader.cacheBitmap(disk, remoteIcon)
            }
            setRoundedBitmap(target, disk, roundedCornerRadiusPx)
            onIconApplied?.invoke()
            return
        }
        var fellBack = false
        // The app or package icon is set at once and reported as applied. With no URL it is the
        // final icon; otherwise the download below replaces it when it succeeds.
        bindAppIcon(
            target,
            iconLoader,
            item,
            shortcut,
            slot,
            roundedCornerRadiusPx,
            onIconApplied = {
                fellBack = true
                onIconApplied?.invoke()
            },
        )
        if (remoteIcon.isNullOrBlank()) return
        val remoteUrl = UrlResolver.toAbsoluteUrl(remoteIcon)
        RemoteImageLoader.load(
            context,
            remoteUrl,
            160,
            160,
        ) { bitmap ->
            // Download errors give null and are ignored, and whatever icon the fallback step set
            // stays in place. Recycling is checked here and again inside the post, because the
            // bitmap can be recycled between the callback and the UI-thread run.
            if (bitmap == null || bitmap.isRecycled) return@load
            target.post {
                if (bitmap.isRecycled) return@post
                setRoundedBitmap(target, bitmap, roundedCornerRadiusPx)
                if (onIconApplied != null) onIconApplied()
            }
        }
    }

    fun bindAppIcon(
        target: RoundedImageView,
        iconLoader: IconLoader,
        item: AppItem?,
        shortcut: HomeShortcut?,
        slot: DesktopSlotItem?,
        roundedCornerRadiusPx: Float,
        onIconApplied: (() -> Unit)?,
    ) {
        // A known app item uses the loader's per-item cache. On a miss, the icon loads
        // asynchronously with network disabled, and the callback runs only once it arrives.
        if (item != null) {
            val cached = iconLoader.peekIcon(item)
            if (cached != null) {
                setRoundedBitmap(target, cached, roundedCornerRadiusPx)
                onIconApplied?.invoke()
                return
            }
            iconLoader.loadIconAsync(item, fastOnly = false) { icon ->
                // The update is posted so the view is changed on the UI thread, whichever thread
                // delivers the callback.
                if (icon != null) {
                    target.post {
                        setRoundedBitmap(target, icon, roundedCornerRadiusPx)
                        onIconApplied?.invoke()
                    }
                }
            }
            return
        }
        // Without an item, the first shortcut package candidate is used. Otherwise the slot's
        // trimmed package name is used, unless it is blank or starts with the all-apps prefix.
        val pkg = shortcut?.packageCandidates?.firstOrNull()
            ?: slot?.packageName?.trim()?.ifBlank { null }?.takeIf { !it.startsWith("com.sydavex.launcher.allapps") }
        if (!pkg.isNullOrBlank()) {
            val cached = iconLoader.peekPackageIcon(pkg)
            if (cached != null) {
                setRoundedBitmap(target, cached, roundedCornerRadiusPx)
                onIconApplied?.invoke()
                return
            }
            iconLoader.loadPackageIconAsync(pkg) { icon ->
                if (icon != null) {
                    target.post {
                        setRoundedBitmap(target, icon, roundedCornerRadiusPx)
                        onIconApplied?.invoke()
                    }
                }
            }
            return
        }
        // With nothing to load, the image is left as it was (for example the all-apps arrow), and
        // the callback still fires so callers waiting on it are not stalled.
        onIconApplied?.invoke()
    }

    fun createIconView(
        context: Context,
        iconLoader: IconLoader,
        kind: String,
        item: AppItem?,
        shortcut: HomeShortcut?,
        slot: DesktopSlotItem?,
        roundedCornerRadiusPx: Float,
        fallbackAllAppsArrow: Boolean,
        onIconApplied: (() -> Unit)?,
    ): View {
        // Placeholder cells report the icon as applied at once and never load anything.
        val placeholder = isPlaceholderSlot(kind, item, shortcut, slot)
        if (placeholder) {
            onIconApplied?.invoke()
            // The placeholder is a glass tile with a 2 px border and a white plus icon centred at
            // 56x56 px.
            return FrameLayout(context).apply {
                background = GradientDrawable().apply {
                    setColor(ThemeColors.glassLight)
                    setStroke(2, ThemeColors.glassMedium)
                    cornerRadius = roundedCornerRadiusPx
                }
                addView(
                    LucideIconView(context).apply {
                        setImageResource(R.drawable.ic_lucide_plus)
                        setColorFilter(Color.WHITE)
                    },
                    FrameLayout.LayoutParams(56, 56, Gravity.CENTER),
                )
            }
        }
        // The arrow drawable is set before binding, so it remains when no package or image is
        // found; any loaded bitmap replaces it.
        val needsArrow = (shortcut?.opensAllApps == true) ||
            (slot != null && SubScreenModes.isAllAppsJump(slot.jumpType, slot.packageName))
        return RoundedImageView(context).apply {
            cornerRadiusPx = roundedCornerRadiusPx
            scaleType = ImageView.ScaleType.FIT_CENTER
            if (needsArrow) {
                setImageResource(R.drawable.ic_launcher_category_code)
            }
            bindIcon(
                context = context,
                target = this,
                iconLoader = iconLoader,
                kind = kind,
                item = item,
                shortcut = shortcut,
                slot = slot,
                roundedCornerRadiusPx = roundedCornerRadiusPx,
                onIconApplied = onIconApplied,
            )
        }
    }

    /**
     * Non-custom cells take their label in this order: slot title, slot targetApp, the all-apps
     * label for all-apps jumps, shortcut label, item title, then the fallback. For example, a slot
     * titled "快捷应用 3" with a blank targetApp that jumps to all apps gets "全部应用".
     */
    fun resolveLabel(
        kind: String,
        item: AppItem?,
        shortcut: HomeShortcut?,
        slot: DesktopSlotItem?,
        itemLabel: String?,
    ): String {
        if (kind == "empty") return "添加应用"
        if (kind == "custom") {
            if (item == null) return "添加应用"
            // Custom cells prefer the item title, then the caller's itemLabel if it is not a
            // default prompt.
            return item.title?.trim()?.takeIf { it.isNotBlank() }
                ?: itemLabel?.trim()?.takeIf { !isBadLabel(it) }
                ?: "添加应用"
        }
        val isAllAppsJump = slot?.let { SubScreenModes.isAllAppsJump(it.jumpType, it.packageName) } == true
        // Slots with an icon source fall back to their package name, others to the "add app" prompt
        val fallbackLabel = if (hasIconSource(shortcut, slot)) {
            slot?.packageName?.trim()?.takeIf { it.isNotBlank() && !it.startsWith("com.sydavex.launcher.allapps") }
                ?: "应用"
        } else {
            "添加应用"
        }
        val allAppsLabel = "全部应用"
        return slot?.title?.trim()?.takeIf { !isBadLabel(it) }
            ?: slot?.targetApp?.trim()?.takeIf { !isBadLabel(it) }
            ?: allAppsLabel.takeIf { isAllAppsJump }
            ?: shortcut?.label?.trim()?.takeIf { !isBadLabel(it) }
            ?: item?.title?.trim()?.takeIf { it.isNotBlank() }
            ?: fallbackLabel
    }

    /**
     * Blank text, the add-app and default shortcut prompts, and the default shortcut name followed
     * by optional spaces and digits are all rejected, so placeholder names never win over real
     * sources.
     */
    private fun isBadLabel(value: String): Boolean {
        val v = value.trim()
        return v.isBlank() ||
            v == "添加应用" ||
            v == "快捷应用" ||
            v == "添加应用" ||
            v.matches(Regex("^快捷应用\\s*\\d*$"))
    }

    /**
     * Returns true when anything could produce an icon: a package without the all-apps prefix, a
     * local path, a URL, or an all-apps action.
     */
    fun hasIconSource(shortcut: HomeShortcut?, slot: DesktopSlotItem?): Boolean {
        return (shortcut != null && (
            shortcut.opensAllApps ||
                shortcut.packageCandidates.isNotEmpty() ||
                !shortcut.localImagePath.isNullOrBlank() ||
                !shortcut.iconUrl.isNullOrBlank()
            )) ||
            (slot != null && (
                (!slot.packageName.isNullOrBlank() && !slot.packageName.startsWith("com.sydavex.launcher.allapps")) ||
                    !slot.localImagePath.isNullOrBlank() ||
                    !slot.localIconPath.isNullOrBlank() ||
                    !slot.icon.isNullOrBlank() ||
                    !slot.image.isNullOrBlank() ||
                    SubScreenModes.isAllAppsJump(slot.jumpType, slot.packageName)
                ))
    }

    fun isPlaceholderSlot(kind: String, item: AppItem?, shortcut: HomeShortcut?, slot: DesktopSlotItem?): Boolean {
        // An item always means a real cell. Empty and custom kinds without an item are
        // placeholders, and other kinds are placeholders only when nothing could supply an icon.
        if (item != null) return false
        if (kind == "empty") return true
        if (kind == "custom") return true
        return !hasIconSource(shortcut, slot)
    }

    /**
     * Corners are drawn into the bitmap through BitmapShapes. The view's own radius is then
     * cleared to 0 so it does not clip the result a second time.
     */
    fun setRoundedBitmap(target: RoundedImageView, bitmap: Bitmap, radiusPx: Float) {
        if (bitmap.isRecycled) return
        target.setImageBitmap(BitmapShapes.createRoundedSquareBitmap(bitmap, radiusPx, 160))
        target.cornerRadiusPx = 0f
    }
}
